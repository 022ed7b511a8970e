/*
 * Request body for a call event webhook, holding the event as its wire name and the room, so
 * CALL_ANSWERED is sent as "call_answered".
 */
package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

public class CallStatusRequest {

    @SerializedName("event_type")
    String eventType;

    /**
     * eventType must not be null, because getName is read from it here.
     */
    public CallStatusRequest(CallEventType eventType, String roomId) {
        this.eventType = eventType.getName();
        this.roomId = roomId;
    }

    @SerializedName("room_id")
    String roomId;

    public enum CallEventType{
        CALL_ANSWERED("call_answered"),CALL_REJECTED("call_rejected");
        String mName;
        CallEventType(String name) {mName=name;}
        public String getName(){return mName;}

    }
}
