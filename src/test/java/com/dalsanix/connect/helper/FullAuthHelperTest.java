/*
 * Runs FullAuthHelper against a local HTTPS token endpoint started with FullAuthOauthServiceTest's
 * helpers. The connect.authDomain system property points the helper there for each test. The
 * handler records every form-encoded grant in arrival order and answers by grant type. The test
 * can then check both what the helper sent and what it wrote to the PreferenceStore's shared
 * preferences, across four grants: a refused password grant, an accepted one, a Google grant, then
 * a refresh.
 */
package com.dalsanix.connect.helper;

import static com.synorix.api.service.FullAuthOauthServiceTest.form;
import static com.synorix.api.service.FullAuthOauthServiceTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpsServer;
import com.synorix.api.exception.TokenResponseException;
import com.synorix.api.service.FullAuthOauthServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FullAuthHelperTest {

    private HttpsServer server;
    /**
     * Form parameters of each request, in arrival order. The test reads them by index, so index 0
     * is the refused grant.
     */
    private final List<Map<String, String>> grants = new ArrayList<>();
    /**
     * Expiry in epoch milliseconds, one hour ahead. It is put into every token reply and expected
     * back under token_expiry_time.
     */
    private final long expires = System.currentTimeMillis() + 3_600_000;
    /**
     * The value of connect.authDomain before the test, which stop puts back.
     */
    private final String stubDomain = System.getProperty("connect.authDomain");

    @Before
    public void start() throws Exception {
        server = FullAuthOauthServiceTest.startAuthServer(exchange -> {
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            grants.add(params);
            String grant = params.get("grant_type");
            // Only password grants whose password is not secret are refused, with an invalid_grant
            // error body and status 400.
            if ("password".equals(grant) && !"secret".equals(params.get("password"))) {
                reply(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"wrong password\"}");
            } else if ("refresh_token".equals(grant)) {
                // Refresh replies leave out refresh_token, while every other accepted grant gets
                // access-1 with refresh-1.
                reply(exchange, 200, "{\"access_token\":\"access-2\",\"token_type\":\"bearer\",\"expires\":" + expires + "}");
            } else {
                reply(exchange, 200, "{\"access_token\":\"access-1\",\"refresh_token\":\"refresh-1\",\"expires\":" + expires + "}");
            }
        });
        // startAuthServer binds port 0, so the real port is read back from the server's address.
        System.setProperty("connect.authDomain", "localhost:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        System.setProperty("connect.authDomain", stubDomain);
        server.stop(0);
    }

    @Test
    public void grantsStoreTokensAndRefusalThrows() throws Exception {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = store.getSharedPreferences();
        FullAuthHelper helper = new FullAuthHelper();

        // The refusal surfaces as a TokenResponseException holding the parsed error, and no access
        // token is stored for it.
        TokenResponseException refused = assertThrows(TokenResponseException.class, () ->
                helper.getFullAuthToken(store, FullAuthHelper.AuthProvider.NORMAL, null, "a@x.com", "wrong"));
        assertEquals("invalid_grant", refused.getErrorResponse().getError());
        assertEquals("", prefs.getString("user_full_auth_access_token", ""));

        assertEquals("access-1", helper.getFullAuthToken(store, FullAuthHelper.AuthProvider.NORMAL, null, "a@x.com", "secret"));
        // Index 1 is the accepted password grant. It must carry the e-mail as username, offline
        // access and the client id.
        assertEquals("a@x.com", grants.get(1).get("username"));
        assertEquals("offline", grants.get(1).get("access_type"));
        assertEquals("YOUR_PROD_APP_ID", grants.get(1).get("client_id"));
        assertEquals("refresh-1", prefs.getString("user_full_auth_refresh_token", null));
        // The expires value from the reply is stored unchanged, in milliseconds.
        assertEquals(expires, prefs.getLong("token_expiry_time", 0));

        // The Google provider sends the given Google token as a google_token grant, while username
        // and password are passed empty.
        assertEquals("access-1", helper.getFullAuthToken(store, FullAuthHelper.AuthProvider.GOOGLE, "g-token", "", ""));
        assertEquals("google_token", grants.get(2).get("grant_type"));
        assertEquals("g-token", grants.get(2).get("google_token"));

        // the refresh answer carries no refresh token: the stored one stays
        assertEquals("access-2", helper.refreshAccessToken(store));
        // The refresh grant sends the refresh token stored from the password grant.
        assertEquals("refresh-1", grants.get(3).get("refresh_token"));
        assertEquals("access-2", prefs.getString("user_full_auth_access_token", null));
        assertEquals("refresh-1", prefs.getString("user_full_auth_refresh_token", null));
    }
}
