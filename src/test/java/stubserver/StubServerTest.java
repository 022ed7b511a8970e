package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsanix.connect.socket.TlsSocketFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synorix.api.service.ServiceAccountCredentials;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    private static final String BASE = "https://localhost:18443/";

    @BeforeClass
    public static void start() {
        StubServer.ensureStarted();
    }

    @Test
    public void grantsAndBearerTokensIdentifyTheUser() throws Exception {
        assertEquals(200, call("POST", "api/client/v1/signup/mobile", "{\"firstName\":\"Cy\",\"lastName\":\"Ray\",\"email\":\"cy@example.com\",\"password\":\"pw1\"}", null).code);
        assertEquals(409, call("POST", "api/client/v1/signup/mobile", "{\"firstName\":\"Cy\",\"email\":\"cy@example.com\"}", null).code);
        assertEquals("invalid_grant", form("grant_type=password&username=cy%40example.com&password=bad").body.get("error").getAsString());
        assertEquals("user not found", form("grant_type=password&username=no%40example.com&password=pw1").body.get("error_description").getAsString());
        // a known Google token of an account that has not signed up, then one that has
        assertEquals("user not found", form("grant_type=google_token&google_token=google-token-bob").body.get("error_description").getAsString());
        call("POST", "api/client/v1/signup/mobile", "{\"firstName\":\"Bob\",\"email\":\"bob@example.com\"}", null);
        assertEquals(200, form("grant_type=google_token&google_token=google-token-bob").code);
        assertEquals("invalid_grant", form("grant_type=google_token&google_token=unknown").body.get("error").getAsString());

        JsonObject token = form("grant_type=password&username=cy%40example.com&password=pw1").body;
        String refreshed = form("grant_type=refresh_token&refresh_token=" + token.get("refresh_token").getAsString()).body.get("access_token").getAsString();
        Reply me = call("GET", "api/client/v1/user", null, refreshed);
        assertEquals("cy@example.com", me.body.getAsJsonObject("data").get("email").getAsString());
        assertEquals("", me.body.getAsJsonObject("data").get("directLink").getAsString());
        assertEquals(me.body.getAsJsonObject("data").get("id").getAsString(),
                call("GET", "o/oauth2/v1/tokeninfo?access_token=" + refreshed, null, null).body.get("user_id").getAsString());
        assertEquals(401, call("GET", "api/client/v1/user", null, "at-forged").code);
        assertEquals(401, call("GET", "api/client/v1/user", null, null).code);
        assertEquals(400, call("GET", "o/oauth2/v1/tokeninfo?access_token=at-forged", null, null).code);

        // JWT bearer: an assertion signed by the service account's key, not by another key
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        KeyPair service = rsa.generateKeyPair();
        StubServer.addServiceAccount("svc-1", service.getPublic());
        String grant = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8") + "&jwt=";
        JsonObject server = form(grant + new ServiceAccountCredentials("svc-1", service.getPrivate()).jwtString(List.of("rooms"))).body;
        assertEquals("server", server.get("type").getAsString());
        assertEquals("rooms", server.getAsJsonArray("scopes").get(0).getAsString());
        assertEquals("invalid_grant", form(grant + new ServiceAccountCredentials("svc-1", rsa.generateKeyPair().getPrivate())
                .jwtString(List.of("rooms"))).body.get("error").getAsString());
    }

    @Test
    public void roomsPasswordAndRoomTokenRules() throws Exception {
        String dee = signUpAndLogIn("dee");
        String eve = signUpAndLogIn("eve");
        assertEquals("dee", call("POST", "api/v2/mobile/login", null, dee).body.get("direct_link").getAsString());
        assertEquals("dee", call("GET", "api/client/v1/claim/room", null, dee).body.getAsJsonArray("room_names").get(0).getAsString());
        assertEquals(403, call("PUT", "api/v2/user/rooms", "{\"room_id\":\"Dee\"}", eve).code);
        assertEquals("eve-room", call("PUT", "api/v2/user/rooms", "{\"room_id\":\"eve-room\"}", eve).body.get("room_id").getAsString());

        assertEquals(403, call("PUT", "api/v2/user/password", "{\"old_password\":\"wrong\",\"new_password\":\"n\"}", dee).code);
        assertEquals(200, call("PUT", "api/v2/user/password", "{\"old_password\":\"pw\",\"new_password\":\"n\"}", dee).code);
        assertEquals(200, form("grant_type=password&username=dee%40example.com&password=n").code);

        JsonObject data = call("POST", "api/client/v1/room/mobile", "{\"roomName\":\"dee\"}", dee).body.getAsJsonObject("data");
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(data.get("accessToken").getAsString().split("\\.")[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(call("GET", "api/client/v1/user", null, dee).body.getAsJsonObject("data").get("id").getAsString(),
                claims.getAsJsonObject("grants").get("identity").getAsString());
        assertTrue(data.getAsJsonObject("roomConfig").has("encodingParameters"));
        Reply guest = call("POST", "api/client/v1/room/mobile", "{\"roomName\":\"\"}", null);
        assertEquals(400, guest.code);
        assertTrue(guest.body.has("message"));
    }

    @Test
    public void socketRelaysFramesToTheNamedChannelWithTheSenderId() throws Exception {
        String fay = signUpAndLogIn("fay");
        Peer host = new Peer(), guest = new Peer(), elsewhere = new Peer();
        assertEquals(200, host.subscribe("relay-room", fay, null));
        assertEquals(200, guest.subscribe("relay-room", null, "guest-1"));
        assertEquals(200, elsewhere.subscribe("other-room", null, "guest-2"));
        String fayId = call("GET", "api/client/v1/user", null, fay).body.getAsJsonObject("data").get("id").getAsString();

        host.send("{\"type\":\"message\",\"data\":{},\"channel\":\"connect/relay-room\"}");
        JsonObject frame = guest.next();
        assertEquals("message", frame.get("type").getAsString());
        assertEquals(fayId, frame.getAsJsonObject("userInfo").get("userId").getAsString());

        // one participant's channel; a guest's identity becomes the one it announces
        guest.send("{\"type\":\"updateParticipantInfo\",\"data\":{\"participant\":{\"identity\":\"guest-id-9\"}},\"channel\":\"connect/relay-room\"}");
        assertEquals("guest-id-9", host.next().getAsJsonObject("userInfo").get("userId").getAsString());
        host.send("{\"type\":\"muteParticipant\",\"data\":{},\"channel\":\"connect/relay-room/guest-id-9\"}");
        assertEquals("muteParticipant", guest.next().get("type").getAsString());
        host.send("{\"type\":\"rejected\",\"data\":{},\"channel\":\"connect-status/relay-room\"}");
        assertEquals("rejected", guest.next().get("type").getAsString());
        assertNull(elsewhere.frames.poll(300, TimeUnit.MILLISECONDS));
        assertNull(host.frames.poll(100, TimeUnit.MILLISECONDS));
    }

    private static class Peer extends WebSocketClient {
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();

        Peer() throws Exception {
            super(new URI("wss://localhost:18444/connection"));
            setSocketFactory(new TlsSocketFactory());
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        int subscribe(String room, String bearer, String guestId) throws Exception {
            String socketId = next().getAsJsonObject("data").get("socketId").getAsString();
            return call("POST", "api/client/v1/rtm/subscribe", "{\"roomName\":\"" + room + "\",\"socketId\":\"" + socketId
                    + "\",\"source\":\"android\"" + (guestId == null ? "" : ",\"guestId\":\"" + guestId + "\"") + "}", bearer).code;
        }

        JsonObject next() throws InterruptedException {
            return frames.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            frames.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String signUpAndLogIn(String name) throws Exception {
        call("POST", "api/client/v1/signup/mobile", "{\"firstName\":\"" + name + "\",\"email\":\"" + name + "@example.com\",\"password\":\"pw\"}", null);
        return form("grant_type=password&username=" + name + "%40example.com&password=pw").body.get("access_token").getAsString();
    }

    private static Reply form(String body) throws Exception {
        return call("POST", "o/oauth2/v1/token", body, null);
    }

    private static class Reply {
        int code;
        JsonObject body;
    }

    private static Reply call(String method, String path, String body, String bearer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestMethod(method);
        if (bearer != null) conn.setRequestProperty("Authorization", "BEARER " + bearer);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.code = conn.getResponseCode();
        try (InputStream in = reply.code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            reply.body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return reply;
    }
}
