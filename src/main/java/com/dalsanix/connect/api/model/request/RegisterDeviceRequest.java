package com.dalsanix.connect.api.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the device registration endpoint, with the keys ConnectApi.deviceRegApi sends. No
 * caller fills it yet.
 */
public class RegisterDeviceRequest {

    /**
     * The keys are pinned by the annotations, so renaming a field leaves the body unchanged.
     */
    @SerializedName("deviceId")
    String deviceId;

    @SerializedName("deviceType")
    String deviceType;

    @SerializedName("token")
    String token;

    @SerializedName("tokenType")
    String tokenType;
}
