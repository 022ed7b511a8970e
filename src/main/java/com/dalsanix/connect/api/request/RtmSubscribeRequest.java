package com.dalsanix.connect.api.request;

import c.c.b.v.c_2;

/**
 * Body for the real-time channel subscription. callConnected is sent as false unless it is set.
 */
public class RtmSubscribeRequest {

    @c_2("guestId")
    String guestId;
    @c_2("roomName")
    String roomName;
    @c_2("source")
    String source;
    @c_2("callConnected")
    boolean callConnected;
    @c_2("socketId")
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
