// Stand-in for the Twilio Video SDK: a video track as a participant publishes it.
package com.twilio.video;

public interface VideoTrackPublication {
    /** The track, or null while a remote one is not subscribed. */
    VideoTrack getVideoTrack();
}
