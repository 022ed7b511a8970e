/*
 * HTTP verbs a request can carry; each name becomes the request method.
 */
package com.synorix.api.http;

public enum HttpMethod { GET, POST, PUT, DELETE, HEAD; }
