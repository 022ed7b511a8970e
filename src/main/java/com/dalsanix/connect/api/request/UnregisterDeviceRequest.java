package com.dalsanix.connect.api.request;

import c.c.b.v.c_2;

/**
 * Body for device unregistration, holding only the device id.
 */
public class UnregisterDeviceRequest {

    @c_2("deviceId")
    String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
