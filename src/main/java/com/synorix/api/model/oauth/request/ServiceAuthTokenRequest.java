/*
 * Request for the service auth-token grant. It adds an auth token to whatever
 * AbstractOauthTokenWithScopeRequest provides.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.OauthGrantType;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceAuthTokenRequest extends AbstractOauthTokenWithScopeRequest {

  @JsonProperty("auth_token")
  private String authToken;

  public ServiceAuthTokenRequest() {
  }

  /**
   * Passes the SERVICE_AUTH_TOKEN constant's toString as the grant type, with the client
   * credentials, to the superclass constructor.
   */
  public ServiceAuthTokenRequest(String clientId, String clientSecret) {
    super(OauthGrantType.SERVICE_AUTH_TOKEN.toString(), clientId, clientSecret);
  }
}
