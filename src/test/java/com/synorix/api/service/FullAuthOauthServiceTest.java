/*
 * Tests the synorix OAuth client: how each token request type is form-encoded, and how
 * AccessTokenCacheHelper caches token info and server tokens against a local HTTPS server. Its
 * static helpers startAuthServer, form and reply also serve FullAuthHelperTest. The server uses
 * the JVM's trust store as its key store, so the client's default TLS checks accept it. The cache
 * test's handler logs each request, so the final list shows which calls reached the network and
 * which came from the cache.
 */
package com.synorix.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.synorix.api.enums.OauthTokenTypeHint;
import com.synorix.api.helper.AccessTokenCacheHelper;
import com.synorix.api.helper.TokenCacher;
import com.synorix.api.model.oauth.OauthAccessToken;
import com.synorix.api.model.oauth.request.GoogleTokenRequest;
import com.synorix.api.model.oauth.request.JwtBearerTokenRequest;
import com.synorix.api.model.oauth.request.ResourceOwnerTokenRequest;
import com.synorix.api.model.oauth.request.RevokeTokenRequest;

import org.junit.After;
import org.junit.Test;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FullAuthOauthServiceTest {

    private HttpsServer server;
    /**
     * One entry per request the handler sees (method, path and query), plus one line per JWT grant
     * with its decoded claims.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Backing map of the test's TokenCacher. The ttls map beside it keeps the seconds each key was
     * cached for.
     */
    private final Map<String, Object> cache = new HashMap<>();
    private final Map<String, Integer> ttls = new HashMap<>();

    /** HTTPS on localhost with the key of the trust store the test JVM is given (stubs/localhost.p12). */
    public static HttpsServer startAuthServer(HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so defaults apply. The server only needs
        // its own key to present.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port, and callers read it back from getAddress().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path goes to the one handler, which dispatches on the path itself.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        // Each pair is split at its first = only, so a value may contain =. Both parts are
        // URL-decoded as UTF-8, which turns + into a space. A repeated key keeps its last value.
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void reply(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length given is the byte count, not the character count, which matters for non-ASCII
        // JSON.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response.
        exchange.close();
    }

    @After
    public void stop() {
        // Only the cache test starts a server, so it may be null here.
        if (server != null) server.stop(0);
    }

    @Test
    public void tokenRequestsAreFormEncodedUnderTheirWireNames() {
        // A null client secret leaves client_secret out of the form entirely, as the expected
        // string shows.
        ResourceOwnerTokenRequest password = new ResourceOwnerTokenRequest("app id", null);
        password.setUsername("a+b@x.com");
        password.setPassword("p&w=1 %");
        password.setScope(new LinkedHashSet<>(Arrays.asList("read", "write")));
        // Spaces become +, while + @ & = and % are percent-escaped. The scope set is ordered, so
        // it is written as read and write joined by a space.
        assertEquals("client_id=app+id&grant_type=password&username=a%2Bb%40x.com&password=p%26w%3D1+%25&scope=read+write",
                password.toFormParams());

        GoogleTokenRequest google = new GoogleTokenRequest("cid", "secret");
        google.setGoogleToken("g.tok");
        google.setSsoToken(true);
        // Read back through form, so these checks hold whatever order the fields are written in.
        assertEquals("google_token", form(google.toFormParams()).get("grant_type"));
        assertEquals("g.tok", form(google.toFormParams()).get("google_token"));
        assertEquals("secret", form(google.toFormParams()).get("client_secret"));
        assertEquals("true", form(google.toFormParams()).get("sso_token"));

        JwtBearerTokenRequest jwt = new JwtBearerTokenRequest();
        jwt.setJwt("h.c.s");
        // The JWT grant carries no client id, and its grant type is the full URN, percent-escaped.
        assertEquals("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&jwt=h.c.s", jwt.toFormParams());

        // The hint enum is written as its lowercase wire name.
        assertEquals("token=t&token_type_hint=refresh_token",
                new RevokeTokenRequest("t", OauthTokenTypeHint.REFRESH_TOKEN).toFormParams());
    }

    @Test
    public void cacheHelperCachesTokenInfoAndServerTokens() throws Exception {
        // A fresh RSA pair: the private key signs the service account's JWT, and the handler
        // checks that signature with the public key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        long now = System.currentTimeMillis();
        server = startAuthServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            // Token-info lookups are GETs with the token in the query. long expires in two hours
            // and short in 20 seconds; anything else is refused with 400.
            if (path.equals("/o/oauth2/v1/tokeninfo")) {
                if (query.equals("access_token=long")) reply(exchange, 200, "{\"access_token\":\"long\",\"expires\":" + (now + 7_200_000) + "}");
                else if (query.equals("access_token=short")) reply(exchange, 200, "{\"access_token\":\"short\",\"expires\":" + (now + 20_000) + "}");
                else reply(exchange, 400, "{\"error\":\"invalid_token\"}");
                return;
            }
            // Any other path is the token endpoint. Its body must hold a jwt whose SHA256withRSA
            // signature over header.claims verifies with the test's public key.
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] jwt = params.get("jwt").split("\\.");
            try {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(keys.getPublic());
                verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
                assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jwt[2])));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
            // Claims are logged only up to the iat field, so the time-dependent parts stay out of
            // the expected list.
            requests.add(params.get("grant_type") + " " + claims.replaceAll(",\"iat\".*", ""));
            // Expires ten minutes after now, which sets the cache lifetime checked below.
            reply(exchange, 200, "{\"access_token\":\"server\",\"token_type\":\"Bearer\",\"expires\":" + (now + 600_000) + "}");
        });
        // Records each key's time to live next to its value, so the test can read the lifetimes
        // the helper chose.
        TokenCacher cacher = new TokenCacher() {
            public void put(String key, Object value, int ttlSeconds) { cache.put(key, value); ttls.put(key, ttlSeconds); }
            public Object get(String key) { return cache.get(key); }
            public void remove(String key) { cache.remove(key); }
        };
        // The service is built against the local server's host and port.
        AccessTokenCacheHelper helper = new AccessTokenCacheHelper(FullAuthOauthService.builder(false)
                .authDomain("localhost:" + server.getAddress().getPort()).customDomain(true).build(), cacher);

        // long-lived token: fetched once, cached for at most one hour
        OauthAccessToken info = helper.getAccessTokenInfo("long");
        // The second lookup returns the same cached object, and the log below shows one GET for
        // long.
        assertSame(info, helper.getAccessTokenInfo("long"));
        // 7200 s remain on the token, so the one-hour cap of 3600 s is what gets stored.
        assertEquals(Integer.valueOf(3600), ttls.get(AccessTokenCacheHelper.generateAccessTokenCacheKey("long")));
        // expiring within the 30 s window: the cached entry is a miss, fetched again
        helper.getAccessTokenInfo("short");
        helper.getAccessTokenInfo("short");
        // refused token: no info, nothing cached
        assertNull(helper.getAccessTokenInfo("bad"));
        // A blank token returns null without any request: the log below has no lookup for it.
        assertNull(helper.getAccessTokenInfo(" "));

        ServiceAccountCredentials credentials = new ServiceAccountCredentials("svc-client", keys.getPrivate());
        // The scopes are given as b then a, and the JWT's scope claim keeps that order, as the log
        // shows.
        OauthAccessToken token = helper.getServerAccessToken(credentials, Arrays.asList("b", "a"));
        assertEquals("server", token.getAccessToken());
        // Asking again with the scopes reordered hits the same cache entry, so the key ignores
        // scope order and only one POST is made.
        assertSame(token, helper.getServerAccessToken(credentials, Arrays.asList("a", "b")));
        int ttl = ttls.get(AccessTokenCacheHelper.generateServerTokenCacheKey(Arrays.asList("a", "b")));
        // The token expired at now plus 600 s, and a little time passes before caching, so the
        // stored TTL falls just at or under 600.
        assertTrue(ttl > 590 && ttl <= 600);

        // The full log in order: one long lookup, two short ones, one bad one, none for the blank
        // token, then a single token POST followed by its claims, where iss and sub are both the
        // client id.
        assertEquals(Arrays.asList(
                "GET /o/oauth2/v1/tokeninfo?access_token=long",
                "GET /o/oauth2/v1/tokeninfo?access_token=short",
                "GET /o/oauth2/v1/tokeninfo?access_token=short",
                "GET /o/oauth2/v1/tokeninfo?access_token=bad",
                "POST /o/oauth2/v1/token",
                "urn:ietf:params:oauth:grant-type:jwt-bearer {\"iss\":\"svc-client\",\"sub\":\"svc-client\",\"scope\":\"b a\""),
                requests);
    }
}
