package com.dalsanix.connect.api2;

import android.content.SharedPreferences;

import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.util.ApiConfig;
import com.synorix.api.exception.TokenResponseException;

import i.a0;
import i.i0.a_2;
import i.u;
import i.x;

import java.util.concurrent.TimeUnit;

import l.m;

/**
 * Holds two cached clients, one that adds a bearer token to every request and one that does not.
 */
public class ApiClient {



    private static m retrofit;
    private static m retrofitInstanceWithAuth;

    /**
     * Returns the stored token while it is still valid, and refreshes it once expired for a
     * logged-in user. If the refresh fails the result is an empty string, which is then sent as
     * the token.
     */
    public static String getAccessToken(PreferenceStore paramPreferenceStore) {
        SharedPreferences sharedPreferences = paramPreferenceStore.getSharedPreferences();
        long tokenExpiryTime = sharedPreferences.getLong("token_expiry_time", 0);
        long currentTime = System.currentTimeMillis();
        String accessToken = "";

        // A missing expiry reads as 0, so a logged-in user with no stored expiry always refreshes.
        if (currentTime >= tokenExpiryTime && sharedPreferences.getBoolean("is_logged_in", false)) {
            try {
                accessToken = new FullAuthHelper().refreshAccessToken(paramPreferenceStore);
            } catch (TokenResponseException e) {
                e.printStackTrace();
            }
        } else {
            accessToken = sharedPreferences.getString("user_full_auth_access_token", "");
        }

        return accessToken;
    }

    /**
     * Each instance is built once on first use and then reused. The preferenceStore passed on that
     * first call stays inside the token interceptor, and unsynchronized first calls from two
     * threads may each build one.
     */
    public static m getRetrofitInstance(PreferenceStore preferenceStore, boolean isFullAuth){
        if(isFullAuth){
            if (retrofitInstanceWithAuth == null) {
                x.b_2 client = new x.b_2();
                // Both timeouts are set to 15 seconds.
                client.a(15, TimeUnit.SECONDS);
                client.b(15, TimeUnit.SECONDS);
                a_2 interceptor = new a_2();
                interceptor.a(a_2.a_3.BODY);
                client.a(interceptor);
                 // Always true inside this branch.
                 if (isFullAuth) {
                    client.a(getTokenInterceptor(preferenceStore));
                }
                x httpClient = client.a();

                m.b_2 builder =
                        new m.b_2()
                                .a(ApiConfig.CONNECT_BASE_URL)
                                .a(httpClient)
                                .a(l.p.a.a_2.a());
                retrofitInstanceWithAuth = builder.a();
            }
            return retrofitInstanceWithAuth;
        }
        if (retrofit == null) {
            x.b_2 client = new x.b_2();
            client.a(15, TimeUnit.SECONDS);
            client.b(15, TimeUnit.SECONDS);
            a_2 interceptor = new a_2();
            interceptor.a(a_2.a_3.BODY);
            client.a(interceptor);
            x httpClient = client.a();

            m.b_2 builder =
                    new m.b_2()
                            .a(ApiConfig.CONNECT_BASE_URL)
                            .a(httpClient)
                            .a(l.p.a.a_2.a());
            retrofit = builder.a();
        }
        return retrofit;
    }

    /**
     * Runs on every request and may block on a token refresh before the request is sent.
     */
    public static u getTokenInterceptor(PreferenceStore preferenceStore) {
        return chain -> {
            a0.a_2 newRequest = chain.u().f();
            newRequest.a("Authorization", "BEARER " + getAccessToken(preferenceStore));
            return chain.a(newRequest.a());
        };
    }








}
