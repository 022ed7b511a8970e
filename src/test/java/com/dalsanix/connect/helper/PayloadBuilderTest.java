/*
 * Builds frames with PayloadBuilder and feeds each one into
 * ConnectWebSocketClient.parseChannelMessage, as the other device would receive it. It then checks
 * the local broadcasts that parsing sends. The client's channel ids are set first, because the
 * asserted channels of the built frames come from them. The stored first name and picture URL come
 * back in the parsed participant.
 */
package com.dalsanix.connect.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.socket.ConnectWebSocketClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Frames this device sends, read back by the socket client as the other device would. */
@RunWith(RobolectricTestRunner.class)
public class PayloadBuilderTest {

    @Test
    public void framesGoToTheirChannelsAndParseIntoTheCallScreensBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(app);
        store.saveSinglePreference("user_first_name", "Ann");
        store.saveSinglePreference("user_img_url", "https://localhost/ann.png");
        ConnectWebSocketClient client = ConnectWebSocketClient.getInstance(app, "r1");
        ConnectWebSocketClient.setLocalIdentity("ann-1");
        client.setChannelID("connect/r1");
        // Call-status frames go to this channel instead of the main one, as checked below.
        client.setRoomStatusChannelId("connect/r1/status");

        // Collects every broadcast of the three registered actions in delivery order.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("action_participant_details");
        filter.addAction("action_call_cancelled");
        filter.addAction("action_muted");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        PayloadBuilder builder = PayloadBuilder.getInstance(app);

        // The resulting frame asks for acknowledgement and, once parsed, gives a participant whose
        // audio is off.
        String userInfo = builder.constructUserInfo(false, true, false, false, true);
        JSONObject frame = new JSONObject(userInfo);
        assertEquals("connect/r1", frame.getString("channel"));
        assertTrue(frame.getJSONObject("data").getBoolean("needsAcknowledgement"));
        client.parseChannelMessage(userInfo);

        // A rejected call status is parsed into a cancelled-call broadcast.
        String status = builder.constructCallStatus("rejected");
        assertEquals("connect/r1/status", new JSONObject(status).getString("channel"));
        client.parseChannelMessage(status);

        // the server relays a frame with the sender's userInfo added
        JSONObject mute = new JSONObject(builder.constructMuteParticipant("bob-2"));
        // Mute frames go to a channel per target participant: the main channel followed by that
        // participant's id.
        assertEquals("connect/r1/bob-2", mute.getString("channel"));
        client.parseChannelMessage(mute.put("userInfo", new JSONObject().put("userId", "r1/ann-1")).toString());

        // LocalBroadcastManager delivers through the main looper, so nothing reaches the list
        // until the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(3, received.size());
        // The participant arrives as a Parcelable extra carrying the local identity and the stored
        // name and picture.
        ParticipantJDO participant = received.get(0).getParcelableExtra("user_jdo");
        assertEquals("ann-1", participant.getIdentity());
        assertEquals("Ann", participant.getName());
        assertEquals("https://localhost/ann.png", participant.getImageUrl());
        assertTrue(participant.isAudioTurnedOff());
        assertEquals("action_call_cancelled", received.get(1).getAction());
        assertEquals("action_muted", received.get(2).getAction());
        assertEquals("ann-1", received.get(2).getStringExtra("participant_id"));
    }
}
