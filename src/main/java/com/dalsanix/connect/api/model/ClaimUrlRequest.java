package com.dalsanix.connect.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The room a user claims as their link; both the body of the rooms PUT and its reply. The key is
 * room_id, as in ConnectApi.updatePersonalRoomUrl.
 */
public class ClaimUrlRequest {

    /**
     * The JSON key is room_id whatever the field is called.
     */
    @SerializedName("room_id")
    String roomId;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
