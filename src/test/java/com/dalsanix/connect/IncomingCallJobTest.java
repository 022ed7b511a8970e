/*
 * Robolectric tests of receiving a call, from push to call screen. A second socket plays the
 * caller: it is subscribed to the room through the API and keeps every frame it hears. A push
 * intent starts the messaging service, which starts AnswerCallService; `ring` drives that service
 * with the started intent, waits for its notification and a new "ringing" frame, then opens the
 * notification's full-screen call screen. Tests then answer, decline, advance the paused
 * main-looper clock through timeouts, write to the realtime database or send status frames from
 * the caller socket. Outcomes are judged by counting frame types the caller heard.
 */
package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.service.AnswerCallService;
import com.dalsanix.connect.service.AwLinkFirebaseMessagingService;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.ui.activities.IncomingCallActivity;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.google.firebase.database.FirebaseDatabase;

import androidx.test.platform.app.InstrumentationRegistry;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** J27 incoming call: push message → AwLinkFirebaseMessagingService → AnswerCallService → IncomingCallActivity. */
public class IncomingCallJobTest extends AppTest {
    /**
     * Set by `callerWaitsIn` and read by `push` and the status frames, so a caller must be waiting
     * before any push.
     */
    private String room;
    private WebSocketClient caller;
    /**
     * The socket adds frames from its own thread while the test thread streams over them, so the
     * list must allow concurrent reads and writes.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * The service of the most recent `ring`; each ring replaces it.
     */
    private AnswerCallService service;
    /**
     * Kept in start order, so `remove(0)` destroys the oldest service still alive.
     */
    private final List<ServiceController<AnswerCallService>> services = new ArrayList<>();

    /** Android destroys a service that stopped itself; Robolectric leaves that to the test. */
    @After
    public void destroyServices() {
        services.forEach(ServiceController::destroy);
    }

    /** The caller's side: its own socket subscribed to the room, keeping the frames it hears. */
    private void callerWaitsIn(String roomName) throws Exception {
        logIn("Bob");
        room = roomName;
        // Gives the device a fixed Android ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
        // The phone's default ringtone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo());
        caller = openSocket(frames::add);
        waitUntil(() -> !frames.isEmpty());
        // The first frame the socket receives carries its socket id, which the API call below uses
        // to subscribe this socket to the room.
        String socketId = new JSONObject(frames.get(0)).getJSONObject("data").getString("socketId");
        new ConnectApi(store).connectToRTM(null, socketId, room, true);
    }

    private long heard(String type) {
        // Counts frames whose JSON text contains the type exactly as `"type":"<type>"`, with no
        // space after the colon.
        return frames.stream().filter(frame -> frame.contains("\"type\":\"" + type + "\"")).count();
    }

