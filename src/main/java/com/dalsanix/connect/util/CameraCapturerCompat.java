package com.dalsanix.connect.util;

import android.content.Context;

import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

/**
 * The camera used for the local video track: the front camera when the device has one, otherwise
 * the back camera.
 */
public class CameraCapturerCompat {
    private final CameraCapturer mCameraCapturer;

    public CameraCapturerCompat(Context context, CameraCapturer.CameraSource cameraSource) {
        // The capturer is made once, so the video track and switchCamera share it.
        mCameraCapturer = new CameraCapturer(context, cameraSource);
    }

    public static CameraCapturer.CameraSource getAvailableCameraSource() {
        // Asked before any capturer exists, so the constructor gets a source the device has.
        return CameraCapturer.isSourceAvailable(CameraCapturer.CameraSource.FRONT_CAMERA)
                ? CameraCapturer.CameraSource.FRONT_CAMERA : CameraCapturer.CameraSource.BACK_CAMERA;
    }

    public VideoCapturer getVideoCapturer() {
        return mCameraCapturer;
    }

    public CameraCapturer.CameraSource getCameraSource() {
        // Read from the capturer, so it shows the side chosen by the last switchCamera.
        return mCameraCapturer.getCameraSource();
    }

    public void switchCamera() {
        mCameraCapturer.switchCamera();
    }
}
