/*
 * Names the four HTTP request methods callers can choose from.
 */
package com.dalsanix.connect.http;

public enum HttpMethod {
    POST,
    GET,
    PUT,
    DELETE,
}
