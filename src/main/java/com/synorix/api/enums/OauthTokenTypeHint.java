/*
 * Token type hints that Jackson writes as lowercase names, such as "access_token", and reads back
 * case-insensitively. fromValue returns null for null or unknown text instead of throwing.
 */
package com.synorix.api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OauthTokenTypeHint {

    ACCESS_TOKEN, REFRESH_TOKEN;

    @JsonValue
    public String toString() {
        return name().toLowerCase();
    }

    @JsonCreator
    public static OauthTokenTypeHint fromValue(String s) {
        try {
            return valueOf(OauthTokenTypeHint.class, s.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

}
