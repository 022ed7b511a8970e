package com.dalsanix.connect.http;

import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.util.ApiConfig;
import com.dalsanix.connect.util.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpConnection {

    public static String AUTHORIZATION="Authorization";
    public static String HTTP_CONTENTTYPE_WWW_ENCODED = "application/x-www-form-urlencoded; charset=UTF-8";
    public static String HTTP_CONTENT_TYPE_JSON = "application/json";
    private static final ThreadLocal<Boolean> mIsUnAuthRetry = ThreadLocal.withInitial(() -> false);
    private static final String TAG = "HttpConnection";

    /**
     * Sends the request and returns a new ApiResponse with the
     * status code, plus the body only on a 200 reply. A 401 from a Connect base URL is retried
     * once with a refreshed token.
     */
    public static ApiResponse executeHttp(PreferenceStore preferenceStore, ApiResponse request) throws IOException {
        URL url;
        ApiResponse apiResponse = new ApiResponse();
        AppLogger.debug(TAG, "executeHttp: URL: " + request.getUrl());
        AppLogger.debug(TAG, "executeHttp: Request Method:" + request.getRequestMethod());
        AppLogger.debug(TAG, "executeHttp: Content Type:" + request.getContentType());
        // only sizes of the payload and the response are logged, they may carry passwords and
        // personal data; only header names are logged, the values may carry the access token
        AppLogger.debug(TAG, "executeHttp: PAYLOAD length: " + (request.getPayload() != null ? request.getPayload().length() : 0));
        AppLogger.debug(TAG, "executeHttp: Headers:" + (request.getHeader() != null ? request.getHeader().keySet() : null));

        HttpURLConnection conn = null;

        try {
            url = new URL(request.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(request.getRequestMethod());

            if (request.getContentType() != null) {
                conn.setRequestProperty("Content-Type", request.getContentType());
            }

            if (request.getHeader() != null && request.getHeader().size() > 0)
                for (Iterator itr = request.getHeader().entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry pair = (Map.Entry) itr.next();
                    conn.setRequestProperty((String) pair.getKey(), (String) pair.getValue());
                }

            // The body is written only for non-GET methods that have a payload, encoded as UTF-8.
            if(!request.getRequestMethod().equalsIgnoreCase("GET") && request.getPayload() != null){
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(request.getPayload().getBytes("UTF-8"));
                os.close();
            }

            apiResponse.setResponseCode(conn.getResponseCode());

            AppLogger.debug(TAG, "executeHttp: URL:" + request.getUrl() + " ResponseCode: " + conn.getResponseCode());
            AppLogger.debug(TAG, "executeHttp: Response Message: " + conn.getResponseMessage());
            AppLogger.debug(TAG, "executeHttp: Resp Content Type: " + conn.getContentType());

            // A 200 body is read, and an error body (e.g. a 400's message) when there is one; lines
            // are joined without their line breaks.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getErrorStream() != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                apiResponse.setResponse(sb.toString());
                AppLogger.debug(TAG, "executeHttp: Response length: " + apiResponse.getResponse().length());
            }

            // The flag allows a single retry per failed call; each thread has its own, so
            // concurrent requests do not affect each other's retry.
            if (apiResponse.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !mIsUnAuthRetry.get() && url.toString().contains(ApiConfig.CONNECT_BASE_URL)) { // retry with a refreshed token only for Connect base URL requests
                mIsUnAuthRetry.set(true);
                // The retry carries the same headers, with this Authorization header in place of
                // any earlier one; a request sent without headers gets a map for it.
                if (request.getHeader() == null) request.setHeader(new HashMap<>());
                request.getHeader().put("Authorization", "BEARER " + new FullAuthHelper().refreshAccessToken(preferenceStore));
                apiResponse = executeHttp(preferenceStore, request);
            } else {
                // Any outcome other than a retried 401 resets the flag for the next call.
                mIsUnAuthRetry.set(false);
            }
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return apiResponse;
    }


}
