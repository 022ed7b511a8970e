// Stand-in for the Twilio Video SDK: a camera capturer; cameras are those android.hardware.Camera reports,
// frames are 640x480 and carry no pixels.
package com.twilio.video;

import android.content.Context;
import android.hardware.Camera;

public class CameraCapturer extends VideoCapturer {
    public enum CameraSource { FRONT_CAMERA, BACK_CAMERA }

    private CameraSource cameraSource;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        // The context is ignored in this stub; the SDK's capturer keeps it to open the camera when
        // capture starts.
        this.cameraSource = cameraSource;
    }

    public static boolean isSourceAvailable(CameraSource cameraSource) {
        int facing = cameraSource == CameraSource.FRONT_CAMERA
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public synchronized CameraSource getCameraSource() {
        return cameraSource;
    }

    public synchronized void switchCamera() {
        cameraSource = cameraSource == CameraSource.FRONT_CAMERA ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
    }

    @Override
    VideoRenderer.Frame frame() {
        return new VideoRenderer.Frame(640, 480, 0);
    }
}
