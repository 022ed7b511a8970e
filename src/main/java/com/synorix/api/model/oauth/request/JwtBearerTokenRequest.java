/*
 * Request body for the JWT bearer grant: a signed jwt plus the scope and access_type fields
 * inherited from the scoped base request.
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
public class JwtBearerTokenRequest extends AbstractOauthTokenWithScopeRequest {

    public JwtBearerTokenRequest() {
        super();
        // This is the only constructor, so grant_type is fixed to JWT_BEARER here and is not
        // passed in.
        setGrantType(OauthGrantType.JWT_BEARER.toString());
    }

    /**
     * signed jwt
     */
    @JsonProperty(value = "jwt")
    private String jwt;
}
