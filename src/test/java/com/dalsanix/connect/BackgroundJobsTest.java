/*
 * Runs VideoCallService in Robolectric without its activity. startCall signs in, fetches a room
 * token from the stub server, creates, starts and binds the service and waits until its room
 * connects; joinAsPeer then adds a second participant. The tests change device state through
 * shadows, such as phone call state, headset and Bluetooth connections and overlay permission, or
 * send local broadcasts, and poll with waitUntil for the service's response. The service and
 * binder fields are set by startCall and read by endCall, which destroys the service after each
 * test, so every test must call startCall first.
 */
package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.service.VideoCallService;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** J25 call in background and J28 service broadcasts: VideoCallService as the call screen starts it. */
public class BackgroundJobsTest extends AppTest {
    private VideoCallService service;
    private VideoCallService.RoomBinder binder;

    @After
    public void endCall() {
        // A test that starts a second call destroys the first service itself, so here only the
        // latest one is destroyed.
        service.onDestroy();
    }

    private String roomToken(String room) throws Exception {
        // The service and the peer each fetch their own token for the room through this.
        return new JSONObject(new ConnectApi(store).getTwilioAccessTokenV2(room, false).getResponse())
                .getJSONObject("data").getString("accessToken");
    }

    /** Starts and binds the service the way VideoCallActivity does, and waits until its room is connected. */
    private void startCall(String room, boolean subscribe) throws Exception {
        // logIn runs first so that the token request and the service see a logged-in user; the
        // name Ann shows up later as caller_name in the reject push.
        logIn("Ann");
        Intent intent = new Intent(app, VideoCallService.class).putExtra("room_name", room)
                .putExtra("intent_access_token", roomToken(room)).putExtra("enable_automatic_subscription", subscribe);
        // Android queues create and start command together, ahead of what the service's own listeners post
        service = Robolectric.buildService(VideoCallService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        // The RoomBinder gives the test the room, the local video track and the participant map
        // the activity would use.
        binder = (VideoCallService.RoomBinder) service.onBind(intent);
        waitUntil(() -> binder.getRoom().getState() == Room.State.CONNECTED);
    }

    /** A second device joining the room through the video stand-in. */
    private Room joinAsPeer(String room) throws Exception {
        Room peer = connectDevice(room, roomToken(room));
        // Both sides must see each other before tracks are touched: the peer sees one remote
        // participant, and so does the service's room.
        waitUntil(() -> peer.getRemoteParticipants().size() == 1 && binder.getRoom().getRemoteParticipants().size() == 1);
        return peer;
    }

    /**
     * Registers a receiver for the action and returns the list it fills; the list grows as
     * broadcasts arrive, so callers poll it with waitUntil.
     */
    private List<String> localBroadcasts(String action) {
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return seen;
    }

    @Test
    public void callInBackground() throws Exception {
        startCall("bg-room", true);
        Room peer = joinAsPeer("bg-room");
        // Passes false and makes the service post its call notification under
        // CALL_NOTIFICATION_ID, which is read back below.
        binder.setIsP2pAndAddNotification(false);
        Notification notification = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(VideoCallService.CALL_NOTIFICATION_ID);
        assertEquals("You are on a Video Call", shadowOf(notification).getContentText().toString());
        assertEquals("Hang Up", notification.actions[0].title.toString());

        // A phone call pauses camera and mic; when it ends they are back as before
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK reports an active phone call. The peer can see the service's mic turned off only
        // because this call subscribes to tracks automatically.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitUntil(() -> !binder.getLocalVideoTrack().isEnabled());
        assertFalse(peer.getRemoteParticipants().get(0).getAudioTracks().get(0).getAudioTrack().isEnabled());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil(() -> binder.getLocalVideoTrack().isEnabled());
        assertTrue(peer.getRemoteParticipants().get(0).getAudioTracks().get(0).getAudioTrack().isEnabled());

        // Audio route: loudspeaker, then the wired headset, then Bluetooth ahead of it
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The call starts on the loudspeaker.
        assertTrue(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(true);
        // setWiredHeadsetOn only changes the shadow's state; the plug broadcast makes the service
        // look at the route again.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        waitUntil(() -> !audio.isSpeakerphoneOn());
        // With only the wired headset, Bluetooth SCO stays off.
        assertFalse(audio.isBluetoothScoOn());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // The adapter is enabled and the headset profile marked connected before the broadcast, so
        // the service finds a connected Bluetooth headset when it reacts.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        waitUntil(audio::isBluetoothScoOn);

        // Leaving the call screen shows the floating video; coming back removes it
        ShadowSettings.setCanDrawOverlays(true);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Windows already added are counted, so the checks below expect exactly one more, then the
        // same number again.
        int views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
        // With is_app_active false the minimize broadcast adds the floating window; with true, the
        // same broadcast removes it again.
        store.saveSinglePreference("is_app_active", false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_video_minimized"));
        waitUntil(() -> ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size() == views + 1);
        store.saveSinglePreference("is_app_active", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_video_minimized"));
        waitUntil(() -> ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size() == views);

        // Without automatic subscription (the service's default) the peer's tracks are not subscribed:
        // a phone call still pauses and restores, and the floating view shows the placeholder
        service.onDestroy();
        // The first service was destroyed just above; startCall replaces both fields, and endCall
        // destroys this second service later.
        startCall("bg-room-2", false);
        joinAsPeer("bg-room-2");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitUntil(() -> !binder.getLocalVideoTrack().isEnabled());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil(() -> binder.getLocalVideoTrack().isEnabled());
        // Without subscribed tracks the floating window still appears, one more than the count
        // taken earlier.
        store.saveSinglePreference("is_app_active", false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_video_minimized"));
        waitUntil(() -> ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size() == views + 1);
    }

    @Test
    public void serviceBroadcasts() throws Exception {
        startCall("broadcast-room", true);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The receiver is registered before the query goes out, so the reply can't arrive unseen.
        List<String> running = localBroadcasts("action_service_running");
        // The service answers this broadcast with action_service_running.
        broadcasts.sendBroadcast(new Intent("action_service_running_c"));
        waitUntil(() -> !running.isEmpty());

        broadcasts.sendBroadcast(new Intent("action_participant_details").putExtra("user_jdo", new ParticipantJDO("p-7", "Cleo", "")));
        // The service stores the participant in its map under the id p-7.
        waitUntil(() -> binder.getUserJDOMap().containsKey("p-7"));
        assertEquals("Cleo", binder.getUserJDOMap().get("p-7").getName());

        // The pushes already received are counted first, so this test's push is found at index
        // sent even if the server holds older ones.
        int sent = StubServer.received("/fcm/send").size();
        broadcasts.sendBroadcast(new Intent("action_reject_call").putExtra("firebase_caller_token", "caller-fcm-token")
                .putExtra("room_name", "broadcast-room"));
        waitUntil(() -> StubServer.received("/fcm/send").size() > sent);
        // Rejecting sends a push to the caller's token naming the room, the logged-in user's first
        // name as caller and call_accepted false.
        JSONObject push = new JSONObject(StubServer.received("/fcm/send").get(sent));
        assertEquals("caller-fcm-token", push.getString("to"));
        assertEquals("broadcast-room", push.getJSONObject("data").getString("room_name"));
        assertEquals("Ann", push.getJSONObject("data").getString("caller_name"));
        assertFalse(push.getJSONObject("data").getBoolean("call_accepted"));
    }
}
