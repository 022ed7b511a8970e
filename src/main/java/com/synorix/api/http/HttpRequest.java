/*
 * Mutable description of one outgoing HTTP call: target URL, method, body bytes, content type,
 * headers and a connect timeout in seconds, with Lombok generating accessors, equality and
 * toString.
 */
package com.synorix.api.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class HttpRequest {

    private URL url;

    private byte[] payload;

    private HttpMethod method;

    private String contentType;

    private Map<String, String> headers;

    private int connectionTimeOut;

    /**
     * Parses the URL immediately, so a malformed string fails here rather than when the request is
     * sent.
     */
    public HttpRequest(String url, HttpMethod method) throws MalformedURLException {
        setUrl(url);
        this.method = method;
    }

    public String getHeaderValue(String key) {
        return headers == null
                ? null
                : headers.get(key);
    }

    public void setAuthorization(String value) {
        addHeader("Authorization", value);
    }

    /**
     * Creates the header map lazily; a repeated key replaces the earlier value.
     */
    public void addHeader(String key, String value) {
        if(headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    public void setUrl(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public void setUrl(URL url) {
        this.url = url;
    }
}
