package com.dalsanix.connect.twilio_custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.twilio.video.VideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextureVideoViewTest {

    // The call screen hides a placeholder on the first frame and re-arms the view when it moves a
    // track, so the report must come once per arming, and only after the caller's code has run.
    @Test
    public void firstFrameIsReportedOncePerArmingOnTheMainLooper() {
        TextureVideoView view = new TextureVideoView(RuntimeEnvironment.getApplication());
        List<View> loaded = new ArrayList<>();
        view.setFirstFrameLoadListener(loaded::add);
        VideoRenderer.Frame frame = new VideoRenderer.Frame(640, 480, 0);

        view.renderFrame(frame);
        view.renderFrame(frame);
        // Two frames before the looper runs still give no report, because the report is posted,
        // not called from the render call.
        assertTrue(loaded.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(view), loaded);

        view.renderFrame(frame);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the first frame is reported, later frames report nothing until the view is
        // re-armed.
        assertEquals(1, loaded.size());

        // Re-arming allows exactly one more report.
        view.resetFirstFrameLoadListener();
        view.renderFrame(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loaded.size());
    }
}
