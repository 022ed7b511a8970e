package com.dalsanix.connect.twilio_custom;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.twilio.video.VideoRenderer;

import tvi.webrtc.RendererCommon;

/**
 * A TextureView that renders a video track. Frames may arrive on any thread; the view is updated on
 * the main thread. The first frame is reported once to the listeners, and again only after
 * {@link #resetFirstFrameLoadListener()}.
 */
public class TextureVideoView extends TextureView implements VideoRenderer {

    public interface FirstFrameLoadListener {
        void onFirstFrameLoaded(View view);
    }

    /**
     * All view and field updates happen on this handler, so the frame fields are only touched on
     * the main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mMirror;
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private VideoRenderer.Listener mListener;
    private FirstFrameLoadListener mFirstFrameLoadListener;
    private boolean mFirstFrameRendered;
    /**
     * They start at 0, so the first frame always counts as a change and is reported with its size.
     */
    private int mFrameWidth, mFrameHeight, mFrameRotation;

    public TextureVideoView(Context context) {
        super(context);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
        updateTransform();
    }

    public RendererCommon.ScalingType getScalingType() {
        return mScalingType;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        mScalingType = scalingType;
        updateTransform();
    }

    public void setListener(VideoRenderer.Listener listener) {
        mListener = listener;
    }

    public void setFirstFrameLoadListener(FirstFrameLoadListener listener) {
        mFirstFrameLoadListener = listener;
    }

    /** The next frame counts as a first frame again. */
    public void resetFirstFrameLoadListener() {
        mFirstFrameRendered = false;
    }

    @Override
    public void renderFrame(VideoRenderer.Frame frame) {
        // The frame is kept by the lambda and read later, when the main thread runs it.
        mUiHandler.post(() -> onFrame(frame));
    }

    private void onFrame(VideoRenderer.Frame frame) {
        // Listeners hear only of changes, not of every frame.
        if (frame.width != mFrameWidth || frame.height != mFrameHeight || frame.rotationDegree != mFrameRotation) {
            mFrameWidth = frame.width;
            mFrameHeight = frame.height;
            mFrameRotation = frame.rotationDegree;
            if (mListener != null)
                mListener.onFrameDimensionsChanged(mFrameWidth, mFrameHeight, mFrameRotation);
            updateTransform();
        }
        if (!mFirstFrameRendered) {
            mFirstFrameRendered = true;
            if (mListener != null)
                mListener.onFirstFrame();
            if (mFirstFrameLoadListener != null)
                mFirstFrameLoadListener.onFirstFrameLoaded(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new view size changes the scale even when the frame stays the same.
        updateTransform();
    }

    // The texture is stretched over the view; this scales it back to the frame's aspect, fitted
    // inside the view (FIT) or covering it (FILL), and flips it for a mirror.
    private void updateTransform() {
        // Without a frame size or a laid-out view the scale would divide by zero; onFrame and
        // onLayout call again later.
        if (mFrameWidth == 0 || mFrameHeight == 0 || getWidth() == 0 || getHeight() == 0)
            return;
        // At 90 or 270 degrees the frame fills the view sideways, so its width and height swap.
        boolean rotated = mFrameRotation % 180 != 0;
        float frameWidth = rotated ? mFrameHeight : mFrameWidth;
        float frameHeight = rotated ? mFrameWidth : mFrameHeight;
        float scaleX = getWidth() / frameWidth, scaleY = getHeight() / frameHeight;
        // Every type other than FIT is treated as FILL.
        float scale = mScalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        // Example: a 1080x1920 view and a 640x480 frame at 90 degrees give 480x640 and scales 2.25
        // and 3.0. FILL gives x 1.333 and y 1.0, cropping the sides; FIT gives x 1.0 and y 0.75.
        matrix.setScale((mMirror ? -1 : 1) * frameWidth * scale / getWidth(), frameHeight * scale / getHeight(),
                getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }
}
