package com.dalsanix.connect.api.request;

import c.c.b.v.c_2;

/**
 * JSON body for the mobile feedback endpoint, with keys taken from the annotations.
 */
public class FeedbackRequest {

    @c_2("feedbackMessage")
    String feedBackMessage;

    public void setFeedBackMessage(String feedBackMessage) {
        this.feedBackMessage = feedBackMessage;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @c_2("roomId")
    String roomId;

    @c_2("userAgent")
    String userAgent;
}
