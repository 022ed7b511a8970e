/*
 * A checked IOException that carries an optional parsed token error response along with its
 * message. Only the constructor that takes an error response sets that field; both message
 * constructors leave it null.
 */
package com.synorix.api.exception;

import com.synorix.api.model.oauth.OauthTokenErrorResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.IOException;
import java.io.Serializable;

/**
 * Lombok supplies getErrorResponse. equals and hashCode compare only errorResponse, not the
 * message or the cause.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TokenResponseException extends IOException implements Serializable {

    private final OauthTokenErrorResponse errorResponse;

    public TokenResponseException(String message) {
        this(message, null);
    }

    public TokenResponseException(String message, Throwable cause) {
        super(message, cause);
        this.errorResponse = null;
    }

    public TokenResponseException(OauthTokenErrorResponse errorResponse) {
        // The message is the error description, or null when errorResponse is null.
        super(errorResponse != null ? errorResponse.getErrorDesc() : null);
        this.errorResponse = errorResponse;
    }

    @Override
    public String getMessage() {
        // The error response section is always appended, so a null message prints as "null. \n
        // Error Response : ", followed by the response text or nothing.
        return super.getMessage() + ". \n Error Response : " + (getErrorResponse() != null ? getErrorResponse().toString() : "");
    }

    @Override
    public String toString() {
        return "TokenResponseException(message=" + super.getMessage() + ", errorResponse=" + this.getErrorResponse() + ")";
    }

}