    /** A call push for the room arrives, as Firebase hands it to the app's messaging service. */
    private void push(String uniqueId) {
        // The extras are the call's data message fields; `startCommand` hands the intent to the
        // messaging service as a delivered message.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, AwLinkFirebaseMessagingService.class)
                .putExtra("room_name", room).putExtra("room_unique_id", uniqueId).putExtra("caller_name", "Ann")
                .putExtra("type", "video").putExtra("call_type", "peerToPeer").putExtra("caller_id", "ann-1")
                .putExtra("time_stamp", "1700000000");
        Robolectric.buildService(AwLinkFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** Push → AnswerCallService rings with its notification once the socket is up → the call screen it opens. */
    private IncomingCallActivity ring(String uniqueId) throws Exception {
        // On a phone the service is up within milliseconds, long before the socket's handshake and
        // subscription; created ahead here so that a slow first run in the JVM keeps that order
        ServiceController<AnswerCallService> answer = Robolectric.buildService(AnswerCallService.class).create();
        services.add(answer);
        // The count before the push, so the wait below needs a new "ringing" rather than one left
        // over from an earlier call.
        long rung = heard("ringing");
        push(uniqueId);
        Intent started;
        long end = System.currentTimeMillis() + 15000;
        // The messaging service starts AnswerCallService from another thread, so the test polls
        // for up to 15 seconds and fails if it never starts.
        while ((started = shadowOf(app).getNextStartedService()) == null) {
            assertTrue("no service started", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(AnswerCallService.class.getName(), started.getComponent().getClassName());
        // The controller created before the push receives the real intent, keeping the order in
        // which the service exists before the socket is ready.
        service = answer.withIntent(started).startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).getLastForegroundNotification() != null && heard("ringing") > rung);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ann", shadowOf(notification).getContentTitle().toString());
        assertEquals("Incoming call", shadowOf(notification).getContentText().toString());
        assertEquals("Decline", notification.actions[0].title.toString());
        assertEquals("Answer", notification.actions[1].title.toString());
        // Opens the intent held by the full-screen PendingIntent, as the system shows an
        // incoming-call screen.
        return launch(shadowOf(notification.fullScreenIntent).getSavedIntent());
    }

    private void click(IncomingCallActivity screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Finds views whose text contains the label, ignoring case, and clicks the first one.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test
    public void incomingCallAnswered() throws Exception {
        callerWaitsIn("incoming-room");
        IncomingCallActivity screen = ring("call-1");
        click(screen, "Accept");
        Intent call = nextActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("incoming-room", call.getBundleExtra("call_data").getString("room_name"));
        assertTrue(screen.isFinishing());
        // Accepting sends exactly one "answered" frame, and the service then stops itself.
        waitUntil(() -> heard("answered") == 1 && shadowOf(service).isStoppedBySelf());
        // the call screen tells the backend the call was answered
        List<String> events = StubServer.received("/api/v2/event/webhook");
        int before = events.size();
        launch(call);
        waitUntil(() -> events.size() == before + 1);
        JSONObject answered = new JSONObject(events.get(before));
        assertEquals("call_answered", answered.getString("event_type"));
        assertEquals("incoming-room", answered.getString("room_id"));
    }

    @Test
    public void deniedFromScreenOrNotification() throws Exception {
        callerWaitsIn("deny-room");
        IncomingCallActivity screen = ring("call-2");
        click(screen, "Decline");
        assertTrue(screen.isFinishing());
        waitUntil(() -> heard("rejected") == 1 && shadowOf(service).isStoppedBySelf());
        // Declining also disconnects the app's socket from the room's channel.
        assertFalse(ConnectWebSocketClient.getInstance(app, room).isChannelConnected());
        services.remove(0).destroy(); // Android destroys a service that stopped itself

        ring("call-3");
        // Only the notification's own action (it carries the service's token) declines
        app.sendBroadcast(new Intent("decline_video_call").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // A plain broadcast with the decline action leaves the service ringing.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The first notification action is Decline, and its PendingIntent is what stops the
        // service.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        waitUntil(() -> heard("rejected") == 2 && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unansweredTimeouts() throws Exception {
        callerWaitsIn("timeout-room");
        IncomingCallActivity screen = ring("call-4");
        // 44 seconds in, the screen is still up; one more second finishes it, so the screen times
        // out at 45 seconds.
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        waitUntil(() -> heard("unanswered") == 1);
        // At 45 seconds the service is still running; only after five more seconds, at 50, does it
        // stop and send a second "unanswered".
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitUntil(() -> heard("unanswered") == 2);

        // A call the caller cancels leaves no wake lock, database listener or timeout behind
        services.remove(0).destroy(); // Android destroys a service that stopped itself
        // A new room is used because the timed-out call's socket still sits in the first one.
        callerWaitsIn("timeout-room-2"); // the timed-out call's socket is still open in the first room
        IncomingCallActivity cancelled = ring("call-8");
        // The wake lock taken while ringing, checked after teardown to confirm it is released.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The caller's "cancelled" status on the room's status channel stops the service and
        // closes the screen.
        caller.send(new JSONObject().put("type", "cancelled").put("channel", "connect-status/" + room)
                .put("data", new JSONObject().put("status", "cancelled")).toString());
        waitUntil(() -> shadowOf(service).isStoppedBySelf() && cancelled.isFinishing());
        services.remove(0).destroy();
        // Destroying the screen as the system would runs its teardown, after which the wake lock
        // must no longer be held.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(cancelled);
        assertFalse(wakeLock.isHeld());
        // Clearing the finishing flag lets the database write below show whether the screen still
        // listens. It stays unfinished, so the listener was removed.
        shadowOf(cancelled).resetIsFinishing();
        FirebaseDatabase.getInstance().getReference().child("roomInfo").child("call-8")
                .setValue(Map.of("acceptedDeviceId", "other-device", "callStatus", "answered"));
        ShadowLooper.idleMainLooper();
        assertFalse(cancelled.isFinishing());
        // The 10 seconds here plus 40 after the next ring pass the cancelled call's 45- and
        // 50-second timeouts. The "unanswered" count staying at 2 shows those timers were
        // cancelled.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        IncomingCallActivity next = ring("call-9");
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS); // past the cancelled call's 45 s and 50 s
        click(next, "Decline");
        waitUntil(() -> heard("rejected") == 1);
        assertEquals(2, heard("unanswered"));
    }

    @Test
    public void answeredOnAnotherDevice() throws Exception {
        callerWaitsIn("elsewhere-room");
        IncomingCallActivity screen = ring("call-5");
        // This device's own answer in the realtime DB leaves the screen up; another device's closes it
        FirebaseDatabase.getInstance().getReference().child("roomInfo").child("call-5")
                .setValue(Map.of("acceptedDeviceId", DeviceUtils.getDeviceID(app), "callStatus", "answered"));
        ShadowLooper.idleMainLooper();
        // This device's own id as the accepting device leaves the screen open.
        assertFalse(screen.isFinishing());
        FirebaseDatabase.getInstance().getReference().child("roomInfo").child("call-5")
                .setValue(Map.of("acceptedDeviceId", "other-device", "callStatus", "answered"));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        // The other device's "answered" on the room's status channel stops the ringing service
        IncomingCallActivity again = ring("call-6");
        // A status frame is sent instead of a database write, to cover the socket path.
        caller.send(new JSONObject().put("type", "answered").put("channel", "connect-status/" + room)
                .put("data", new JSONObject().put("status", "answered")).toString());
        waitUntil(() -> shadowOf(service).isStoppedBySelf() && again.isFinishing());
    }

    @Test
    public void incomingDuringPhoneCallIsMissed() throws Exception {
        callerWaitsIn("busy-room");
        // An off-hook phone call makes the incoming push count as missed.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        push("call-7");
        waitUntil(() -> "AwLink Call Missed".equals(ShadowToast.getTextOfLatestToast()));
        // The missed call shows a toast and starts no ringing service.
        assertNull(shadowOf(app).getNextStartedService());
        // nor does it join the room: the caller hears no "ringing"
        long end = System.currentTimeMillis() + 3000;
        // Waits a fixed three seconds, long enough for a "ringing" frame to arrive had the app
        // joined the room.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, heard("ringing"));
    }
}
