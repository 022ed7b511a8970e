// Stand-in for the Twilio Video SDK: another participant's video as this room receives it.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack(String name, boolean enabled, VideoRenderer.Frame frame) {
        super(name, enabled, frame);
    }
}
