/*
 * Builds a fresh signed assertion from the stored client id and private key on each call; nothing
 * is cached, so every call reads the clock again. Serialization errors surface as
 * JsonProcessingException, and a key or algorithm the JVM rejects becomes an
 * IllegalStateException.
 */
package com.synorix.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.synorix.api.model.JacksonObjectMapper;
import com.synorix.api.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service account: its client id and the RSA private key whose public half the auth server
 * holds for that client.
 */
public class ServiceAccountCredentials {

    private static final JacksonObjectMapper MAPPER = new JacksonObjectMapper();
    private static final long ASSERTION_LIFETIME_SECONDS = 3600;

    private final String clientId;
    private final PrivateKey privateKey;

    public ServiceAccountCredentials(String clientId, PrivateKey privateKey) {
        this.clientId = clientId;
        this.privateKey = privateKey;
    }

    /**
     * RS256-signed JWT bearer assertion: header {"alg":"RS256","typ":"JWT"}, claims iss and sub
     * (the client id), scope (space-separated), iat and exp (seconds, exp = iat + 3600).
     */
    public String jwtString(Collection<String> scopes) throws JsonProcessingException {
        // Milliseconds are truncated to whole seconds, for example 5 123 ms gives 5.
        long now = System.currentTimeMillis() / 1000L;
        // LinkedHashMap keeps insertion order, so the encoded JSON lists the fields in the order
        // they are put.
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", clientId);
        claims.put("sub", clientId);
        // An empty collection gives an empty string.
        claims.put("scope", Utils.join(scopes, " "));
        claims.put("iat", now);
        claims.put("exp", now + ASSERTION_LIFETIME_SECONDS);

        // Uses the URL-safe alphabet with padding dropped, as JWT segments require; the same
        // encoder is used for the signature.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signingInput = encoder.encodeToString(MAPPER.writeValueAsBytes(header)) + "."
                + encoder.encodeToString(MAPPER.writeValueAsBytes(claims));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            // The signed bytes are exactly the header and claims segments joined by a dot, which
            // base64url output keeps within ASCII.
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + encoder.encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            // Covers NoSuchAlgorithmException, InvalidKeyException and SignatureException alike.
            throw new IllegalStateException(e);
        }
    }
}
