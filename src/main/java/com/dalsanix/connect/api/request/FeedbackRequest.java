/*
 * Feedback body filled through setters and sent with camelCase keys. Under Gson's defaults, any
 * field whose setter is never called stays null and is left out.
 */
package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

public class FeedbackRequest {

    @SerializedName("feedbackMessage")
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

    @SerializedName("roomId")
    String roomId;

    @SerializedName("userAgent")
    String userAgent;
}
