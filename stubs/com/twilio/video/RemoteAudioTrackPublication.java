// Stand-in for the Twilio Video SDK: another participant's published audio track, with its track once subscribed.
package com.twilio.video;

public class RemoteAudioTrackPublication implements AudioTrackPublication {
    final LocalAudioTrack source;
    RemoteAudioTrack track;

    RemoteAudioTrackPublication(LocalAudioTrack source) {
        this.source = source;
    }

    @Override
    public AudioTrack getAudioTrack() {
        return track;
    }
}
