// Stand-in for the Twilio Video SDK: what local and remote participants share.
package com.twilio.video;

import java.util.List;

public interface Participant {
    String getIdentity();

    List<AudioTrackPublication> getAudioTracks();

    List<VideoTrackPublication> getVideoTracks();
}
