/*
 * Two token types that Jackson writes as lowercase names and reads back case-insensitively.
 */
package com.synorix.api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum AccessTokenType {

        USER, SERVER;

        @JsonValue
        public String toString() {
            return name().toLowerCase();
        }

        /**
         * The input is upper-cased before lookup. Null input (toUpperCase throws) and unknown text
         * both return null instead of throwing.
         */
        @JsonCreator
        public static AccessTokenType fromValue(String s) {
            try {
                return AccessTokenType.valueOf(AccessTokenType.class, s.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
}
