/*
 * Wraps a channel subscription reply as a success value plus its ChannelSubscriptionData, mapped
 * by Gson from the keys success and data.
 */
package com.dalsanix.connect.api.model;

import com.google.gson.annotations.SerializedName;

public class ChannelSubscriptionResponse {

    /**
     * Kept as a String, so callers compare text rather than test a boolean.
     */
    @SerializedName("success")
    String success;

    @SerializedName("data")
    ChannelSubscriptionData data;

    private ChannelSubscriptionResponse() {
    }

    public ChannelSubscriptionResponse(String success, ChannelSubscriptionData data) {
        this.success = success;
        this.data = data;
    }

    public ChannelSubscriptionData getData() {
        return data;
    }

    public String getSuccess() {
        return success;
    }
}
