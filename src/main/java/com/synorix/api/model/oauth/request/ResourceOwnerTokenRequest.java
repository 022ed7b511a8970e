/*
 * Request for the resource-owner credential grant. It carries the username, password, scope
 * string, access type and an SSO flag on top of the inherited client credentials.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.OauthGrantType;
import com.synorix.api.utils.Utils;
import lombok.Data;

import java.util.Set;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceOwnerTokenRequest extends OauthTokenRequest {

  @JsonProperty("username")
  private String username;

  @JsonProperty("password")
  private String password;

  @JsonProperty("scope")
  private String scope;

  @JsonProperty("access_type")
  private String accessType;

  /**
   * As a primitive this defaults to false, and NON_DEFAULT keeps Jackson from writing it unless it
   * is true.
   */
  @JsonProperty("sso_token")
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean ssoToken;

  public ResourceOwnerTokenRequest() {
  }

  /**
   * Sets the grant type from the RESOURCE_OWNER_CREDENTIAL constant's toString.
   */
  public ResourceOwnerTokenRequest(String clientId, String clientSecret) {
    super(OauthGrantType.RESOURCE_OWNER_CREDENTIAL.toString(), clientId, clientSecret);
  }

  public ResourceOwnerTokenRequest(String grantType, String clientId, String clientSecret) {
    super(grantType, clientId, clientSecret);
  }

  /**
   * Lombok generates no setter for scope once any method named setScope exists, so the String form
   * must be written by hand.
   */
  public void setScope(String scope) {
    this.scope = scope;
  }

  /**
   * Collapses a set of scopes into the single scope field by passing a space separator to
   * Utils.join.
   */
  public void setScope(Set<String> scope) {
    this.scope = Utils.join(scope, " ");
  }
}
