package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.socket.TlsSocketFactory;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Base of the job tests: the app in Robolectric against the stub server on localhost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set again before each test, since Robolectric gives every test a new Application.
     */
    protected Application app;
    protected PreferenceStore store;

    @Before
    public void startApp() {
        // Starts the stub server on the first call only. Later tests reuse it and the users it
        // already holds.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(app);
    }

    /** Runs the main looper, letting background work go on, until the condition holds (at most 15 s). */
    protected void waitUntil(BooleanSupplier condition) {
        // Wall-clock time. A condition that already holds returns at once, without running the
        // looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is due on the main thread. The sleep gives background threads time to post
            // more.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected Intent nextActivity() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is handed
        // out only once.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the intent names, as Android would, through create/start/resume. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component. Implicit intents have none and fail here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible, as the system would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new e-mail user, signed up at the stub server and logged in the way the app's own sign-up does. */
    protected String logIn(String firstName) throws Exception {
        String email = firstName.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ConnectApi api = new ConnectApi(store);
        // The other tests use "secret-pass" as this user's current password.
        api.signUpApi(firstName, "Tester", email, "email", "secret-pass");
        new FullAuthHelper().getFullAuthToken(store, FullAuthHelper.AuthProvider.NORMAL, null, email, "secret-pass");
        // Saves the server's profile the same way the app does after its own sign-in.
        store.saveMeUserDetails(new JSONObject(api.meApi().getResponse()).getJSONObject("data"));
        store.saveSinglePreference("is_logged_in", true);
        return email;
    }

    /** Clicks the Google button and answers the account picker with the chosen account (null: cancelled). */
    protected void pickGoogleAccount(Activity activity, int button, Intent chosen) {
        // Returns once the picker has opened, after the click.
        activity.findViewById(button).performClick();
        // the picker is started once sign-out completes
        waitUntil(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
        // The picker also sits in the application's queue of started screens. It is taken out
        // here, so the next nextActivity() returns the screen after it.
        Intent picker = nextActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.getAction());
        // Delivers the result to the activity as if the picker had finished. Passing null as the
        // chosen account is a cancel.
        shadowOf(activity).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
    }

    /**
     * ApiClient keeps its Retrofit clients in static fields, built around the first caller's
     * PreferenceStore. A phone has one Application for the process; each test here has a new one,
     * so the clients are dropped to be built again around this test's preferences.
     */
    @Before
    public void dropApiClients() throws ReflectiveOperationException {
        // These names must match ApiClient's static fields. If a field is renamed, every test
        // fails in this step.
        for (String name : new String[]{"retrofit", "retrofitInstanceWithAuth"}) {
            java.lang.reflect.Field field = ApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Another device joining the room through the video stand-in, with a mic and a camera track. */
    protected Room connectDevice(String roomName, String token) {
        // The listener answers every callback with null, so this device only joins and sends its
        // tracks.
        return Video.connect(app, new ConnectOptions.Builder(token).roomName(roomName).enableAutomaticSubscription(true)
                .audioTracks(List.of(LocalAudioTrack.create(app, true, "mic")))
                .videoTracks(List.of(LocalVideoTrack.create(app, true, new CameraCapturer(app, CameraCapturer.CameraSource.FRONT_CAMERA), "camera")))
                .build(), (Room.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Room.Listener.class}, (p, m, a) -> null));
    }

    /** A socket to the stub server's relay through the app's TlsSocketFactory, handing on each frame it hears. */
    protected WebSocketClient openSocket(Consumer<String> frames) throws Exception {
        // connect.socketUrl must be set; new URI throws on null.
        WebSocketClient socket = new WebSocketClient(new URI(System.getProperty("connect.socketUrl"))) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) { frames.accept(message); }
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        socket.setSocketFactory(new TlsSocketFactory());
        // connectBlocking returns false on a failure or after 15 s, which fails the test.
        assertTrue(socket.connectBlocking(15, TimeUnit.SECONDS));
        return socket;
    }
}
