// Stand-in for the Twilio Video SDK: a track fed by a camera or screen capturer; its enabled state reaches the rooms
// that see it, a released track renders no more.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private boolean released;

    private LocalVideoTrack(String name, boolean enabled, VideoCapturer videoCapturer) {
        super(name, enabled, videoCapturer.frame());
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer, String name) {
        LocalVideoTrack track = new LocalVideoTrack(name, enabled, videoCapturer);
        videoCapturer.startCapture();
        return track;
    }

    public void enable(boolean enable) {
        if (released || enabled == enable) {
            return;
        }
        setEnabled(enable);
        Room.trackEnabled(this, enable);
    }

    public void release() {
        released = true;
        enabled = false;
        clearRenderers();
    }
}
