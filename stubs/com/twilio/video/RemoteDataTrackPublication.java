// Stand-in for the Twilio Video SDK: a data track publication; nothing here publishes one.
package com.twilio.video;

public class RemoteDataTrackPublication {
    private RemoteDataTrackPublication() {
    }
}
