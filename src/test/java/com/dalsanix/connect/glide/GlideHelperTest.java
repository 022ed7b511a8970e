/*
 * Checks under Robolectric that loading a URL through GlideHelper.with on a created activity gives
 * a CustomRequestBuilder, not a plain Glide builder.
 */
package com.dalsanix.connect.glide;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideHelperTest {

    @Test
    public void glideHandsOutTheAppsRequestManager() {
        // setup() takes the activity through create, start and resume, so Glide gets a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Glide builds its managers through the hand-written GeneratedAppGlideModuleImpl
        assertTrue(GlideHelper.with(activity).load("https://localhost/p.png") instanceof CustomRequestBuilder);
    }
}
