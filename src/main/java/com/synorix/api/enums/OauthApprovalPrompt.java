/*
 * The two approval prompt values, whose toString returns the lowercase wire value.
 */
package com.synorix.api.enums;

public enum OauthApprovalPrompt {
    AUTO("auto"), FORCE("force");

    final String value;

    OauthApprovalPrompt(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }
}
