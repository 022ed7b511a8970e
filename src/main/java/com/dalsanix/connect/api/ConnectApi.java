/*
 * Builds and sends the app's REST requests. Each public method first calls checkAccessToken, which
 * refreshes or reloads the user's bearer token from the shared preferences and rebuilds
 * mHeaderMap. It then fills a fresh ApiResponse with the method, URL, optional JSON payload,
 * content type and headers, and hands it to HttpConnection.executeHttp along with the
 * PreferenceStore. mAccessToken and mHeaderMap are instance fields that every request overwrites,
 * so setHeader(mHeaderMap) only makes sense after checkAccessToken has run in the same call. Some
 * calls attach the header only when a token exists, some always attach it, one builds its own, and
 * a few send none.
 */
package com.dalsanix.connect.api;

import android.content.SharedPreferences;
import android.os.Build;

import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.http.HttpConnection;
import com.dalsanix.connect.http.HttpMethod;
import com.dalsanix.connect.util.ApiConfig;
import com.synorix.api.exception.TokenResponseException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectApi {
    private String TAG = "ConnectApi";

    /**
     * mPreference is the SharedPreferences behind mPreferenceHelper; checkAccessToken reads
     * token_expiry_time, is_logged_in and user_full_auth_access_token from it.
     */
    PreferenceStore mPreferenceHelper;
    SharedPreferences mPreference;
    /**
     * Null until the first checkAccessToken call, which replaces it with a new map holding a
     * single Authorization entry.
     */
    Map<String, String> mHeaderMap;
    /**
     * Holds either the refreshed token or the stored one ("" when nothing is stored); null before
     * the first token check.
     */
    String mAccessToken;

    public ConnectApi(PreferenceStore preference) {
        mPreferenceHelper = preference;
        mPreference = mPreferenceHelper.getSharedPreferences();
    }

    /**
     * createRoom
     *
     * @return ApiResponse
     * @throws IOException
     */
    public ApiResponse getTwilioAccessToken(String post_data, boolean useNewV1StagingUrl) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setPayload(post_data);
        // post_data goes out as the raw body, so it must already be JSON text to match this
        // content type.
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        // The header is attached only for a non-empty token, so a logged-out user with no stored
        // token sends this request without Authorization.
        if (mAccessToken!=null && !mAccessToken.equalsIgnoreCase(""))
            apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.CREATE_ROOM_URL);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Plain GET with no body and no header map; the flag only chooses between the staging token
     * URL and GENERATE_TOKEN_URL.
     */
    @Deprecated
    public ApiResponse getTwilioAccessToken(boolean useNewV1StagingUrl) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.GET);
        if (useNewV1StagingUrl) {
            apiResponse.setUrl(ApiConfig.STAGING_TOKEN_URL);
        } else {
            apiResponse.setUrl(ApiConfig.GENERATE_TOKEN_URL);
        }
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Sends {"room_id": roomName} as the body; the flag picks STAGING_TOKEN_URL, which the
     * deprecated GET also uses, or TOKEN_URL otherwise.
     */
    public ApiResponse getTwilioAccessTokenV2(String roomName, boolean useNewV1StagingUrl) throws IOException, JSONException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        JSONObject json = new JSONObject();
        json.put("room_id", roomName);
        apiResponse.setPayload(json.toString());
        if (mAccessToken!=null && !mAccessToken.equalsIgnoreCase(""))
            apiResponse.setHeader(mHeaderMap);
        if (useNewV1StagingUrl) {
            apiResponse.setUrl(ApiConfig.STAGING_TOKEN_URL);
        } else {
            apiResponse.setUrl(ApiConfig.TOKEN_URL);
        }
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    public ApiResponse connectToRTM(String caller_id, String socketId, String roomName, boolean callConnected) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setUrl(ApiConfig.RTM_SUBSCRIBE);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        // The body carries roomName, socketId, callConnected and a fixed source of "android"; a
        // JSONException is only printed, and the request still goes out with the keys added before
        // it.
        JSONObject params = new JSONObject();
        try {
            params.put("roomName", roomName);
            params.put("socketId", socketId);
            params.put("callConnected", callConnected);
            params.put("source", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiResponse.setPayload(params.toString());

        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    public ApiResponse callRoutApi(String roomName, String eventType, String calleeId) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setUrl(ApiConfig.CALL_ROUT_API);
        // Builds its own header from the token stored in preferences rather than from mHeaderMap
        // or mAccessToken; with nothing stored the value is "BEARER ".
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "BEARER " + mPreference.getString("user_full_auth_access_token", ""));
        apiResponse.setHeader(headers);
        JSONObject params = new JSONObject();
        try {
            params.put("roomName", roomName);
            params.put("eventType", eventType);
            params.put("calleeId", calleeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiResponse.setPayload(params.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Refreshes only when the stored expiry has passed and the user is logged in. A missing
     * token_expiry_time reads as 0, so a logged-in user with no stored expiry refreshes on every
     * call.
     */
    public void checkAccessToken() {
        long expiryTime = mPreference.getLong("token_expiry_time", 0);
        // Example: with the expiry stored as 1000, the time now 1500 and is_logged_in true, the
        // refresh branch runs; with is_logged_in false, the stored token is read even though it
        // has expired.
        if (System.currentTimeMillis() >= expiryTime && mPreference.getBoolean("is_logged_in", false)) {
            try {
                FullAuthHelper helper = new FullAuthHelper();
                mAccessToken = helper.refreshAccessToken(mPreferenceHelper);
            } catch (TokenResponseException e) {
                e.printStackTrace();
            }
        } else {
            mAccessToken = mPreference.getString("user_full_auth_access_token", "");
        }
        // A new map on every call, of the form "BEARER <token>"; every method that attaches
        // mHeaderMap depends on this having run first.
        mHeaderMap = new HashMap<>();
        mHeaderMap.put(HttpConnection.AUTHORIZATION, "BEARER " + mAccessToken);
    }

    public ApiResponse getClaimedRooms() throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.GET);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.CLAIMED_ROOMS_URL);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Unlike its neighbours, this GET attaches no header map, although checkAccessToken still runs
     * and may refresh the token.
     */
    public ApiResponse generateRandomRoomName() throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.GET);
        apiResponse.setUrl(ApiConfig.GENERATE_ROOM_NAME_URL);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * PUT to the same CLAIMED_ROOMS_URL that getClaimedRooms reads with GET, with the body
     * {"room_id": roomId}.
     */
    public ApiResponse updatePersonalRoomUrl(String roomId) throws IOException, JSONException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.PUT);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.CLAIMED_ROOMS_URL);
        JSONObject roomObject = new JSONObject();
        roomObject.put("room_id", roomId);
        apiResponse.setPayload(roomObject.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * The rating is sent as a JSON number; the header is attached only for a non-empty token, the
     * same rule the feedback calls use.
     */
    public ApiResponse callRating(String roomId, int rating) throws IOException, JSONException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        JSONObject json = new JSONObject();
        json.put("room_id", roomId);
        json.put("rating", rating);
        apiResponse.setPayload(json.toString());
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        if (mAccessToken!=null && !mAccessToken.equalsIgnoreCase(""))
            apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.CALL_RATING);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    public ApiResponse callFeedback(String roomId, String feedbackMessage) throws IOException, JSONException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        JSONObject json = new JSONObject();
        json.put("room_id", roomId);
        json.put("feedback_message", feedbackMessage);
        // user_agent reads like "Android API:33, <manufacturer>:<model>, " followed by fixed app
        // version text written into the string.
        json.put("user_agent", "Android API:" + Build.VERSION.SDK_INT
                + ", " + Build.MANUFACTURER + ":" +
                Build.MODEL + ", App Version Name and code:1.0.20221202 , 35");
        apiResponse.setPayload(json.toString());
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        if (mAccessToken!=null && !mAccessToken.equalsIgnoreCase(""))
            apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.CALL_FEEDBACK);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Sends the caller's object as-is via PUT to ME_API_URL, the URL meApi reads with GET; a null
     * json throws NullPointerException before any request is made.
     */
    public ApiResponse updateProfileInfo(JSONObject json) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.PUT);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setPayload(json.toString());
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        apiResponse.setUrl(ApiConfig.ME_API_URL);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    public ApiResponse meApi() throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.GET);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.ME_API_URL);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * POST with no body, so only the Authorization header identifies the user.
     */
    public ApiResponse loginApi() throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.LOGIN_API);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Attaches no header, only a JSON body; the token check still runs first.
     */
    public ApiResponse signUpApi(String firstName, String lastName, String email, String loginType, String token) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setUrl(ApiConfig.SIGN_UP_API);
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        JSONObject json = new JSONObject();
        try {
            json.put("firstName", firstName);
            // A null lastName becomes "", so the key is always present in the body.
            lastName = lastName != null ? lastName : "";
            lastName = lastName.isEmpty() ? "" : lastName;
            json.put("lastName", lastName);
            json.put("email", email);
            // The password is added only when loginType equals "email" exactly, so "Email" or null
            // sends no password key.
            if (loginType != null && loginType.equals("email")) {
                json.put("password", token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiResponse.setPayload(json.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * deviceType and tokenType are fixed to "android" and "firebase"; deviceUnRegApi sends DELETE
     * to the same URL with only deviceId in the body.
     */
    public ApiResponse deviceRegApi(String serial, String token) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.DEVICE_REG_API);
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", serial);
            json.put("deviceType", "android");
            json.put("token", token);
            json.put("tokenType", "firebase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiResponse.setPayload(json.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);

    }

    public ApiResponse deviceUnRegApi(String serial) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.DELETE);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        apiResponse.setUrl(ApiConfig.DEVICE_REG_API);
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiResponse.setPayload(json.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Both passwords go in the JSON body, under new_password and old_password.
     */
    public ApiResponse updatePasswordApi(String old_pwd, String new_password) throws IOException, JSONException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.PUT);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.UPDATE_PWD_API);
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("new_password", new_password);
        jsonObject.put("old_password", old_pwd);
        apiResponse.setPayload(jsonObject.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * Posts straight to Firebase Cloud Messaging with a server key header (from the setting that
     * ApiConfig.FIREBASE_SERVER_KEY reads) rather than the user token; the result of
     * checkAccessToken is not used here.
     */
    public ApiResponse sendCallNotification(String token, String roomName, String callerName, boolean accept, String senderUrl) throws IOException, JSONException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setUrl(ApiConfig.FIREBASE_SEND_API);
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "key=" + ApiConfig.FIREBASE_SERVER_KEY);
        apiResponse.setHeader(headerMap);
        // The body follows the FCM send shape: "to" names the target token, and "data" carries the
        // call fields, including this device's own instance ID token as sender_token.
        JSONObject body = new JSONObject();
        body.put("to", token);
        JSONObject bodyData = new JSONObject();
        bodyData.put("sender_token", FirebaseInstanceId.getInstance().getToken());
        bodyData.put("room_name", roomName);
        bodyData.put("call_accepted", accept);
        bodyData.put("caller_name", callerName);
        bodyData.put("caller_image", senderUrl);
        body.put("data", bodyData);
        apiResponse.setPayload(body.toString());
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * jsonData is sent verbatim, so the caller must pass valid JSON text; the header is attached
     * only for a non-empty token.
     */
    public ApiResponse sendFeedbackApi(String jsonData) throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setUrl(ApiConfig.DS_FEEDBACK_API);
        apiResponse.setRequestMethod(HttpMethod.POST);
        apiResponse.setPayload(jsonData);
        apiResponse.setContentType(HttpConnection.HTTP_CONTENT_TYPE_JSON);
        if (mAccessToken!=null && !mAccessToken.equalsIgnoreCase(""))
            apiResponse.setHeader(mHeaderMap);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }

    /**
     * The header is always attached here, even when the token is "", in which case it reads
     * "BEARER ".
     */
    public ApiResponse getCarbonFootPrint() throws IOException {
        checkAccessToken();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setRequestMethod(HttpMethod.GET);
        apiResponse.setHeader(mHeaderMap);
        apiResponse.setUrl(ApiConfig.CARBON_FOOTPRINT_URL);
        return HttpConnection.executeHttp(mPreferenceHelper, apiResponse);
    }
}
