/*
 * Online and offline access types with lowercase wire values, parsed case-insensitively by
 * getType.
 */
package com.synorix.api.enums;

public enum OauthAccessType {

    ONLINE("online"), OFFLINE("offline");
    final String value;


    OauthAccessType(String value) {
        this.value = value;
    }

    /**
     * Null or unrecognized input returns null, because the exception from valueOf is caught.
     */
    public static OauthAccessType getType(String type){
        try {
            return OauthAccessType.valueOf(OauthAccessType.class, type.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    public String toString() {
        return this.value;
    }
}
