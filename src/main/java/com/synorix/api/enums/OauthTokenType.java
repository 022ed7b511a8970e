package com.synorix.api.enums;

public enum OauthTokenType {

    BEARER("bearer");

    final String value;

    OauthTokenType(String value) {
        this.value = value;
    }

    /**
     * Null or unknown input returns null; case and surrounding spaces are ignored.
     */
    public static OauthTokenType getType(String type) {
        if (type == null) return null;
        try {
            // Case is folded before lookup, e.g. " Bearer " gives BEARER. An unknown name makes
            // valueOf throw, which gives null.
            return OauthTokenType.valueOf(OauthTokenType.class, type.toUpperCase().trim());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Gives the wire form "bearer", not the constant name.
        return value;
    }
}
