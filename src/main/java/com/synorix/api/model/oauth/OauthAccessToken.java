package com.synorix.api.model.oauth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.AccessTokenType;
import com.synorix.api.enums.OauthAccessType;
import com.synorix.api.enums.OauthTokenType;
import lombok.Data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An OAuth access token
 */
@Data
@JsonIgnoreProperties( ignoreUnknown = true )
public class OauthAccessToken implements Serializable {

    private static final long serialVersionUID = 7302653010892830945L;

    /** The access token */
    @JsonProperty( "access_token" )
    private String accessToken;

    /** The id token, if one was issued */
    @JsonProperty( "id_token" )
    private String idToken;

    /** The refresh token */
    @JsonProperty( "refresh_token" )
    private String refreshToken;

    /** The access token type */
    @JsonProperty( "type" )
    private AccessTokenType type;
    
    /** The token type */
    @JsonProperty( "token_type" )
    private OauthTokenType tokenType;    

    /** The time in milliseconds since 1970 that the token expires */
    @JsonProperty( "expires" )
    private long expires;
    
    /** The client this token was issued to */
    @JsonProperty( "issued_to" )
    private String issuedTo;

    /** The scopes that the token is approved for */
    @JsonProperty( "scopes" )
    private Set<String> scopes;

    /** The access type */
    @JsonProperty( "access_type" )
    private OauthAccessType accessType;

    /** The id of the user this token is for */
    @JsonProperty( "user_id" )
    private String userId;

    /** The id of the project this token is associated with, if any */
    @JsonProperty( "proj_id" )
    private String projId;

    /** The sso token */
    @JsonProperty( "sso_token" )
    private String ssoToken;

    /** The single account that this token was issued for */
    @JsonProperty( "acct_id" )
    private String accountId;

    /** The accounts this token is allowed to access */
    @JsonProperty( "acct_ids" )
    private Set<String> accountIds;

    /** True if the current time is after the expire time */
    @JsonIgnore
    public boolean isExpired() {
    	// An offset of zero compares the current time directly against expires.
    	return isExpired( 0 );
    }

    @JsonIgnore
    public boolean isExpired( int offsetSeconds ) {
    	// Adding the offset to the current time makes the token count as expired that many
    	// seconds before its expiry. With expires = 1,000,000 ms and an offset of 30, the result
    	// is true after 970,000 ms. The offset is multiplied as an int before widening to long.
    	return ( System.currentTimeMillis() + ( offsetSeconds * 1000 ) ) > this.expires;
    }

    // Json getters and setters

    @JsonProperty( "access_token" )
    public void setAccessToken( String accessToken ) {
        this.accessToken = accessToken;
    }

    @JsonProperty( "id_token" )
    public void setIdToken( String idToken ) {
        this.idToken = idToken;
    }    

    @JsonProperty( "refresh_token" )
    public void setRefreshToken( String refreshToken ) {
        this.refreshToken = refreshToken;
    }

    @JsonProperty( "type" )
    public void setType( String type ) {
        // The wire form is a string, converted with AccessTokenType.fromValue. What an unknown
        // value gives depends on that method.
        this.type = AccessTokenType.fromValue( type );
    }
    
    @JsonProperty( "token_type" )
    public void setTokenType( String tokenType ) {
        // Converts the string with OauthTokenType.getType, so the JSON carries the string value,
        // not the enum name.
        this.tokenType = OauthTokenType.getType( tokenType );
    }    

    @JsonProperty( "expires" )
    public void setExpires( long expires ) {
        this.expires = expires;
    }

    @JsonProperty( "expires_in" )
    public long getExpiresIn() {
    	// Serialized as "expires_in" in whole seconds, rounded down, and never negative. Expired
    	// tokens report 0. With 90,500 ms left, the result is 90.
    	return isExpired( ) ? 0 : ( this.expires - System.currentTimeMillis() ) / 1000L;
    }

    @JsonProperty( "issued_to" )
    public void setIssuedTo( String issuedTo ) {
        this.issuedTo = issuedTo;
    }

    @JsonProperty( "scopes" )
    public void setScopes( Collection<String> scopes ) {
        if ( scopes != null ) {
            // Null input leaves the current scopes as they are, rather than clearing them.
            // Otherwise the collection is copied into a new HashSet, so duplicates collapse and
            // changes to the caller's collection don't reach this object.
            this.scopes = new HashSet<>( scopes );
        }
    }

    @JsonProperty( "access_type" )
    public void setAccessType( String accessType ) {
        this.accessType = OauthAccessType.getType( accessType );
    }

    @JsonProperty( "user_id" )
    public void setUserId( String userId ) {
        this.userId = userId;
    }

    @JsonProperty( "proj_id" )
    public void setProjId( String projId ) {
        this.projId = projId;
    }

    @JsonProperty( "sso_token" )
    public void setSsoToken( String ssoToken ) {
        this.ssoToken = ssoToken;
    }

    @JsonProperty( "acct_id" )
    public void setAccountId( String accountId ) {
        this.accountId = accountId;
    }

    @JsonProperty( "acct_ids" )
    public void setAccountIds( Set<String> accountIds ) {
        // Unlike setScopes, this stores the given set itself and accepts null.
        this.accountIds = accountIds;
    }

}
