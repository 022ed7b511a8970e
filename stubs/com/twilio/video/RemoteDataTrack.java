// Stand-in for the Twilio Video SDK: a data track; nothing here publishes one.
package com.twilio.video;

public class RemoteDataTrack {
    private RemoteDataTrack() {
    }
}
