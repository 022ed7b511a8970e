// Stand-in for the Twilio Video SDK: an audio track (no sound is captured or played).
package com.twilio.video;

public abstract class AudioTrack extends Track {
    AudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
