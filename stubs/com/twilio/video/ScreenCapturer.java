// Stand-in for the Twilio Video SDK: a screen capturer; frames have the display's size and carry no pixels.
// Capture starts when a track is made from it: a granted projection reports its first frame, a refused one an error.
package com.twilio.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

public class ScreenCapturer extends VideoCapturer {
    public interface Listener {
        void onScreenCaptureError(String errorDescription);

        void onFirstFrameAvailable();
    }

    private final Context context;
    private final int resultCode;
    private final Intent screenCaptureIntentData;
    private final Listener listener;

    public ScreenCapturer(Context context, int resultCode, Intent screenCaptureIntentData, Listener listener) {
        this.context = context;
        this.resultCode = resultCode;
        this.screenCaptureIntentData = screenCaptureIntentData;
        this.listener = listener;
    }

    @Override
    VideoRenderer.Frame frame() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new VideoRenderer.Frame(metrics.widthPixels, metrics.heightPixels, 0);
    }

    @Override
    void startCapture() {
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && screenCaptureIntentData != null) {
            Video.post(listener::onFirstFrameAvailable);
        } else {
            Video.post(() -> listener.onScreenCaptureError("Screen capture permission not granted"));
        }
    }
}
