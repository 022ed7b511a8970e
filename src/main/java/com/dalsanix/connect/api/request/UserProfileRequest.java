package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the profile update; the keys are those of the user profile the same endpoint returns.
 */
public class UserProfileRequest {

    /**
     * The keys match the profile fields; a setter that is never called leaves its field null.
     */
    @SerializedName("firstName")
    String firstName;

    @SerializedName("lastName")
    String lastName;

    @SerializedName("phoneNumber")
    String phoneNumber;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
