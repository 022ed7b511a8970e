/*
 * Request body that trades a Google id token for a token, sent as google_token alongside an
 * optional scope, access_type and sso_token flag. Jackson leaves null fields out, and the flag
 * appears only when set to true. Lombok's equals and hashCode cover only this class's fields.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.OauthGrantType;
import com.synorix.api.utils.Utils;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@EqualsAndHashCode(callSuper = false)
public class GoogleTokenRequest extends OauthTokenRequest {

    public GoogleTokenRequest() {
    }

    public GoogleTokenRequest(String clientId, String clientSecret) {
        // Grant type comes from GOOGLE_TOKEN here, while the three-argument constructor accepts a
        // caller-chosen value.
        super(OauthGrantType.GOOGLE_TOKEN.toString(), clientId, clientSecret);
    }

    public GoogleTokenRequest(String grantType, String clientId, String clientSecret) {
        super(grantType, clientId, clientSecret);
    }

    /**
     *  google id token from provider
     */
    @JsonProperty(value = "google_token")
    private String googleToken;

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

    /**
     * request an sso token
     */
    @JsonProperty(value = "sso_token")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean ssoToken;

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setScope(Set<String> scopes) {
        // Stores the set as one space-separated string, so {"openid","profile"} becomes "openid
        // profile", in the set's iteration order.
        this.scope = Utils.join(scopes," ");
    }
}
