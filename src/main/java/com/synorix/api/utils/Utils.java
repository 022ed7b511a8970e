package com.synorix.api.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.synorix.api.model.JacksonObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;

public class Utils {

    private static final JacksonObjectMapper MAPPER = new JacksonObjectMapper();

    public static boolean isBlank(String value) {
        // Whitespace-only text counts as blank, e.g. "  " gives true.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Null collection gives null, so a null scope set leaves the scope unset.
     */
    public static String join(Collection<?> values, String separator) {
        // An empty collection still gives "", not null.
        if (values == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // The separator goes only between items, e.g. ["a", "b"] with " " gives "a b".
            if (sb.length() > 0) sb.append(separator);
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5Hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Negative bytes print unsigned, e.g. -1 gives "ff", so every byte adds exactly two
            // digits.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-encoded form body under the Jackson property names; the mapper and the object's inclusion
     * rules apply, so nulls and NON_DEFAULT defaults are left out.
     */
    public static String toFormParams(Object object) {
        Map<String, Object> params = MAPPER.convertValue(object, new TypeReference<Map<String, Object>>() { });
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Keys and values are encoded one by one, so '&' and '=' inside them cannot split the
            // body. For example, "a b&c" gives "a+b%26c".
            sb.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue().toString(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
