// Stand-in for the Twilio Video SDK: the microphone track; its enabled state reaches the rooms that see it.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends AudioTrack {
    private boolean released;

    private LocalAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        return new LocalAudioTrack(name, enabled);
    }

    public void enable(boolean enable) {
        if (released || enabled == enable) {
            return;
        }
        enabled = enable;
        Room.trackEnabled(this, enable);
    }

    public void release() {
        released = true;
    }
}
