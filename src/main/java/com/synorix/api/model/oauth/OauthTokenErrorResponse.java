package com.synorix.api.model.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class OauthTokenErrorResponse implements Serializable {

    /** The error if we got one */
    @JsonProperty( "error" )
    private String error;

    /** The error description if we got one */
    @JsonProperty( "error_description" )
    private String errorDesc;

    /** The error uri if we got one */
    @JsonProperty( "error_uri" )
    private String errorUri;

    /**
     * Jackson needs this no-argument constructor to deserialize error bodies.
     */
    public OauthTokenErrorResponse() {

    }

    /**
     * Builds an error reply with no error_uri, which stays null.
     */
    public OauthTokenErrorResponse( String error, String errorDesc ) {
        this.error = error;
        this.errorDesc = errorDesc;
    }

    @JsonProperty( "error" )
    public void setError( String error ) {
        this.error = error;
    }

    @JsonProperty( "error_description" )
    public void setErrorDesc( String errorDesc ) {
        this.errorDesc = errorDesc;
    }

    @JsonProperty( "error_uri" )
    public void setErrorUri( String errorUri ) {
        this.errorUri = errorUri;
    }

}
