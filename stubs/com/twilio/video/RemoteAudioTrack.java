// Stand-in for the Twilio Video SDK: another participant's audio as this room receives it.
package com.twilio.video;

public class RemoteAudioTrack extends AudioTrack {
    private boolean playbackEnabled = true;

    RemoteAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    /**
     * Only stored here; Twilio turns the track's playback on or off.
     */
    public synchronized void enablePlayback(boolean enable) {
        playbackEnabled = enable;
    }
}
