/*
 * Robolectric tests that drive the video-call screen and its VideoCallService end to end against a
 * live server whose base URL comes from the connect.baseUrl system property. open builds the
 * screen with a call_data bundle. runService then starts by hand the service the screen asked for
 * and registers its binder, and join chains log-in, open and runService. Peer plays a second
 * device: it takes a room token over HTTP, joins the video room, opens its own socket and records
 * every frame it gets. Every screen, service and peer a test creates is recorded so that hangUp
 * can tear them down after the test.
 */
package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.dalsanix.connect.ui.activities.NavigationActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.anywhere.link.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.mvp.call_stats.CallStatsActivity;
import com.dalsanix.connect.service.VideoCallService;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.twilio_custom.TextureVideoView;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.twilio.video.CameraCapturer;
import com.twilio.video.Room;

import tvi.webrtc.RendererCommon;
import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;


import stubserver.StubServer;

/**
 * Tests run in ascending method-name order, so each test starts with whatever socket singleton and
 * static call state the test before it by name left behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallJobsTest extends AppTest {
    /**
     * Every service runService builds; hangUp calls onDestroy on each one, and runService drops
     * and destroys those that stopped themselves.
     */
    private final List<VideoCallService> services = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Every call screen open builds, so hangUp can take each one through pause, stop and destroy.
     */
    private final List<ActivityController<VideoCallActivity>> screens = new ArrayList<>();
    /**
     * The binder of the service most recently built by runService; tests read audio, video, camera
     * and screen-share state through it.
     */
    protected VideoCallService.RoomBinder binder;

    /**
     * Tears down in a fixed order: peers leave the room and close their sockets first, then the
     * screens are destroyed, and finally the services.
     */
    @After
    public void hangUp() {
        for (Peer peer : peers) peer.leave();
        for (ActivityController<VideoCallActivity> screen : screens) screen.pause().stop().destroy();
        for (VideoCallService service : services) service.onDestroy();
        try {
            Thread.sleep(300); // the closed socket reports its close before the next test opens one
        } catch (InterruptedException e) {
            // An interrupted sleep fails the teardown instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Opens the call screen for a room as a room link would, granting camera and mic. */
    protected ActivityController<VideoCallActivity> open(Bundle data) {
        try { // one process: the socket client singleton reads this test's preferences, not the first test's
            java.lang.reflect.Field prefs = ConnectWebSocketClient.class.getDeclaredField("mSharedPreferences");
            prefs.setAccessible(true);
            // Sets the private mSharedPreferences field on the instance that getInstance returns;
            // if the field is renamed, getDeclaredField throws and the test fails with an
            // AssertionError.
            prefs.set(ConnectWebSocketClient.getInstance(app, ""), store.getSharedPreferences());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both permissions are granted before the activity is built, so the permission dialogs are
        // skipped; permissionDenied covers the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // setup() runs the activity through create, start and resume, so the screen has already
        // asked to start its service when this returns.
        ActivityController<VideoCallActivity> screen = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent(app, VideoCallActivity.class).putExtra("call_data", data)).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Builds a bundle with only room_name set; outgoing-call tests add intent_is_outgoing and
     * calleeId to it.
     */
    protected static Bundle room(String name) {
        Bundle data = new Bundle();
        data.putString("room_name", name);
        return data;
    }

    /** Runs the service the call screen started, as Android would, and hands its binder to the binding. */
    protected VideoCallService runService() {
        // A one-element array lets the polling lambda hand the started intent out, because a
        // lambda can only capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedService pops the oldest recorded start request, so the condition holds as
        // soon as the screen has asked for the service.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // on a phone the socket handshake ends well before the room connects (the service connects the socket
        // again then); the stand-in's room connects at once
        ConnectWebSocketClient socket = ConnectWebSocketClient.getInstance(app, ConnectWebSocketClient.getRoomName());
        waitUntil(socket::isChannelConnected);
        // a service that stopped itself is destroyed, as Android would
        services.removeIf(stopped -> shadowOf(stopped).isStoppedBySelf() && destroy(stopped));
        // onCreate and onStartCommand run back to back, before the looper delivers what onCreate queued
        VideoCallService service = Robolectric.buildService(VideoCallService.class, started[0]).get();
        services.add(service);
        service.onCreate();
        // Called with flags 0 and start id 1.
        service.onStartCommand(started[0], 0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, VideoCallService.class);
        // setServices replaces the running-service list, so the activity manager then reports
        // exactly this one VideoCallService as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        // The cast fails with ClassCastException if onBind returns anything other than a
        // RoomBinder.
        binder = (VideoCallService.RoomBinder) service.onBind(started[0]);
        // From here on, a bindService call for this component receives this binder; this is how
        // screens opened later by rejoin attach to the running call.
        shadowOf(app).setComponentNameAndServiceForBindService(info.service, binder);
        return service;
    }

    /** Joins a logged-in user to the room and waits until the call screen is bound and subscribed. */
    protected VideoCallActivity join(String room) throws Exception {
        // join always logs in as "Ann", which joinAVideoCall and muteAnother expect as the own
        // name.
        logIn("Ann");
        VideoCallActivity call = open(room(room)).get();
        runService();
        // The screen counts as bound once its room label reads "/" plus the room name; the socket
        // must also be subscribed before the caller continues.
        waitUntil(() -> bound(call, room) && ConnectWebSocketClient.isSubscribed());
        return call;
    }

    /** Opens the call screen again for the room of the running call, as a room link would: it binds to the call. */
    protected ActivityController<VideoCallActivity> rejoin(String room) {
        // Does not run the service again; the new screen can only bind to the binder that
        // runService registered.
        ActivityController<VideoCallActivity> again = open(room(room));
        waitUntil(() -> bound(again.get(), room));
        return again;
    }

    /**
     * Always returns true, so the removeIf predicate both destroys a self-stopped service and
     * removes it from the list.
     */
    private static boolean destroy(VideoCallService service) {
        service.onDestroy();
        return true;
    }

    /** The own-user name in the participants panel (thumbnails carry names under the same id). */
    protected static String ownName(Activity call) {
        // Searches inside the participants panel first, because the thumbnails reuse the
        // user_name_tv id and a search from the activity could return a thumbnail's name.
        return ((TextView) call.findViewById(R.id.call_participants_container).findViewById(R.id.user_name_tv)).getText().toString();
    }

    /** The call screen is bound to the service of the room. */
    protected static boolean bound(Activity call, String room) {
        // For example, room "room-j18" is bound when room_name_tv shows "/room-j18".
        return text(call, R.id.room_name_tv).equals("/" + room);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The path is appended directly to the property, so the property must supply any separating
     * slash; the body is sent as UTF-8 JSON.
     */
    protected static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("connect.baseUrl") + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The "\\A" delimiter makes next() return the whole response body as one token; an empty
        // body makes next() throw, and an error status makes getInputStream throw.
        return new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Another device in the room: a guest's video connect and its own socket, subscribed to the room. */
    protected class Peer {
        /**
         * The participant identity taken from the grants of the room token; it is also sent as
         * guestId when subscribing and in speaking and name frames.
         */
        final String identity;
        final Room room;
        /**
         * A copy-on-write list, because the socket's callback thread appends frames while the test
         * thread streams over them.
         */
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        final WebSocketClient socket;
        final String roomName;
        /**
         * Stays null until the server-connect frame arrives; the constructor waits on it before
         * subscribing.
         */
        String socketId;

        /**
         * Order matters: the token gives the identity, the video room is joined, the peer is
         * registered for teardown, and only after the socket reports its id is it subscribed to
         * the room.
         */
        Peer(String roomName) throws Exception {
            this.roomName = roomName;
            // Asks the server for a mobile room token; the reply carries it at data.accessToken.
            String token = post("api/client/v1/room/token/mobile", new JSONObject().put("roomName", roomName))
                    .getJSONObject("data").getString("accessToken");
            // Reads the identity from the token's second dot-separated segment, base64url-decoded
            // and parsed as JSON; the dot is escaped because split takes a regex.
            identity = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8))
                    .getJSONObject("grants").getString("identity");
            room = connectDevice(roomName, token);
            // Registered before the socket opens, so hangUp disconnects the video room even if a
            // later step fails.
            peers.add(this);
            socket = openSocket(message -> {
                try {
                    JSONObject frame = new JSONObject(message);
                    // The server-connect frame carries this socket's id; it is still appended to
                    // frames like every other frame.
                    if (frame.getString("type").equals("server-connect")) socketId = frame.getJSONObject("data").getString("socketId");
                    frames.add(frame);
                } catch (Exception e) {
                    // A frame that is not JSON, or has no type, is thrown as an AssertionError
                    // from the socket's thread.
                    throw new AssertionError(e);
                }
            });
            waitUntil(() -> socketId != null);
            // Subscribes this socket to the room under the peer's identity, so room-channel frames
            // such as muteParticipant, ended or server-newsubscriber reach it.
            post("api/client/v1/rtm/subscribe", new JSONObject().put("socketId", socketId).put("roomName", roomName).put("guestId", identity));
        }

        /**
         * Every outgoing frame has the envelope type, data and channel, serialized as a JSON
         * string.
         */
        void send(String type, JSONObject data, String channel) throws Exception {
            socket.send(new JSONObject().put("type", type).put("data", data).put("channel", channel).toString());
        }

        /**
         * Announces the peer's display name on the room channel with an empty image URL;
         * participantsJoinAndLeave passes an empty name to reach the screen's "Guest " fallback.
         */
        void introduce(String name) throws Exception {
            send("updateParticipantInfo", new JSONObject().put("needsAcknowledgement", true)
                    .put("participant", new JSONObject().put("identity", identity).put("name", name).put("imageUrl", "")), "connect/" + roomName);
        }

        JSONObject received(String type) {
            JSONObject[] found = new JSONObject[1];
            // peek writes each matching frame into found, so after the count succeeds found holds
            // the last frame of that type seen in that pass.
            waitUntil(() -> frames.stream().filter(f -> f.optString("type").equals(type)).peek(f -> found[0] = f).count() > 0);
            return found[0];
        }

        /**
         * Called by the tests and again by hangUp, so the same peer may be disconnected and closed
         * twice.
         */
        void leave() {
            room.disconnect();
            socket.close();
        }
    }

    @Test
    public void joinAVideoCall() throws Exception {
        // A fresh call shows the room label, sets is_on_call in preferences, has a single tile for
        // the own user, hides the recording indicator and shows the logged-in name.
        VideoCallActivity call = join("room-j18");
        assertEquals("/room-j18", text(call, R.id.room_name_tv));
        assertTrue(store.getSharedPreferences().getBoolean("is_on_call", false));
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.members_container)).getChildCount());
        assertEquals(View.GONE, call.findViewById(R.id.callRecording).getVisibility());
        assertEquals("Ann", ownName(call));

        // Opened again, alone in the call: switch and mute work, and the camera shows in the main view after a pause
        ActivityController<VideoCallActivity> again = rejoin("room-j18");
        again.get().findViewById(R.id.switch_camera_iv).performClick();
        again.get().findViewById(R.id.mute_iv).performClick();
        // The mute tapped on the second screen reaches the running service through the shared
        // binder.
        assertFalse(binder.getAudioStatus());
        // After the pause and resume, the local camera track must render into the new screen's
        // main view.
        again.pause().resume();
        assertTrue(binder.getLocalVideoTrack().getRenderers().contains(again.get().findViewById(R.id.primary_video_view)));
    }

    @Test
    public void inCallControls() throws Exception {
        VideoCallActivity call = join("room-j19");
        // Mute toggles: the first tap turns audio off in both the service and the activity's
        // static flag, and the second tap turns it on again.
        call.findViewById(R.id.mute_iv).performClick();
        assertFalse(binder.getAudioStatus());
        assertTrue(VideoCallActivity.isAudioMuted());
        call.findViewById(R.id.mute_iv).performClick();
        assertTrue(binder.getAudioStatus());

        call.findViewById(R.id.stop_video_iv).performClick();
        assertFalse(binder.getVideoStatus());
        // Turning video off shows the disabled overlay on the main view; turning it back on makes
        // the overlay INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, call.findViewById(R.id.primary_video_disabled).getVisibility());
        call.findViewById(R.id.stop_video_iv).performClick();
        assertTrue(binder.getVideoStatus());
        assertEquals(View.INVISIBLE, call.findViewById(R.id.primary_video_disabled).getVisibility());

        CameraCapturer.CameraSource before = binder.getCameraCapturer().getCameraSource();
        call.findViewById(R.id.switch_camera_iv).performClick();
        // The camera source is compared by reference, so any change of source after the tap
        // passes.
        assertFalse(before == binder.getCameraCapturer().getCameraSource());

        View options = call.findViewById(R.id.options_container);
        TextureVideoView main = call.findViewById(R.id.primary_video_view);
        // Zoom toggles the main view's scaling: the first tap gives SCALE_ASPECT_FIT, the second
        // gives SCALE_ASPECT_FILL, and the label then reads "Zoom Out".
        options.findViewById(R.id.zoom_tv).performClick();
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, main.getScalingType());
        options.findViewById(R.id.zoom_tv).performClick();
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, main.getScalingType());
        assertEquals("Zoom Out", ((TextView) options.findViewById(R.id.zoom_tv)).getText().toString());

        call.findViewById(R.id.icon_people_iv).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_participants_container).getVisibility());
        call.findViewById(R.id.close_call_participants).performClick();
        // Closing the panel is checked by waiting, because the container does not reach GONE
        // within the click.
        waitUntil(() -> call.findViewById(R.id.call_participants_container).getVisibility() == View.GONE);

        // Constructing the peer joins Bob to the room; the local is never read again, and teardown
        // reaches Bob through peers.
        Peer bob = new Peer("room-j19");
        ViewGroup members = call.findViewById(R.id.members_container);
        waitUntil(() -> members.getChildCount() == 2);
        call.findViewById(R.id.swipe_head).performClick();
        // After the swipe head is tapped, the second tile ends up scaled to half width.
        waitUntil(() -> members.getChildAt(1).getScaleX() == 0.5f);
    }

    @Test
    public void participantsJoinAndLeave() throws Exception {
        VideoCallActivity call = join("room-j20");
        ViewGroup members = call.findViewById(R.id.members_container);
        // the join sound takes three seconds to load: the screen is not held up meanwhile
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/audio/participant_added.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 3000));
        long before = android.os.SystemClock.uptimeMillis();
        Peer bob = new Peer("room-j20");
        waitUntil(() -> members.getChildCount() == 2);
        assertTrue(android.os.SystemClock.uptimeMillis() - before < 3000);
        assertEquals("2", text(call, R.id.members_count_tv));
        // The call timer must reach "00:01", so it runs while two people are in the call.
        waitUntil(() -> text(call, R.id.timer_tv).equals("00:01"));
        View bobView = members.getChildAt(1);
        bob.introduce("Bob");
        waitUntil(() -> "Bob".contentEquals(((TextView) bobView.findViewById(R.id.user_name_tv)).getText()));
        assertEquals("2 PEOPLE", text(call, R.id.people_count_tv));

        Peer guest = new Peer("room-j20");
        waitUntil(() -> members.getChildCount() == 3);
        View guestView = members.getChildAt(2);
        // An empty name must be shown as a label starting with "Guest ".
        guest.introduce("");
        waitUntil(() -> ((TextView) guestView.findViewById(R.id.user_name_tv)).getText().toString().startsWith("Guest "));
        assertEquals("3", text(call, R.id.members_count_tv));

        View self = members.getChildAt(0);
        // Selection is exclusive: tapping the guest tile shows its highlight and hides the own
        // tile's highlight.
        self.performClick();
        assertEquals(View.VISIBLE, self.findViewById(R.id.selected_foreground).getVisibility());
        guestView.performClick();
        assertEquals(View.VISIBLE, guestView.findViewById(R.id.selected_foreground).getVisibility());
        assertEquals(View.INVISIBLE, self.findViewById(R.id.selected_foreground).getVisibility());

        // A speakingInfo frame naming Bob's identity with isSpeaking true must highlight Bob's
        // tile.
        bob.send("speakingInfo", new JSONObject().put("speakingInfo", new JSONObject().put("id", bob.identity).put("isSpeaking", true)), "connect/room-j20");
        waitUntil(() -> bobView.findViewById(R.id.selected_foreground).getVisibility() == View.VISIBLE);

        guest.leave();
        waitUntil(() -> members.getChildCount() == 2);
        assertEquals("2", text(call, R.id.members_count_tv));
        bob.leave(); // the last one leaves: the call ends
        // With Ann left alone, the next activity started is the call stats screen.
        assertEquals(CallStatsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void muteAnother() throws Exception {
        VideoCallActivity call = join("room-j21");
        ViewGroup members = call.findViewById(R.id.members_container);
        Peer bob = new Peer("room-j21");
        waitUntil(() -> members.getChildCount() == 2);
        bob.introduce("Bob");
        waitUntil(() -> "Bob".contentEquals(((TextView) members.getChildAt(1).findViewById(R.id.user_name_tv)).getText()));
        call.onLongClick(members.getChildAt(1)); // Bob holds the main view: its menu opens
        View menu = call.findViewById(R.id.options_container);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.mute_tv).performClick();
        // The mute request reaches Bob as a muteParticipant frame whose data.from.name is the
        // muting user, "Ann".
        assertEquals("Ann", bob.received("muteParticipant").getJSONObject("data").getJSONObject("from").getString("name"));

        // The channel ends with the local participant id, so this muteParticipant frame is
        // addressed to Ann alone.
        bob.send("muteParticipant", new JSONObject(), "connect/room-j21/" + VideoCallActivity.getLocalParticipantID());
        waitUntil(() -> !binder.getAudioStatus());
        assertEquals(View.VISIBLE, call.findViewById(R.id.muted_you_card).getVisibility());
        // Being muted remotely turns audio off in the service and shows a card naming who muted.
        assertEquals("Bob muted you", text(call, R.id.muted_you_tv));

        // A screen that joined the running call by binding mutes through its main-view menu too
        VideoCallActivity again = rejoin("room-j21").get();
        again.onLongClick(((ViewGroup) again.findViewById(R.id.members_container)).getChildAt(1));
        again.findViewById(R.id.options_container).findViewById(R.id.mute_tv).performClick();
        // Two muteParticipant frames in total: one from the first screen and one from the rebound
        // screen.
        waitUntil(() -> bob.frames.stream().filter(f -> f.optString("type").equals("muteParticipant")).count() == 2);
    }

    @Test
    public void guestSetsName() throws Exception {
        // No log-in here, so the screen runs as a guest and the own name starts as "You".
        VideoCallActivity call = open(room("room-j22")).get();
        runService();
        waitUntil(() -> bound(call, "room-j22") && ConnectWebSocketClient.isSubscribed());
        Peer bob = new Peer("room-j22");
        assertEquals("You", ownName(call));
        call.findViewById(R.id.set_username_tv).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edt)).setText("  Gina ");
        dialog.findViewById(R.id.set_name_tv).performClick();
        assertEquals("Gina", store.getSharedPreferences().getString("user_first_name", ""));
        assertEquals("Gina", ownName(call));
        // the other side's app reads the server's frame as the participant's new details
        List<ParticipantJDO> details = new ArrayList<>();
        // Collects the ParticipantJDO carried under user_jdo in every local
        // action_participant_details broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                details.add(intent.getParcelableExtra("user_jdo"));
            }
        }, new IntentFilter("action_participant_details"));
        // Bob's recorded server-newsubscriber frame is fed back through the socket client's
        // parser, as another participant's app would receive it.
        ConnectWebSocketClient.getInstance(app, "room-j22").parseChannelMessage(bob.received("server-newsubscriber").toString());
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // collected details are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Gina", details.get(0).getName());
        assertEquals(VideoCallActivity.getLocalParticipantID(), details.get(0).getIdentity());
    }

    @Test
    public void inviteOthersAndShareScreen() throws Exception {
        VideoCallActivity call = join("room-j23");
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        // While the keyguard is locked the invite tap starts nothing; once it is unlocked, the
        // chooser is expected as the next started activity.
        call.findViewById(R.id.invite_others_btn).performClick();
        assertEquals(null, shadowOf(call).getNextStartedActivity());
        shadowOf(keyguard).setKeyguardLocked(false);
        Intent chooser = shadowOf(call).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the base URL followed directly by the room name.
        assertEquals(System.getProperty("connect.baseUrl") + "room-j23", share.getStringExtra(Intent.EXTRA_TEXT));

        Peer bob = new Peer("room-j23");
        waitUntil(() -> bob.room.getRemoteParticipants().size() == 1);
        call.findViewById(R.id.share_screen_iv).performClick();
        // The screen-capture request is answered with RESULT_OK and an empty intent, which must
        // start sharing under a local track named "screen".
        Intent capture = shadowOf(call).getNextStartedActivityForResult().intent;
        shadowOf(call).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(binder.isScreenShareRunning());
        assertEquals("screen", binder.getLocalVideoTrack().getName());
        waitUntil(() -> bob.room.getRemoteParticipants().get(0).getRemoteVideoTracks().stream()
                .anyMatch(p -> p.getRemoteVideoTrack() != null && p.getRemoteVideoTrack().getName().equals("screen")));

        // tapped again: the share stops and the camera is published again
        call.findViewById(R.id.share_screen_iv).performClick();
        assertFalse(binder.isScreenShareRunning());
        // After sharing stops, the button's drawable must come from the platform's ic_menu_share
        // resource, not from ic_share_enabled.
        int shareImage = shadowOf(((android.widget.ImageView) call.findViewById(R.id.share_screen_iv)).getDrawable()).getCreatedFromResId();
        assertEquals(android.R.drawable.ic_menu_share, shareImage);
        assertTrue(shareImage != R.drawable.ic_share_enabled);
        assertEquals("camera", binder.getLocalVideoTrack().getName());
        // Bob must end up seeing exactly one named video track, "camera".
        waitUntil(() -> bob.room.getRemoteParticipants().get(0).getRemoteVideoTracks().stream()
                .filter(p -> p.getRemoteVideoTrack() != null).map(p -> p.getRemoteVideoTrack().getName()).collect(java.util.stream.Collectors.toList()).equals(List.of("camera")));

        // a call that ends while sharing leaves no share running for the next call; the camera may be off
        call.findViewById(R.id.stop_video_iv).performClick();
        call.findViewById(R.id.share_screen_iv).performClick();
        shadowOf(call).receiveResult(shadowOf(call).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(binder.isScreenShareRunning());
        call.findViewById(R.id.disconnect_iv).performClick();
        assertFalse(VideoCallService.mScreenShareRunning);
    }

    @Test
    public void endACall() throws Exception {
        VideoCallActivity call = join("room-j24");
        Peer bob = new Peer("room-j24");
        waitUntil(() -> bob.room.getRemoteParticipants().size() == 1);
        call.findViewById(R.id.disconnect_iv).performClick();
        // After the hang-up, Bob's room must have no remote participants left, so Ann has really
        // left the video room.
        waitUntil(() -> bob.room.getRemoteParticipants().isEmpty());
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The audio focus request abandoned last must be the same one that was requested last, so
        // the call gives back its focus.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertEquals(CallStatsActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Ending through the button removes the is_on_call key altogether, not merely setting it
        // to false.
        assertFalse(store.getSharedPreferences().contains("is_on_call"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void hangUpFromNotification() throws Exception {
        join("room-j24b");
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the first action of the first posted notification, which must hang up the call
        // just as the disconnect button does.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        assertEquals(CallStatsActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Here only a false value is required; the key may remain.
        assertFalse(store.getSharedPreferences().getBoolean("is_on_call", false));
    }

    @Test
    public void outgoingCall() throws Exception {
        logIn("Ann");
        Bundle data = room("room-j26");
        data.putBoolean("intent_is_outgoing", true);
        data.putString("calleeId", "callee-1");
        // The number of route requests already recorded is taken first, so only requests made by
        // this call are checked.
        int routed = StubServer.received("/user/call/route").size();
        VideoCallActivity call = open(data).get();
        waitUntil(() -> StubServer.received("/user/call/route").size() > routed);
        String route = StubServer.received("/user/call/route").get(routed);
        // The route request must name the calling state, the callee id and the room; on failure
        // the request body is the assertion message.
        assertTrue(route, route.contains("calling") && route.contains("callee-1") && route.contains("room-j26"));
        runService();
        Peer callee = new Peer("room-j26");
        waitUntil(() -> bound(call, "room-j26") && ConnectWebSocketClient.isSubscribed());
        call.findViewById(R.id.disconnect_iv).performClick();
        // Hanging up an outgoing call sends the callee an "ended" frame whose data names the room.
        assertEquals("room-j26", callee.received("ended").getJSONObject("data").getString("roomName"));
    }

    @Test
    public void permissionDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent(app, VideoCallActivity.class).putExtra("call_data", room("room-e1"))).setup().get();
        // With both permissions denied, the screen requests them itself using request code 1020.
        assertEquals(1020, shadowOf(call).getLastRequestedPermission().requestCode);
        // A single denied result (the camera here, with audio granted) is enough to bring up the
        // explanation dialog.
        call.onRequestPermissionsResult(1020, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera and Audio recording permissions needed to initiate call", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Earlier start requests are cleared, so the next one read is the one made by the dialog's
        // positive button.
        shadowOf(app).clearNextStartedActivities();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's details page, addressed by a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // No call service was started on the denied path.
        assertTrue(shadowOf(app).getNextStartedService() == null);

        // denied before: the rationale comes first, and cancelling leaves
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        VideoCallActivity again = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent(app, VideoCallActivity.class).putExtra("call_data", room("room-e1"))).setup().get();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(rationale == alert);
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(again.isFinishing());
    }

    @Test
    public void roomTokenRefused() throws Exception {
        logIn("Ann");
        // An empty room name sends the user to NavigationActivity with a toast and finishes the
        // call screen before any service is run.
        VideoCallActivity call = open(room("")).get();
        assertEquals(NavigationActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("A room name is required", ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
    }

    @Test
    public void refusedByCallee() throws Exception {
        logIn("Ann");
        Bundle data = room("room-e3");
        data.putBoolean("intent_is_outgoing", true);
        data.putString("calleeId", "callee-2");
        VideoCallActivity call = open(data).get();
        runService();
        Peer callee = new Peer("room-e3");
        waitUntil(() -> bound(call, "room-e3"));
        // The refusal arrives on the connect-status channel for the room with status "rejected";
        // the caller is taken to call stats with a busy toast.
        callee.send("rejected", new JSONObject().put("status", "rejected").put("roomName", "room-e3"), "connect-status/room-e3");
        assertEquals(CallStatsActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("User is busy at the moment", ShadowToast.getTextOfLatestToast());
        // The refused caller must also leave the video room, so the callee ends up with no remote
        // participants.
        waitUntil(() -> callee.room.getRemoteParticipants().isEmpty());
    }

    @Test
    public void aloneTimeout() throws Exception {
        join("room-e4");
        // After 59 seconds alone the call is still on; one more second ends it and removes
        // is_on_call, so the alone limit is reached at the 60 second mark.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(store.getSharedPreferences().getBoolean("is_on_call", false));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(CallStatsActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(store.getSharedPreferences().contains("is_on_call"));
    }
}
