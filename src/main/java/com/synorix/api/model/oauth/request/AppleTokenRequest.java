/*
 * Request body that trades an Apple id token for a token. It holds the base client fields plus the
 * Apple token, an optional Apple client id, scope, access_type and an sso_token flag. Jackson
 * leaves null fields out and writes sso_token only when it is true. Lombok's equals and hashCode
 * compare only the fields declared here, not the inherited client fields.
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
public class AppleTokenRequest extends OauthTokenRequest {

    public AppleTokenRequest() {
    }

    public AppleTokenRequest(String clientId, String clientSecret) {
        // Fixes grant_type to the text of APPLE_TOKEN; the three-argument form lets a caller pass
        // any grant type instead.
        super(OauthGrantType.APPLE_TOKEN.toString(), clientId, clientSecret);
    }

    public AppleTokenRequest(String grantType, String clientId, String clientSecret) {
        super(grantType, clientId, clientSecret);
    }

    /**
     * id token from apple provider
     */
    @JsonProperty(value = "apple_id_token")
    private String appleIdToken;

    /**
     * (optional) apple client id
     */
    @JsonProperty(value = "apple_client_id")
    private String appleClientId;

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
        // Joins the set with single spaces, so {"openid","email"} becomes "openid email", in the
        // set's iteration order.
        this.scope = Utils.join(scopes," ");
    }
}
