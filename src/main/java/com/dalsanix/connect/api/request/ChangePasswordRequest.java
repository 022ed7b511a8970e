package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the password update, with the same keys as ConnectApi.updatePasswordApi.
 */
public class ChangePasswordRequest {

    /**
     * Keys are snake_case, unlike the field names.
     */
    @SerializedName("old_password")
    String oldPassword;

    @SerializedName("new_password")
    String newPassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
