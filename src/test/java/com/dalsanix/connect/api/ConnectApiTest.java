/*
 * Tests the account API and the HTTP layer against the configured backend, using the AppTest
 * base's preference store. The test signs up a fresh address, gets a full auth token and reads the
 * account back. It then plants a refused token to check refresh-and-retry, and sends a header-less
 * request through HttpConnection.
 */
package com.dalsanix.connect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalsanix.connect.AppTest;
import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.http.HttpConnection;
import com.dalsanix.connect.http.HttpMethod;
import com.dalsanix.connect.util.ApiConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.util.UUID;

public class ConnectApiTest extends AppTest {

    @Test
    public void signUpTokenMeAndRetryOfARefusedBearer() throws Exception {
        ConnectApi api = new ConnectApi(store);
        // A random part makes each run sign up an address that has not been used before.
        String email = "gil-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        assertEquals(200, api.signUpApi("Gil", "Moss", email, "email", "pw-1").getResponseCode());
        // This saves the tokens in the store that the API calls below use.
        new FullAuthHelper().getFullAuthToken(store, FullAuthHelper.AuthProvider.NORMAL, null, email, "pw-1");
        JSONObject me = new JSONObject(api.meApi().getResponse()).getJSONObject("data");
        assertEquals(email, me.getString("email"));
        assertEquals("Moss", me.getString("lastName"));

        // a token the backend refuses (401) is refreshed and the call made once more
        store.saveSinglePreference("is_logged_in", true);
        store.saveSinglePreference("user_full_auth_access_token", "at-stale");
        ApiResponse login = api.loginApi();
        assertEquals(200, login.getResponseCode());
        assertNotEquals("at-stale", store.getSharedPreferences().getString("user_full_auth_access_token", ""));
        // The login's direct_link must be the first of the account's claimed rooms.
        assertEquals(new JSONObject(login.getResponse()).getString("direct_link"),
                new JSONObject(api.getClaimedRooms().getResponse()).getJSONArray("room_names").getString(0));

        // so is a request that carries no header map
        ApiResponse noHeader = new ApiResponse();
        noHeader.setRequestMethod(HttpMethod.GET);
        noHeader.setUrl(ApiConfig.ME_API_URL);
        assertEquals(200, HttpConnection.executeHttp(store, noHeader).getResponseCode());
    }
}
