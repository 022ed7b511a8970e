/*
 * Adds the optional scope and access_type parameters to the base token request fields, for Jackson
 * to write as JSON with null fields left out. Scope can be given as a raw string or as a set of
 * values joined with single spaces. Access type can be given as a string or as an OauthAccessType
 * value, and both forms end up in the same string field.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.OauthAccessType;
import com.synorix.api.utils.Utils;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Set;

/**
 * Abstract oauth request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = false)
public class AbstractOauthTokenWithScopeRequest extends OauthTokenRequest {

    public AbstractOauthTokenWithScopeRequest() {
    }

    public AbstractOauthTokenWithScopeRequest(String grantType, String clientId, String clientSecret) {
        super(grantType, clientId, clientSecret);
    }

    /**
     * provide optional scope
     */
    @JsonProperty(value = "scope")
    private String scope;

    /**
     *  request to provide user offline access
     */
    @JsonProperty(value = "access_type")
    private String accessType;

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setScope(Set<String> scopes) {
        this.scope = Utils.join(scopes," ");
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public void setAccessType(OauthAccessType accessType) {
        // A null enum clears the field, so access_type is then left out of the JSON; any other
        // value is stored as the enum's toString() text.
        setAccessType(accessType == null ? null : accessType.toString());
    }
}
