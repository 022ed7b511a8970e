/*
 * Both public methods follow one path. They build the service for the current server mode and send
 * a token request, then pass the answer to saveToken. saveToken writes the access token, its
 * expiry and any refresh token to the store and returns the access token. getFullAuthToken chooses
 * a Google-token or a username-password request, while refreshAccessToken sends the refresh token
 * an earlier call saved. A failed request throws TokenResponseException before anything is
 * written.
 */
package com.dalsanix.connect.helper;

import com.dalsanix.connect.util.ApiConfig;
import com.synorix.api.constants.Constants;
import com.synorix.api.enums.OauthAccessType;
import com.synorix.api.exception.TokenResponseException;
import com.synorix.api.model.oauth.OauthAccessToken;
import com.synorix.api.model.oauth.request.GoogleTokenRequest;
import com.synorix.api.model.oauth.request.OauthTokenRequest;
import com.synorix.api.model.oauth.request.RefreshTokenRequest;
import com.synorix.api.model.oauth.request.ResourceOwnerTokenRequest;
import com.synorix.api.service.FullAuthOauthService;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets FullAuth tokens for the user and keeps them in preferences. The client id is the app id
 * of the auth library; the app has no client secret.
 */
public class FullAuthHelper {

    /**
     * These keys are shared by saveToken and refreshAccessToken; renaming one would leave tokens
     * already saved under the old key unread.
     */
    private static final String ACCESS_TOKEN = "user_full_auth_access_token";
    private static final String REFRESH_TOKEN = "user_full_auth_refresh_token";
    private static final String TOKEN_EXPIRY_TIME = "token_expiry_time";

    public enum AuthProvider {
        GOOGLE, NORMAL
    }

    /**
     * Google token grant for GOOGLE, password grant otherwise; offline access so a refresh token
     * is issued.
     */
    public String getFullAuthToken(PreferenceStore store, AuthProvider provider, String googleToken, String email, String password) throws TokenResponseException {
        FullAuthOauthService service = getService();
        OauthTokenRequest request;
        if (provider == AuthProvider.GOOGLE) {
            GoogleTokenRequest googleRequest = new GoogleTokenRequest(service.getAppId(), null);
            googleRequest.setGoogleToken(googleToken);
            googleRequest.setAccessType(OauthAccessType.OFFLINE.toString());
            request = googleRequest;
        } else {
            ResourceOwnerTokenRequest passwordRequest = new ResourceOwnerTokenRequest(service.getAppId(), null);
            passwordRequest.setUsername(email);
            passwordRequest.setPassword(password);
            passwordRequest.setAccessType(OauthAccessType.OFFLINE.toString());
            request = passwordRequest;
        }
        return saveToken(store, service.requestAccessToken(request));
    }

    public String refreshAccessToken(PreferenceStore store) throws TokenResponseException {
        FullAuthOauthService service = getService();
        RefreshTokenRequest request = new RefreshTokenRequest(service.getAppId(), null);
        // This is null when no refresh token has been saved, for example before the first login,
        // and the request is still sent.
        request.setRefreshToken(store.getSharedPreferences().getString(REFRESH_TOKEN, null));
        return saveToken(store, service.requestAccessToken(request));
    }

    /**
     * The connect.authDomain property, when set, is taken as the auth server's host.
     */
    private FullAuthOauthService getService() {
        // LIVE mode selects the production builder and default domain; any other mode selects the
        // non-production ones.
        boolean isProd = ApiConfig.APP_MODE == ApiConfig.ServerMode.LIVE;
        String customDomain = System.getProperty("connect.authDomain");
        return FullAuthOauthService.builder(isProd)
                .authDomain(customDomain != null ? customDomain : Constants.getAuthDomain(isProd))
                .customDomain(customDomain != null)
                .build();
    }

    /**
     * A refresh answer without a refresh token keeps the stored one.
     */
    private String saveToken(PreferenceStore store, OauthAccessToken token) {
        Map<String, Object> preferences = new HashMap<>();
        preferences.put(ACCESS_TOKEN, token.getAccessToken());
        // The expiry is stored as the token answer gives it, with no conversion.
        preferences.put(TOKEN_EXPIRY_TIME, token.getExpires());
        if (token.getRefreshToken() != null) preferences.put(REFRESH_TOKEN, token.getRefreshToken());
        // All values go to the store in a single saveMultiplePreferences call.
        store.saveMultiplePreferences(preferences);
        return token.getAccessToken();
    }
}
