// Stand-in for the Twilio Video SDK: an audio track as a participant publishes it.
package com.twilio.video;

public interface AudioTrackPublication {
    /** The track, or null while a remote one is not subscribed. */
    AudioTrack getAudioTrack();
}
