/*
 * Subscription body for real-time messaging, built through setters and posted by subscribeApiCall.
 * Unset strings stay null and are left out under Gson's defaults, while callConnected is always
 * sent and is false unless set.
 */
package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

public class RtmSubscribeRequest {

    @SerializedName("guestId")
    String guestId;
    @SerializedName("roomName")
    String roomName;
    @SerializedName("source")
    String source;
    @SerializedName("callConnected")
    boolean callConnected;
    @SerializedName("socketId")
    String socketId;

    public void setCallConnected(boolean callConnected) {
        this.callConnected = callConnected;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
