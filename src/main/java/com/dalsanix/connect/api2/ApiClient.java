/*
 * Builds and caches two Retrofit clients against the Connect base URL, one plain and one that adds
 * a bearer token to each request. Both use 15-second connect and read timeouts, basic request
 * logging and Gson conversion. The token interceptor calls getAccessToken on every request. That
 * method reads the expiry and login state from the preference store and refreshes the token
 * through FullAuthHelper once it has expired.
 */
package com.dalsanix.connect.api2;

import android.content.SharedPreferences;

import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.util.ApiConfig;
import com.synorix.api.exception.TokenResponseException;

import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

public class ApiClient {



    /**
     * Built on the first call with isFullAuth false and shared by every later plain call.
     */
    private static Retrofit retrofit;
    /**
     * Built on the first call with isFullAuth true. Its interceptor keeps the preference store
     * from that first call, so stores passed on later calls are not used by it.
     */
    private static Retrofit retrofitInstanceWithAuth;

    public static String getAccessToken(PreferenceStore preferenceStore) {
        SharedPreferences sharedPreferences = preferenceStore.getSharedPreferences();
        // A missing expiry reads as 0, so the token counts as expired and a logged-in user gets a
        // refresh.
        long tokenExpiryTime = sharedPreferences.getLong("token_expiry_time", 0);
        long currentTime = System.currentTimeMillis();
        String accessToken = "";

        // The refresh runs only for a logged-in user, and an expired token of a user who is not
        // logged in is still read from storage. If the refresh throws, the empty string is
        // returned and the header carries "BEARER " alone.
        if (currentTime >= tokenExpiryTime && sharedPreferences.getBoolean("is_logged_in", false)) {
            try {
                accessToken = new FullAuthHelper().refreshAccessToken(preferenceStore);
            } catch (TokenResponseException e) {
                e.printStackTrace();
            }
        } else {
            accessToken = sharedPreferences.getString("user_full_auth_access_token", "");
        }

        return accessToken;
    }

    public static Retrofit getRetrofitInstance(PreferenceStore preferenceStore, boolean isFullAuth){
        if(isFullAuth){
            if (retrofitInstanceWithAuth == null) {
                OkHttpClient.Builder client = new OkHttpClient.Builder();
                client.connectTimeout(15, TimeUnit.SECONDS);
                client.readTimeout(15, TimeUnit.SECONDS);
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                client.addInterceptor(interceptor);
                 if (isFullAuth) {
                    client.addInterceptor(getTokenInterceptor(preferenceStore));
                }
                OkHttpClient httpClient = client.build();

                Retrofit.Builder builder =
                        new Retrofit.Builder()
                                .baseUrl(ApiConfig.CONNECT_BASE_URL)
                                .client(httpClient)
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
                retrofitInstanceWithAuth = builder.build();
            }
            return retrofitInstanceWithAuth;
        }
        if (retrofit == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            client.connectTimeout(15, TimeUnit.SECONDS);
            client.readTimeout(15, TimeUnit.SECONDS);
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            client.addInterceptor(interceptor);
            OkHttpClient httpClient = client.build();

            Retrofit.Builder builder =
                    new Retrofit.Builder()
                            .baseUrl(ApiConfig.CONNECT_BASE_URL)
                            .client(httpClient)
                            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            retrofit = builder.build();
        }
        return retrofit;
    }

    public static Interceptor getTokenInterceptor(PreferenceStore preferenceStore) {
        // Runs for every request made through the auth client, so a token refresh happens on that
        // request's thread before it is sent.
        return chain -> {
            Request.Builder newRequest = chain.request().newBuilder();
            newRequest.addHeader("Authorization", "BEARER " + getAccessToken(preferenceStore));
            return chain.proceed(newRequest.build());
        };
    }








}
