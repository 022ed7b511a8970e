package com.dalsanix.connect.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the frames this device sends on the real-time socket: {"type", "data", "channel"}. Room,
 * local identity and channel ids come from ConnectWebSocketClient, which holds them once the
 * subscribe call has answered; name, picture and login state come from the stored profile.
 */
public class PayloadBuilder {

    /**
     * Writes a participant with exactly the JSON names of its fields, which is what the receiving
     * side reads back into a ParticipantJDO.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);

    private static PayloadBuilder mInstance;
    private Context mContext;

    private PayloadBuilder() {
    }

    /**
     * Like ConnectWebSocketClient.getInstance, each call replaces the context the builder reads
     * preferences through.
     */
    public static PayloadBuilder getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PayloadBuilder();
        }
        // Replaced on every call, so the most recent caller's context is used.
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * "updateParticipantInfo" to the room channel. A joining device sets needsAcknowledgement so
     * that everyone already in the room answers with their own info.
     */
    public String constructUserInfo(boolean isScreenSharing, boolean isAudioTurnedOff, boolean isVideoTurnedOff,
                                    boolean isSpeaking, boolean needsAcknowledgement) {
        SharedPreferences preferences = new PreferenceStore(mContext).getSharedPreferences();
        // Empty strings when no profile is stored.
        String firstName = preferences.getString("user_first_name", "");
        ParticipantJDO participant = new ParticipantJDO(ConnectWebSocketClient.getLocalIdentity(), firstName,
                preferences.getString("user_img_url", ""));
        // An id of "" when user_id is not stored.
        participant.setId(preferences.getString("user_id", ""));
        participant.setFirstName(firstName);
        // False when not logged in or never set.
        participant.setLoggedIn(preferences.getBoolean("is_logged_in", false));
        participant.setScreenSharing(isScreenSharing);
        participant.setAudioTurnedOff(isAudioTurnedOff);
        participant.setVideoTurnedOff(isVideoTurnedOff);
        participant.setSpeaking(isSpeaking);
        try {
            JSONObject data = new JSONObject();
            data.put("needsAcknowledgement", needsAcknowledgement);
            // Serialized with Jackson, then parsed back so the participant nests as an object
            // rather than a string.
            data.put("participant", new JSONObject(MAPPER.writeValueAsString(participant)));
            return frame("updateParticipantInfo", data, ConnectWebSocketClient.getChannelID());
        } catch (JSONException | JsonProcessingException e) {
            e.printStackTrace();
            // Null on failure; callers must check before sending.
            return null;
        }
    }

    /**
     * One-to-one call progress ("ringing", "answered", "rejected", "unanswered", "cancelled",
     * "ended") to the room-status channel; the status is the frame type.
     */
    public String constructCallStatus(String status) {
        try {
            JSONObject data = new JSONObject();
            data.put("status", status);
            data.put("roomName", ConnectWebSocketClient.getRoomName());
            // The status is both the frame type and data.status.
            return frame(status, data, ConnectWebSocketClient.getRoomStatusChannelId());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks one participant to turn off their microphone, on that participant's own channel. The
     * data says who asks, as in the "muted" notice.
     */
    public String constructMuteParticipant(String identity) {
        SharedPreferences preferences = new PreferenceStore(mContext).getSharedPreferences();
        try {
            JSONObject from = new JSONObject();
            from.put("name", preferences.getString("user_first_name", ""));
            from.put("id", ConnectWebSocketClient.getLocalIdentity());
            JSONObject data = new JSONObject();
            data.put("from", from);
            data.put("imageUrl", preferences.getString("user_img_url", ""));
            // For room "abc" and identity "x1" the channel is "connect/abc/x1".
            return frame("muteParticipant", data, "connect/" + ConnectWebSocketClient.getRoomName() + "/" + identity);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every frame has exactly these three keys.
     */
    private static String frame(String type, JSONObject data, String channel) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", type);
        payload.put("data", data);
        payload.put("channel", channel);
        return payload.toString();
    }
}
