// Stand-in for the servers the app talks to (its backend, the auth server, the real-time socket,
// the feedback desk and the push send API): one in-memory program on localhost, HTTPS on 18443 and
// WSS on 18444, with the certificate stubs/localhost.p12.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Backend, auth server, socket relay, feedback desk and push send in one process. Users, rooms and
 * tokens live in memory; Google tokens are known from a table given at start.
 */
public class StubServer {

    /** stub.httpsPort / stub.wssPort move the server, e.g. for parallel runs on one machine. */
    public static final int HTTPS_PORT = Integer.getInteger("stub.httpsPort", 18443);
    public static final int WSS_PORT = Integer.getInteger("stub.wssPort", 18444);
    private static final long TOKEN_SECONDS = 3600;
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] ROOM_TOKEN_KEY = RANDOM.generateSeed(32);

    /**
     * What tests may read or add (requests received, service-account keys) sits in java.* maps
     * held in the system properties, so that every class loader of the JVM (Robolectric makes its
     * own) sees the one running server's state.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> SHARED = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("stubserver.shared", k -> new ConcurrentHashMap<String, Object>());

    @SuppressWarnings("unchecked")
    private static final Map<String, String[]> GOOGLE_ACCOUNTS = (Map<String, String[]>) SHARED.computeIfAbsent("googleAccounts", k -> new ConcurrentHashMap<String, String[]>());
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, Token> TOKENS = new HashMap<>();
    private static final Map<String, User> REFRESH_TOKENS = new HashMap<>();
    private static final Map<String, User> ROOMS = new HashMap<>();
    private static Relay relay;

    private static class User {
        String id, accountId, email, firstName, lastName, password;
        String phoneNumber = "", imageUrl = "", directLink = "";
        int calls;
        final Map<String, String> devices = new HashMap<>();

        Map<String, Object> profile() {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", id);
            data.put("accountId", accountId);
            data.put("email", email);
            data.put("firstName", firstName);
            data.put("lastName", lastName);
            data.put("phoneNumber", phoneNumber);
            data.put("imageUrl", imageUrl);
            data.put("directLink", directLink);
            return data;
        }
    }

    /** An access token: a user's, or a service account's (user null) from a JWT bearer grant. */
    private static class Token {
        User user;
        String subject, scope, clientId;
        long expires;
    }

    private static class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Starts the server once per JVM: later calls, from any class loader, find it running.
     * Google accounts come from the system property stub.googleAccounts ("token=email,Given,Family"
     * entries joined by ';').
     */
    public static void ensureStarted() {
        if (SHARED.putIfAbsent("started", Boolean.TRUE) != null) return;
        try {
            start(System.getProperty("stub.googleAccounts", "").split(";"));
        } catch (BindException e) {
            // already served by a standalone run
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments are Google accounts, "token=email,Given,Family" each. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args : System.getProperty("stub.googleAccounts", "").split(";"));
        System.out.println("Stub server on https://localhost:" + HTTPS_PORT + "/ and wss://localhost:" + WSS_PORT + "/connection");
    }

    public static synchronized void start(String... googleAccounts) throws Exception {
        for (String entry : googleAccounts) {
            if (entry.contains("="))
                GOOGLE_ACCOUNTS.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1).split(",", 3));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore", "stubs/localhost.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", StubServer::handle);
        https.start();

        relay = new Relay();
        relay.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        relay.start();
        relay.started.await();
    }

    /** The bodies (JSON text) received so far on a recording path, e.g. "/createTask". */
    @SuppressWarnings("unchecked")
    public static List<String> received(String path) {
        Map<String, List<String>> received = (Map<String, List<String>>) SHARED.computeIfAbsent("received", k -> new ConcurrentHashMap<>());
        return received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    /** Makes a Google account known, as the start table does: its OAuth token, e-mail and names. */
    public static void addGoogleAccount(String token, String email, String givenName, String familyName) {
        GOOGLE_ACCOUNTS.put(token, new String[]{email, givenName, familyName});
    }

    /** Trusts RS256 JWT bearer assertions that this client id signs with the key's private half. */
    @SuppressWarnings("unchecked")
    public static void addServiceAccount(String clientId, PublicKey key) {
        ((Map<String, PublicKey>) SHARED.computeIfAbsent("serviceAccounts", k -> new ConcurrentHashMap<>())).put(clientId, key);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (StubServer.class) {
                reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, message(String.valueOf(e)));
        }
        byte[] out = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Reply route(String request, String query, String body, String authorization) {
        switch (request) {
            case "POST /o/oauth2/v1/token":
                return token(form(body));
            case "GET /o/oauth2/v1/tokeninfo":
                String accessToken = form(query).get("access_token");
                Token info = TOKENS.get(accessToken);
                return info == null || info.expires < System.currentTimeMillis()
                        ? oauthError("invalid_token", "invalid or expired token") : new Reply(200, tokenJson(accessToken, info, null));
            case "POST /createTask":
                received("/createTask").add(body);
                return new Reply(201, Map.of("status", "success", "taskId", randomId()));
            // Any body is recorded and answered with one successful result: no server key is
            // checked and the target tokens are not read, whereas FCM's legacy send answers 401
            // without a valid key and reports a result, and success and failure counts, for each
            // target token.
            case "POST /fcm/send":
                received("/fcm/send").add(body);
                return ok(Map.of("multicast_id", RANDOM.nextInt(Integer.MAX_VALUE), "success", 1, "failure", 0,
                        "results", List.of(Map.of("message_id", randomId()))));
        }

        JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        // No token is a guest; a token that is unknown or expired is refused
        String bearer = authorization == null ? "" : authorization.replaceFirst("(?i)^bearer", "").trim();
        Token token = TOKENS.get(bearer);
        if (!bearer.isEmpty() && (token == null || token.user == null || token.expires < System.currentTimeMillis()))
            return new Reply(401, message("invalid or expired token"));
        User user = bearer.isEmpty() ? null : token.user;

        switch (request) {
            case "POST /api/client/v1/signup/mobile":
                return signUp(json);
            case "POST /api/client/v1/room/mobile":
            case "POST /api/client/v1/room/token/mobile":
            case "GET /api/client/v1/room/token/mobile":
                return roomToken(string(json, "roomName", string(json, "room_id", "")), user);
            case "POST /api/client/v1/rtm/subscribe":
            case "POST /subscribeChatChannel":
                return subscribe(json, user);
            case "GET /getRoomName":
                return ok(Map.of("roomName", freeRoomName("room")));
            case "POST /api/v2/event/webhook":
            case "POST /api/v2/user/rating":
            case "POST /api/v2/user/feedback":
            case "POST /api/client/v1/feedback/mobile":
            case "POST /api/v2/user/firebase":
                received(request.substring(request.indexOf(' ') + 1)).add(body);
                return ok(Map.of("success", true));
        }
        if (user == null) return new Reply(401, message("sign-in required"));

        switch (request) {
            case "GET /api/client/v1/user":
                return ok(Map.of("status", "success", "data", user.profile()));
            case "PUT /api/client/v1/user":
                user.firstName = string(json, "firstName", user.firstName);
                user.lastName = string(json, "lastName", user.lastName);
                user.phoneNumber = string(json, "phoneNumber", user.phoneNumber);
                return ok(Map.of("status", "success", "data", user.profile()));
            case "POST /api/v2/mobile/login":
                // The first login gives the user a personal room, named after the e-mail
                if (user.directLink.isEmpty())
                    claim(user, freeRoomName(user.email.substring(0, user.email.indexOf('@')).replaceAll("[^A-Za-z0-9]", "")));
                return ok(Map.of("direct_link", user.directLink));
            case "GET /api/client/v1/claim/room":
                return ok(Map.of("room_names", user.directLink.isEmpty() ? List.of() : List.of(user.directLink)));
            case "PUT /api/client/v1/claim/room":
            case "PUT /api/v2/user/rooms":
                return claim(user, string(json, "room_id", ""));
            case "PUT /api/v2/user/password":
                if (user.password == null || !user.password.equals(string(json, "old_password", null)))
                    return new Reply(403, message("old password does not match"));
                user.password = string(json, "new_password", user.password);
                return ok(Map.of("status", "success"));
            case "POST /user/call/route":
                received("/user/call/route").add(body);
                return ok(Map.of("success", true));
            case "POST /api/v2/device":
            case "POST /api/v2/device/register":
                user.devices.put(string(json, "deviceId", ""), string(json, "token", ""));
                return ok(Map.of("success", true));
            case "DELETE /api/v2/device":
            case "POST /api/v2/device/unregister":
                user.devices.remove(string(json, "deviceId", ""));
                return ok(Map.of("success", true));
            case "GET /api/v2/stats":
                return ok(Map.of("data", Map.of("totalCalls", user.calls)));
        }
        return new Reply(404, message("no such path " + request));
    }

    private static Reply token(Map<String, String> params) {
        String grant = params.getOrDefault("grant_type", "");
        User user;
        switch (grant) {
            case "password":
                user = USERS.get(params.getOrDefault("username", "").toLowerCase());
                if (user == null) return oauthError("invalid_grant", "user not found");
                if (user.password == null || !user.password.equals(params.get("password")))
                    return oauthError("invalid_grant", "invalid password");
                return issue(user, params, newRefreshToken(user));
            case "google_token":
                String[] account = GOOGLE_ACCOUNTS.get(params.get("google_token"));
                if (account == null) return oauthError("invalid_grant", "invalid google token");
                user = USERS.get(account[0].toLowerCase());
                if (user == null) return oauthError("invalid_grant", "user not found");
                return issue(user, params, newRefreshToken(user));
            case "refresh_token":
                user = REFRESH_TOKENS.get(params.get("refresh_token"));
                if (user == null) return oauthError("invalid_grant", "invalid refresh token");
                return issue(user, params, params.get("refresh_token"));
            case "urn:ietf:params:oauth:grant-type:jwt-bearer":
                return jwtBearer(params);
            default:
                return oauthError("unsupported_grant_type", "unsupported grant type " + grant);
        }
    }

    /** An RS256 assertion (iss = client id, scope, exp) signed by a service account added at run time. */
    @SuppressWarnings("unchecked")
    private static Reply jwtBearer(Map<String, String> params) {
        String[] parts = params.getOrDefault("jwt", "").split("\\.");
        if (parts.length != 3) return oauthError("invalid_grant", "malformed jwt");
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        String clientId = string(claims, "iss", "");
        PublicKey key = ((Map<String, PublicKey>) SHARED.getOrDefault("serviceAccounts", Map.of())).get(clientId);
        if (key == null) return oauthError("invalid_client", "unknown service account " + clientId);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2])))
                return oauthError("invalid_grant", "invalid jwt signature");
        } catch (Exception e) {
            return oauthError("invalid_grant", "invalid jwt signature");
        }
        if (!claims.has("exp") || claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis())
            return oauthError("invalid_grant", "jwt expired");
        Token token = new Token();
        token.subject = clientId;
        token.clientId = clientId;
        token.scope = string(claims, "scope", params.getOrDefault("scope", ""));
        token.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String accessToken = "at-" + randomId();
        TOKENS.put(accessToken, token);
        return new Reply(200, tokenJson(accessToken, token, null));
    }

    private static Reply issue(User user, Map<String, String> params, String refreshToken) {
        Token token = new Token();
        token.user = user;
        token.subject = user.id;
        token.clientId = params.get("client_id");
        token.scope = params.getOrDefault("scope", "");
        token.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String accessToken = "at-" + randomId();
        TOKENS.put(accessToken, token);
        return new Reply(200, tokenJson(accessToken, token, refreshToken));
    }

    private static String newRefreshToken(User user) {
        String refreshToken = "rt-" + randomId();
        REFRESH_TOKENS.put(refreshToken, user);
        return refreshToken;
    }

    /** OauthAccessToken's JSON names; expires is in ms since 1970, expires_in in seconds. */
    private static Map<String, Object> tokenJson(String accessToken, Token token, String refreshToken) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("access_token", accessToken);
        if (refreshToken != null) json.put("refresh_token", refreshToken);
        json.put("token_type", "Bearer");
        json.put("type", token.user == null ? "server" : "user");
        json.put("expires", token.expires);
        json.put("expires_in", (token.expires - System.currentTimeMillis()) / 1000);
        json.put("issued_to", token.clientId);
        json.put("user_id", token.subject);
        json.put("scopes", token.scope.isEmpty() ? List.of() : Arrays.asList(token.scope.split(" ")));
        if (token.user != null) json.put("acct_id", token.user.accountId);
        return json;
    }

    /** OauthTokenErrorResponse's JSON names. */
    private static Reply oauthError(String error, String description) {
        return new Reply(400, Map.of("error", error, "error_description", description));
    }

    private static Reply signUp(JsonObject json) {
        String email = string(json, "email", "").toLowerCase();
        if (!email.contains("@")) return new Reply(400, message("a valid e-mail is required"));
        if (USERS.containsKey(email)) return new Reply(409, message("an account with this e-mail already exists"));
        User user = new User();
        user.id = "user-" + (USERS.size() + 1);
        user.accountId = "account-" + (USERS.size() + 1);
        user.email = email;
        user.firstName = string(json, "firstName", "");
        user.lastName = string(json, "lastName", "");
        // No password for an account made with Google
        user.password = string(json, "password", null);
        USERS.put(email, user);
        return ok(Map.of("status", "success", "data", user.profile()));
    }

    private static Reply claim(User user, String room) {
        User owner = ROOMS.get(room.toLowerCase());
        if (owner != null && owner != user) return new Reply(403, message("The Url is already claimed"));
        ROOMS.remove(user.directLink.toLowerCase());
        ROOMS.put(room.toLowerCase(), user);
        user.directLink = room;
        return ok(Map.of("room_id", room));
    }

    private static String freeRoomName(String base) {
        String name = base.isEmpty() ? "room" : base;
        for (int n = 2; ROOMS.containsKey(name.toLowerCase()); n++) name = base + n;
        return name;
    }

    /** A video access token: a JWT (HS256) whose payload names the identity and the room. */
    private static Reply roomToken(String room, User user) {
        if (room.isBlank()) return new Reply(400, message("A room name is required"));
        String identity = user != null ? user.id : "guest-" + randomId().substring(0, 8);
        if (user != null) user.calls++;
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("jti", randomId());
        claims.put("iss", "stubserver");
        claims.put("sub", "stubserver");
        claims.put("iat", now);
        claims.put("exp", now + 4 * 3600);
        // The token only has the shape of a Twilio access token, which is enough for the stub
        // Room, as it reads grants.identity alone; Twilio requires iss to be an API key SID, sub
        // an account SID, and a signature made with that API key's secret.
        claims.put("grants", Map.of("identity", identity, "video", Map.of("room", room)));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ROOM_TOKEN_KEY, "HmacSHA256"));
            signed += "." + base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> roomConfig = Map.of("encodingParameters", Map.of("audio", 64, "video", 500),
                "dominantSpeakerEnabled", true, "insightsEnabled", false,
                "automaticSubscriptionEnabled", true, "networkQualityEnabled", true);
        return ok(Map.of("data", Map.of("accessToken", signed, "roomName", room, "recording", false, "roomConfig", roomConfig)));
    }

    /** Binds a socket (by the id it was greeted with) to the room's channels, as the user or guest. */
    private static Reply subscribe(JsonObject json, User user) {
        String room = string(json, "roomName", "");
        String identity = user != null ? user.id : string(json, "guestId", "");
        WebSocket socket = relay.sockets.get(string(json, "socketId", ""));
        if (socket == null || room.isEmpty() || identity.isEmpty())
            return new Reply(400, Map.of("success", "false", "message", "unknown socket, room or user"));
        List<String> channels = relay.bind(socket, room, identity);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("channelId", channels.get(0));
        data.put("roomStatusChannelId", channels.get(1));
        data.put("successfullySubscribed", channels);
        data.put("failedToSubscribe", List.of());
        return ok(Map.of("success", "true", "data", data));
    }

    /**
     * The real-time socket. Greets each socket with server-connect and its socketId; once bound,
     * relays each frame to the other sockets of the channel it names (the room "connect/<room>",
     * the room status "connect-status/<room>" or one participant "connect/<room>/<identity>"),
     * adding userInfo.userId, the sender's identity.
     */
    private static class Relay extends WebSocketServer {
        final Map<String, WebSocket> sockets = new HashMap<>();
        final Map<String, Set<WebSocket>> channels = new HashMap<>();
        final CountDownLatch started = new CountDownLatch(1);

        static class Member {
            String room, identity;
        }

        Relay() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), WSS_PORT));
            setReuseAddr(true);
        }

        /** A socket has one identity in one room at a time: rebinding leaves the old channels. */
        List<String> bind(WebSocket socket, String room, String identity) {
            channels.values().forEach(members -> members.remove(socket));
            List<String> names = List.of("connect/" + room, "connect-status/" + room, "connect/" + room + "/" + identity);
            names.forEach(name -> channels.computeIfAbsent(name, k -> new HashSet<>()).add(socket));
            Member member = socket.getAttachment();
            member.room = room;
            member.identity = identity;
            return names;
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String socketId = randomId().substring(0, 20);
            synchronized (StubServer.class) {
                sockets.put(socketId, socket);
                socket.setAttachment(new Member());
            }
            socket.send(GSON.toJson(Map.of("data", Map.of("socketId", socketId), "type", "server-connect", "channel", "")));
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            synchronized (StubServer.class) {
                JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
                Member member = socket.getAttachment();
                // A guest subscribes under its guest id; its call identity is the one it announces
                JsonElement identity = frame.has("data") && frame.getAsJsonObject("data").has("participant")
                        ? frame.getAsJsonObject("data").getAsJsonObject("participant").get("identity") : null;
                if (member.room != null && identity != null && !identity.isJsonNull())
                    bind(socket, member.room, identity.getAsString());
                JsonObject userInfo = new JsonObject();
                userInfo.addProperty("userId", member.identity);
                frame.add("userInfo", userInfo);
                if (string(frame, "type", "").equals("updateParticipant")) { // the server tells the room the new details
                    JsonObject details = frame.getAsJsonObject("data").getAsJsonObject("updateDetails"), participant = new JsonObject();
                    for (String key : new String[]{"identity", "name", "imageUrl"}) participant.add(key, details.get(key));
                    participant.add("isScreenSharing", details.get("screenShared"));
                    JsonObject data = new JsonObject();
                    data.add("participant", participant);
                    frame.add("data", data);
                    frame.addProperty("type", "server-newsubscriber");
                }
                for (WebSocket to : channels.getOrDefault(string(frame, "channel", ""), Set.of())) {
                    if (to != socket && to.isOpen()) to.send(frame.toString()); // a closing socket is left out
                }
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            synchronized (StubServer.class) {
                sockets.values().remove(socket);
                channels.values().forEach(members -> members.remove(socket));
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            started.countDown();
            e.printStackTrace();
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Map<String, Object> message(String message) {
        return Map.of("message", message);
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
