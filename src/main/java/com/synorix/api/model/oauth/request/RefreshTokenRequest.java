/*
 * Request for a refresh-token grant. It adds the refresh token and an expiry type to the inherited
 * client credentials, and nulls are left out of Jackson output.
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
public class RefreshTokenRequest extends OauthTokenRequest {

  @JsonProperty("refresh_token")
  private String refreshToken;

  @JsonProperty("expiry_type")
  private String expiryType;

  public RefreshTokenRequest() {
  }

  /**
   * Fills the grant type from the REFRESH_TOKEN constant's toString, so callers supply only the
   * client credentials.
   */
  public RefreshTokenRequest(String clientId, String clientSecret) {
    super(OauthGrantType.REFRESH_TOKEN.toString(), clientId, clientSecret);
  }

  /**
   * Lets callers pass any grant type string instead of the refresh default.
   */
  public RefreshTokenRequest(String grantType, String clientId, String clientSecret) {
    super(grantType, clientId, clientSecret);
  }
}
