/*
 * Carries one user's profile as seven String fields that Gson reads from JSON, each exposed
 * through a getter.
 */
package com.dalsanix.connect.api.model;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    @SerializedName("firstName")
    String firstName;

    @SerializedName("lastName")
    String lastName;

    @SerializedName("phoneNumber")
    String phoneNumber;

    @SerializedName("imageUrl")
    String imageUrl;

    /**
     * The JSON key is email while the field and getter say emailId; the annotation keeps the
     * mapping, so renaming the field doesn't change what is read.
     */
    @SerializedName("email")
    String emailId;

    @SerializedName("id")
    String id;

    @SerializedName("accountId")
    String accountId;

    /**
     * Gson can use this private constructor by reflection before it sets the fields.
     */
    private UserProfile() {
    }

    /**
     * All seven parameters are Strings, so swapping two arguments still compiles; keep the order
     * firstName, lastName, phoneNumber, imageUrl, emailId, id, accountId.
     */
    public UserProfile(String firstName, String lastName, String phoneNumber, String imageUrl, String emailId, String id, String accountId) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.imageUrl = imageUrl;
        this.emailId = emailId;
        this.id = id;
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
