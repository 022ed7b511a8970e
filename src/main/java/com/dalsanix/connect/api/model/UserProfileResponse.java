/*
 * Envelope for a profile reply: a status string and the UserProfile under data, both mapped by
 * Gson.
 */
package com.dalsanix.connect.api.model;

import com.google.gson.annotations.SerializedName;

public class UserProfileResponse {
    /**
     * This envelope uses the key status, where ChannelSubscriptionResponse uses success.
     */
    @SerializedName("status")
    String status;

    @SerializedName("data")
    UserProfile data;

    private UserProfileResponse() {
    }

    public UserProfileResponse(String status, UserProfile data) {
        this.status = status;
        this.data = data;
    }

    public UserProfile getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }
}
