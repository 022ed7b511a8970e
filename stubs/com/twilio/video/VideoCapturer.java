// Stand-in for the Twilio Video SDK: a source of frames for a local video track.
package com.twilio.video;

public abstract class VideoCapturer {
    abstract VideoRenderer.Frame frame();

    void startCapture() {
    }
}
