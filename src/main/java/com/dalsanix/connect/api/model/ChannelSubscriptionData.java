/*
 * Holds the payload of a channel subscription reply, which Gson fills from the JSON keys named in
 * each @SerializedName. The channel id, the room status channel id and the two lists of subscribed
 * and failed names are read back through getters.
 */
package com.dalsanix.connect.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelSubscriptionData {
    @SerializedName("channelId")
    String channelId;

    @SerializedName("failedToSubscribe")
    List<String> failedToSubscribe;

    @SerializedName("successfullySubscribed")
    List<String> successfullySubscribed;

    @SerializedName("roomStatusChannelId")
    String roomStatusChannelId;

    /**
     * Gson can call this private no-argument constructor by reflection and then set the fields;
     * application code uses the four-argument constructor.
     */
    private ChannelSubscriptionData() {
    }

    /**
     * Both lists are stored as given, not copied, and the getters return those same list objects.
     */
    public ChannelSubscriptionData(String channelId, List<String> failedToSubscribe, List<String> successfullySubscribed, String roomStatusChannelId) {
        this.channelId = channelId;
        this.failedToSubscribe = failedToSubscribe;
        this.successfullySubscribed = successfullySubscribed;
        this.roomStatusChannelId = roomStatusChannelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public List<String> getFailedToSubscribe() {
        return failedToSubscribe;
    }

    public String getRoomStatusChannelId() {
        return roomStatusChannelId;
    }

    public List<String> getSuccessfullySubscribed() {
        return successfullySubscribed;
    }
}
