/*
 * Grant types mapped to their wire strings, with a case-insensitive parser that accepts either the
 * wire string or the constant name.
 */
package com.synorix.api.enums;

public enum OauthGrantType {

    //Authorization
    AUTHORIZATION_CODE("authorization_code"),
    IMPLICIT("implicit"),

    RESOURCE_OWNER_CREDENTIAL("password"),
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer"),

    //Token Refresh
    REFRESH_TOKEN("refresh_token"),

    GOOGLE_TOKEN ("google_token"),
    FACEBOOK_TOKEN ("facebook_token"),
    MICROSOFT_TOKEN ("microsoft_token"),
    APPLE_TOKEN ("apple_token"),

    SERVICE_AUTH_TOKEN("service_auth_token");

    private final String type;

    OauthGrantType(String type) {
        this.type = type;
    }

    /**
     * JWT_BEARER and RESOURCE_OWNER_CREDENTIAL are matched on their wire strings first, because
     * those differ from the constant names. The other types resolve by name after trim and
     * upper-casing, so " refresh_token " gives REFRESH_TOKEN. Unknown text gives null.
     */
    public static OauthGrantType getGrantType(String type) {
        if (type == null) return null;
        if (type.equalsIgnoreCase(OauthGrantType.JWT_BEARER.toString())) return JWT_BEARER;
        if (type.equalsIgnoreCase(OauthGrantType.RESOURCE_OWNER_CREDENTIAL.toString())) return RESOURCE_OWNER_CREDENTIAL;
        try {
            return OauthGrantType.valueOf(OauthGrantType.class, type.toUpperCase().trim());
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the wire value, not the constant name, so use name() when the name is needed.
     */
    public String toString() {
        return this.type;
    }

}
