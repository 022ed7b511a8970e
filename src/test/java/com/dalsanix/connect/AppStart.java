package com.dalsanix.connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command, not a test (its name is outside Surefire's test patterns): with the stub server
 * running, taps the app's launcher icon, follows the screens the app opens until it settles, prints the screen
 * reached with its visible texts and saves a picture of it as target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void run() throws Exception {
        // Finds the launcher activity the way the home screen does, so a change of launcher
        // activity in the manifest is followed.
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(tap, 0);
        // Sets the resolved activity as the component, which launch() needs to load the class.
        tap.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = launch(tap);
        // Follows each screen the app opens until 3 s pass with no new one. An app that keeps
        // opening screens keeps this loop going.
        for (Intent next = settle(); next != null; next = settle()) {
            screen = launch(next);
        }

        List<String> texts = new ArrayList<>();
        View decor = screen.getWindow().getDecorView();
        collectTexts(decor, texts);
        // Falls back to the working directory when basedir is unset. The target directory must
        // exist for the file to be written.
        File png = new File(System.getProperty("basedir", "."), "target/app-start.png");
        // The qualifiers give 360x640 dp at xhdpi, 2 px per dp, so the window is 720x1280 px.
        // createBitmap throws if the view has not been laid out and has zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App start reached: " + screen.getClass().getName());
        System.out.println("Visible texts: " + texts);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Runs the app (clock and background work) until it starts another screen, or for 3 s; returns that screen's intent or null. */
    private Intent settle() throws InterruptedException {
        // The 3 s are wall-clock time. Each round moves the looper clock on by 100 ms, and the
        // sleep lets background threads post their results.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only views on screen with some text are listed, in the order the view tree holds them.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
