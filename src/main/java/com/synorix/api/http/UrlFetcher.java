/*
 * Sends an HttpRequest over HttpURLConnection and packs the outcome into an HttpResponse.
 * makeRequest applies method, timeout and headers, writes any body for non-GET calls, then reads
 * the success or error stream before recording status and headers. attachSDKInfo changes the
 * request's own headers first.
 */
package com.synorix.api.http;

import com.synorix.api.constants.SDKInfo;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class UrlFetcher {

    public static HttpResponse makeGetRequest(String url) throws IOException {
        return makeRequest(new HttpRequest(url, HttpMethod.GET));

    }

    public static HttpResponse makeRequest(HttpRequest request) throws IOException {
        // The connection is wrapped by Firebase Performance Monitoring so the call is traced.
        HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(request.getUrl().openConnection());
        con.setRequestMethod(request.getMethod().toString());
        // Timeout is in seconds; zero or negative falls back to 30, e.g. 5 becomes a 5000 ms
        // connect timeout.
        int timeOut = request.getConnectionTimeOut() > 0
                ? request.getConnectionTimeOut()
                : 30;
        con.setConnectTimeout(timeOut * 1000);
        // Must run before the headers are copied below so the combined User-Agent reaches the
        // connection.
        attachSDKInfo(request);
        // Redirects are not followed, so a 3xx status is returned to the caller as is.
        con.setInstanceFollowRedirects(false);
        if (request.getHeaders() != null) {
            for (String headerName : request.getHeaders().keySet()) {
                con.setRequestProperty(headerName, request.getHeaderValue(headerName));
            }
        }
        if (request.getMethod() != HttpMethod.GET) {
            con.setRequestProperty("Content-Type", request.getContentType());
            if (request.getPayload() != null) {
                con.setDoOutput(true);
                try (OutputStream wr = con.getOutputStream()) {
                    wr.write(request.getPayload());
                    wr.flush();
                }
            }
        }
        StringBuffer response = null;
        InputStream inputStream;
        // An error status makes getInputStream throw; the error stream is then read instead so the
        // error body is still returned.
        try {
            inputStream = con.getInputStream();
        } catch (IOException ex) {
            // to capture the response in case of error
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                inputStream = con.getErrorStream();
            } else {
                inputStream = null;
            }
        }

        if (inputStream != null) {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream))) {
                String inputLine;
                response = new StringBuffer();
                // readLine strips line breaks, so the body is the lines joined without separators.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
        }

        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setStatusCode(con.getResponseCode());
        httpResponse.setResponseContent(response != null ? response.toString() : null);
        httpResponse.setHeaders(con.getHeaderFields());
        con.disconnect();
        return httpResponse;
    }

    private static void attachSDKInfo(HttpRequest request) {
        if(request.getHeaders() == null) {
            request.setHeaders(new HashMap<>());
        }
        String userAgent = request.getHeaders().get("User-Agent");
        // A caller-supplied agent is trimmed and followed by a semicolon before the SDK agent,
        // e.g. " App/2 " becomes "App/2;" plus the SDK string; a blank or missing agent yields
        // only the SDK string.
        String finalUserAgent = userAgent == null || userAgent.trim().isEmpty()
                ? ""
                : userAgent.trim() + ";";
        finalUserAgent += SDKInfo.getUserAgent();
        request.getHeaders().put("User-Agent", finalUserAgent);
    }


}
