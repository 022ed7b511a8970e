/*
 * Sends token requests using getTokenUrl() and getTokenInfoUrl(), which this class inherits from
 * AWAuthService. Both the grant path and the token-info path go through fetchToken. fetchToken
 * turns a reply without a body into an IOException and a non-200 reply into a
 * TokenResponseException. Each public method then handles those two failures differently:
 * requestAccessToken wraps transfer errors in TokenResponseException, while getTokenInfo turns a
 * refusal into null and a transfer error into UncheckedIOException. Instances come only from
 * Builder, since the constructor is private.
 */
package com.synorix.api.service;

import com.synorix.api.constants.Constants;
import com.synorix.api.exception.TokenResponseException;
import com.synorix.api.http.HttpMethod;
import com.synorix.api.http.HttpRequest;
import com.synorix.api.http.HttpResponse;
import com.synorix.api.http.UrlFetcher;
import com.synorix.api.model.JacksonObjectMapper;
import com.synorix.api.model.oauth.OauthAccessToken;
import com.synorix.api.model.oauth.OauthTokenErrorResponse;
import com.synorix.api.model.oauth.request.JwtBearerTokenRequest;
import com.synorix.api.model.oauth.request.OauthTokenRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Token endpoint client: requests go form-encoded to getTokenUrl(), a 200 body is read as an
 * OauthAccessToken and any other body as an OauthTokenErrorResponse.
 */
public class FullAuthOauthService extends AWAuthService {

    /**
     * Shared by every instance and used only to read response bodies.
     */
    private static final JacksonObjectMapper MAPPER = new JacksonObjectMapper();

    private FullAuthOauthService(boolean isLiveMode, String authDomain, boolean isCustomDomain, boolean useAppspot) {
        super(isLiveMode, authDomain, isCustomDomain, useAppspot, null);
    }

    /**
     * The domain defaults to Constants.getAuthDomain(isProd).
     */
    public static Builder builder(boolean isProd) {
        return new Builder(isProd);
    }

    /**
     * A refused grant throws with the server's error response; a failed transfer throws with the
     * IOException as cause.
     */
    public OauthAccessToken requestAccessToken(OauthTokenRequest tokenRequest) throws TokenResponseException {
        try {
            HttpRequest request = new HttpRequest(getTokenUrl(), HttpMethod.POST);
            request.setContentType("application/x-www-form-urlencoded");
            // The form string built by the request object is sent as UTF-8 bytes.
            request.setPayload(tokenRequest.toFormParams().getBytes(StandardCharsets.UTF_8));
            return fetchToken(request);
        } catch (TokenResponseException e) {
            // Rethrown unchanged so the server's error response stays attached; only the
            // IOException branch below wraps the exception.
            throw e;
        } catch (IOException e) {
            // The message is copied and the original IOException is kept as the cause.
            throw new TokenResponseException(e.getMessage(), e);
        }
    }

    public OauthAccessToken requestAccessTokenWithJWT(String jwt) throws TokenResponseException {
        // Puts an already signed assertion, such as one from ServiceAccountCredentials.jwtString,
        // into a JWT-bearer grant, so it fails in the same ways as requestAccessToken.
        JwtBearerTokenRequest request = new JwtBearerTokenRequest();
        request.setJwt(jwt);
        return requestAccessToken(request);
    }

    /**
     * Null when the server refuses the token.
     */
    public OauthAccessToken getTokenInfo(String accessToken) {
        try {
            // The token travels in the query string, URL-encoded so that characters such as + or /
            // survive.
            return fetchToken(new HttpRequest(getTokenInfoUrl() + "?access_token="
                    + URLEncoder.encode(accessToken, StandardCharsets.UTF_8), HttpMethod.GET));
        } catch (TokenResponseException e) {
            return null;
        } catch (IOException e) {
            // A refusal becomes null but a transfer failure is rethrown unchecked, so callers can
            // tell an invalid token from no answer.
            throw new UncheckedIOException(e);
        }
    }

    private OauthAccessToken fetchToken(HttpRequest request) throws IOException {
        HttpResponse response = UrlFetcher.makeRequest(request);
        // Checked before the status, so even a 200 without a body counts as a transfer error
        // rather than a refusal.
        if (response.getResponseContent() == null)
            throw new IOException("no response body, status " + response.getStatusCode());
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
            return MAPPER.readValue(response.getResponseContent(), OauthAccessToken.class);
        // Any non-200 status with a body is read as an error response; if that body does not
        // parse, readValue fails before the exception is built.
        throw new TokenResponseException(MAPPER.readValue(response.getResponseContent(), OauthTokenErrorResponse.class));
    }

    public static class Builder {

        private final boolean isProd;
        private String authDomain;
        private boolean customDomain;
        private boolean useAppspot;

        private Builder(boolean isProd) {
            this.isProd = isProd;
            // Set to the default now, so authDomain() overrides it later and can be skipped.
            this.authDomain = Constants.getAuthDomain(isProd);
        }

        public Builder authDomain(String authDomain) {
            this.authDomain = authDomain;
            return this;
        }

        /**
         * A custom domain is used as the raw host, i.e. https://&lt;authDomain&gt;.
         */
        public Builder customDomain(boolean customDomain) {
            this.customDomain = customDomain;
            return this;
        }

        public Builder useAppspot(boolean useAppspot) {
            this.useAppspot = useAppspot;
            return this;
        }

        public FullAuthOauthService build() {
            // isProd becomes the service's live-mode flag, while customDomain and useAppspot
            // default to false.
            return new FullAuthOauthService(isProd, authDomain, customDomain, useAppspot);
        }
    }
}
