package com.dalsanix.connect.http;

import java.util.Map;

/**
 * One HTTP exchange: the request HttpConnection sends (url, method, payload, content type,
 * headers) and, in the object it returns, the status code and the body of a 200 reply.
 */
public class ApiResponse {

    private String url;
    private String requestMethod;
    private String payload;
    private String contentType;
    private Map<String, String> header;
    /**
     * Stays 0 until a response has been set.
     */
    private int responseCode;
    private String response;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The method name as HttpURLConnection takes it, e.g. "POST".
     */
    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(HttpMethod requestMethod) {
        // Stores the enum name, so a null method throws NullPointerException.
        this.requestMethod = requestMethod.name();
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The map itself, not a copy: HttpConnection puts the refreshed Authorization header in it when
     * it retries a 401.
     */
    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * May stay null when a request sends no extra headers.
     */
    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Left null for any status other than 200.
     */
    public void setResponse(String response) {
        this.response = response;
    }
}
