/*
 * Body for unregistering a device, carrying only its deviceId under that key.
 */
package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

public class UnregisterDeviceRequest {

    @SerializedName("deviceId")
    String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
