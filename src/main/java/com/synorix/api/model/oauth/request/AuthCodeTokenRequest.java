/*
 * Request body for the authorization code grant: the base client fields plus the code returned on
 * the redirect and the matching redirect_uri, with null fields left out of the JSON.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.OauthGrantType;
import lombok.Data;
import lombok.EqualsAndHashCode;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = false)
public class AuthCodeTokenRequest extends OauthTokenRequest {

    public AuthCodeTokenRequest() {
    }

    public AuthCodeTokenRequest(String clientId, String clientSecret) {
        // Sets grant_type to the text of AUTHORIZATION_CODE; the no-argument constructor leaves it
        // unset, and the three-argument one takes any value.
        super(OauthGrantType.AUTHORIZATION_CODE.toString(), clientId, clientSecret);
    }

    public AuthCodeTokenRequest(String grantType, String clientId, String clientSecret) {
        super(grantType, clientId, clientSecret);
    }

    /**
     * code from request url
     */
    @JsonProperty(value = "code")
    private String code;

    /**
     * return url
     */
    @JsonProperty(value = "redirect_uri")
    private String redirectUri;
}
