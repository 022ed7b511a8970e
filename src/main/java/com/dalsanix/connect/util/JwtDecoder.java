/*
 * Splits a JWT at its dots, logs the decoded header and payload, and returns the payload as UTF-8
 * text; the signature segment is never read or verified.
 */
package com.dalsanix.connect.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class JwtDecoder {

    public static String decodeTokenAndReturnBody(String jwtToken) throws UnsupportedEncodingException {

        // A token with no dot leaves split[1] out of range, so the method throws
        // ArrayIndexOutOfBoundsException.
        String[] split = jwtToken.split("\\.");
        AppLogger.debug("JWT_DECODED", "Header: " + getJson(split[0]));
        //split[2] will return the JWT Signature
        AppLogger.debug("JWT_DECODED", "Body: " + getJson(split[1]));

        return getJson(split[1]);
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
