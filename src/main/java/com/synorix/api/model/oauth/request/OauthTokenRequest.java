/*
 * Base model for OAuth token endpoint requests. It holds the client id, client secret and grant
 * type that subclasses share, under snake_case wire names. Subclasses add fields for their grant
 * and inherit toFormParams for encoding.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.utils.Utils;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class OauthTokenRequest {

  @JsonProperty("client_id")
  private String clientId;

  @JsonProperty("client_secret")
  private String clientSecret;

  @JsonProperty("grant_type")
  private String grantType;

  public OauthTokenRequest() {
  }

  /**
   * Takes the grant type first, unlike the field order. Subclass convenience constructors pass
   * their fixed grant type into this slot.
   */
  public OauthTokenRequest(String grantType, String clientId, String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.grantType = grantType;
  }

  public String toFormParams(){
    return Utils.toFormParams(this);
  }
}
