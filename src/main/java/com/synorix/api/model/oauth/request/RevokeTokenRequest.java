/*
 * Request to revoke a token, sending the token and a type hint. Unlike the token requests it holds
 * no client credentials. It also has no no-argument constructor, so instances are built through
 * the two-argument one.
 */
package com.synorix.api.model.oauth.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.synorix.api.enums.OauthTokenTypeHint;
import com.synorix.api.utils.Utils;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RevokeTokenRequest {

  @JsonProperty("token")
  private String token;

  /**
   * Named tokenType in Java but sent as token_type_hint; Jackson output omits the hint when it is
   * null.
   */
  @JsonProperty("token_type_hint")
  private OauthTokenTypeHint tokenType;

  public RevokeTokenRequest(String token, OauthTokenTypeHint tokenType) {
    this.token = token;
    this.tokenType = tokenType;
  }

  /**
   * Delegates encoding to Utils.toFormParams, as OauthTokenRequest does.
   */
  public String toFormParams(){
    return Utils.toFormParams(this);
  }
}
