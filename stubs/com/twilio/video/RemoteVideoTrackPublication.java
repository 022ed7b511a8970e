// Stand-in for the Twilio Video SDK: another participant's published video track, with its track once subscribed.
package com.twilio.video;

public class RemoteVideoTrackPublication implements VideoTrackPublication {
    final LocalVideoTrack source;
    RemoteVideoTrack track;

    RemoteVideoTrackPublication(LocalVideoTrack source) {
        this.source = source;
    }

    public String getTrackName() {
        return source.getName();
    }

    @Override
    public VideoTrack getVideoTrack() {
        return track;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }
}
