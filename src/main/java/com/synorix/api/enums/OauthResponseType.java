/*
 * Two response types with lowercase wire values. getType trims and upper-cases its input, and
 * returns null for null or unknown text.
 */
package com.synorix.api.enums;

public enum OauthResponseType {
    CODE("code"), TOKEN("token");

    final String value;

    OauthResponseType(String value) {
        this.value = value;
    }

    public static OauthResponseType getType(String type) {
        if (type == null) return null;
        try {
            return OauthResponseType.valueOf(OauthResponseType.class, type.toUpperCase().trim());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return value;
    }

}
