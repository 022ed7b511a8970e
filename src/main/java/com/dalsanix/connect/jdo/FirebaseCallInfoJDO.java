/*
 * Jackson-mapped record of a call's signaling state: room, caller, callee, status, the device that
 * accepted and a unique id, all kept as strings with a getter and setter each.
 */
package com.dalsanix.connect.jdo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * No constructor is declared, so the class has the implicit public no-arg constructor, letting it
 * be built empty and filled afterwards.
 */
public class FirebaseCallInfoJDO {
    /**
     * Each JSON key is fixed by its annotation, e.g. "callStatus" maps to CallStatus, independent
     * of the capitalized field name.
     */
    @JsonProperty("roomName")
    String RoomName;
    @JsonProperty("callerId")
    String CallerId;
    @JsonProperty("calleeId")
    String CalleeId;
    @JsonProperty("callStatus")
    String CallStatus;
    @JsonProperty("acceptedDeviceId")
    String AcceptedDeviceId;

    @JsonProperty("uniqueId")
    String UniqueId;


    public String getAcceptedDeviceId() {
        return AcceptedDeviceId;
    }

    public String getCallStatus() {
        return CallStatus;
    }

    public String getCalleeId() {
        return CalleeId;
    }

    public String getCallerId() {
        return CallerId;
    }

    public String getRoomName() {
        return RoomName;
    }

    public String getUniqueId() {
        return UniqueId;
    }

    public void setAcceptedDeviceId(String acceptedDeviceId) {
        AcceptedDeviceId = acceptedDeviceId;
    }

    public void setCallStatus(String callStatus) {
        CallStatus = callStatus;
    }

    public void setCalleeId(String calleeId) {
        CalleeId = calleeId;
    }

    public void setCallerId(String callerId) {
        CallerId = callerId;
    }

    public void setRoomName(String roomName) {
        RoomName = roomName;
    }

    public void setUniqueId(String uniqueId) {
        UniqueId = uniqueId;
    }
}
