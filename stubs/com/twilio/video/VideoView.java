// Stand-in for the Twilio Video SDK: a view that renders a video track (no pixels: a frame only redraws it).
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View implements VideoRenderer {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void renderFrame(Frame frame) {
        postInvalidate();
    }
}
