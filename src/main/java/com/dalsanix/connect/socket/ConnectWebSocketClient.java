/*
 * Keeps one process-wide WebSocket link to the call's real-time channel service and turns incoming
 * channel messages into local broadcasts for the rest of the app. Control runs from connect to
 * initializeWebSocket, which opens a socket. The server then sends "server-connect" with a socket
 * id, and parseChannelMessage hands that id to subscribeApiCall. That REST call stores the channel
 * ids, broadcasts "socket_connected" and sends this user's info, plus "ringing" for incoming
 * calls. Room name, context, connection flags and ids are static and shared by every caller, and
 * getInstance must run first because the constructor reads mContext.
 */
package com.dalsanix.connect.socket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.PayloadBuilder;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.model.ChannelSubscriptionData;
import com.dalsanix.connect.api.model.ChannelSubscriptionResponse;
import com.dalsanix.connect.api.request.RtmSubscribeRequest;
import com.dalsanix.connect.util.ApiConfig;
import com.dalsanix.connect.util.AppLogger;
import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.service.VideoCallService;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.twilio.video.Room;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Singleton: instance fields hold the current socket and the lazily built API service, while
 * static fields hold call state that other classes read without an instance.
 */
public class ConnectWebSocketClient implements ChannelConnection {
    private static final String TAG = "ConnectWebSocketClient";
    /**
     * Shared by every getInstance call; the listener set there starts playback as soon as
     * preparation finishes.
     */
    private static MediaPlayer mMediaPlayer;

    public static String mRoomName;
    /**
     * Set true only in onOpen (or through setIsConnected) and cleared on close, error or
     * disconnect; sendMessage checks it, so anything sent before the handshake completes is
     * dropped.
     */
    private static boolean mIsConnected;
    /**
     * True only after a 200 subscribe response; cleared by disconnect and by the current socket's
     * close or error.
     */
    private static boolean mIsSubscribed;
    /**
     * Stays empty until a subscribe response supplies the channel id.
     */
    private static String mChannelID = "";
    private static String mRoomStatusChannelId = "";
    private static String mSocketID = "";

    private static ConnectWebSocketClient mInstance;
    public static Context mContext;
    public static Room mRoom;
    /**
     * Set by connect; INCOMING makes the subscribe request report callConnected false and adds a
     * "ringing" status after subscribing.
     */
    public static JoinType mCallConnectionType;

    private WebSocketClient mWebSocketClient;
    private ApiService mAwLinkService;
    /**
     * Sent as "from.id" in mute payloads and "identity" in update payloads; null until
     * setLocalIdentity is called.
     */
    private static String mLocalIdentity;
    /**
     * Fallbacks used when the "connect" preferences have no stored first name or image URL.
     */
    private static String mUserName = "";
    private static String mUserImage = "";

    SharedPreferences mSharedPreferences;

    /**
     * Reads the static mContext, which getInstance assigns before constructing; the same "connect"
     * preferences file holds the "is_on_call" flag that drives reconnects.
     */
    private ConnectWebSocketClient() {
        mSharedPreferences = mContext.getSharedPreferences("connect", Context.MODE_PRIVATE);
    }

    private void broadcastNewUserDetails(ParticipantJDO mParticipantJDO) {
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Receivers get the parsed participant under the "user_jdo" extra of
        // "action_participant_details".
        mLocalBroadcastManager.sendBroadcast(new Intent("action_participant_details").putExtra("user_jdo", mParticipantJDO));
    }

    /**
     * Builds the service on first use and then caches it, so the PreferenceStore passed on later
     * calls does not change the Retrofit instance.
     */
    private ApiService getApi(PreferenceStore mPreferenceStore) {
        if (mAwLinkService == null) {
            Retrofit retrofit = ApiClient.getRetrofitInstance(mPreferenceStore, true);
            mAwLinkService = retrofit.create(ApiService.class);
        }
        return mAwLinkService;
    }

    public static String getChannelID() {
        return mChannelID;
    }

    /**
     * Each call overwrites the shared context and room name even when the instance already exists,
     * so the most recent caller decides which room later payloads address. The MediaPlayer is
     * created by the first call and kept.
     */
    public static ConnectWebSocketClient getInstance(Context context, String roomName) {
        mContext = context;
        mRoomName = roomName;

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        Log.d(TAG, "getInstance: " + mRoomName);
        try {
            mMediaPlayer.setOnPreparedListener(mediaPlayer -> mMediaPlayer.start());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mInstance == null) {
            mInstance = new ConnectWebSocketClient();
        }

        return mInstance;
    }

    public static String getLocalIdentity() {
        return mLocalIdentity;
    }

    public static String getRoomName() {
        return mRoomName;
    }

    public static String getRoomStatusChannelId() {
        return mRoomStatusChannelId;
    }

    public static String getSocketID() {
        return mSocketID;
    }

    public static boolean isSubscribed() {
        return mIsSubscribed;
    }

    public static void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    public static void setLocalIdentity(String localIdentity) {
        mLocalIdentity = localIdentity;
    }

    public static void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * The socket id comes from the server-connect message and is only passed on inside the
     * request.
     */
    private void subscribeApiCall(String mSocketID) {
        final PreferenceStore mPreferenceStore = new PreferenceStore(mContext);
        RtmSubscribeRequest mSubscribeRequest = new RtmSubscribeRequest();
        mSubscribeRequest.setSocketId(mSocketID);
        Log.d(TAG, "subscribeApiCall: " + mRoomName);
        mSubscribeRequest.setRoomName(mRoomName);
        mSubscribeRequest.setSource("android");
        // Any join type other than INCOMING, including null when connect was never called, reports
        // the call as already connected.
        mSubscribeRequest.setCallConnected(mCallConnectionType != JoinType.INCOMING);

        boolean mIsLogged = mPreferenceStore.getSharedPreferences().getBoolean("is_logged_in", false);

        // Guests get a fresh random id on every subscribe, so each reconnect presents a different
        // guest id.
        if (!mIsLogged) {
            mSubscribeRequest.setGuestId(UUID.randomUUID().toString());
        }


        ApiService apiService = getApi(mPreferenceStore);
        Call<ChannelSubscriptionResponse> subscribeCall = apiService.subscribeApiCall(mSubscribeRequest);

        subscribeCall.enqueue(new Callback<ChannelSubscriptionResponse>() {
            @Override
            public void onResponse(Call<ChannelSubscriptionResponse> call, Response<ChannelSubscriptionResponse> response) {
                AppLogger.debug(TAG, "CALL STATUS CHECK code:" + response.code()
                        + "\nresp: " + (response.body() != null ? response.body().toString() : ""));

                // Only a 200 with a body counts; other codes and network failures are just logged,
                // leaving mIsSubscribed false and sending no "socket_connected" broadcast.
                if (response.code() == 200 && response.body() != null) {
                    ChannelSubscriptionResponse mSubscriptionResponse = response.body();
                    ChannelSubscriptionData mData = mSubscriptionResponse.getData();
                    mChannelID = mData.getChannelId();

                    // An exception here leaves mIsSubscribed false, but the broadcast and
                    // user-info message below still go out.
                    try {
                        mRoomStatusChannelId = mData.getRoomStatusChannelId();
                        mIsSubscribed = true;
                        AppLogger.debug(TAG, "CALL STATUS CHECK code:" + mChannelID + " : " + mRoomStatusChannelId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("socket_connected"));

                    // Sent only after subscribing, and sendMessage drops it if the socket has
                    // since lost its connection.
                    String mUserInfo = PayloadBuilder.getInstance(mContext).constructUserInfo(false, false, false, false, true);
                    sendMessage(mUserInfo);

                    if (mCallConnectionType == JoinType.INCOMING) {
                        String payload = PayloadBuilder.getInstance(mContext).constructCallStatus("ringing");
                        // getInstance returns the same singleton and reassigns mContext and
                        // mRoomName to the values they already hold.
                        ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(payload);
                    }
                }
            }

            @Override
            public void onFailure(Call<ChannelSubscriptionResponse> call, Throwable t) {
                AppLogger.debug(TAG, t.getMessage());
            }
        });
    }

    @Override
    public void connect(JoinType callConnectionType) {
        // The type is stored even when already connected, so the next subscribe uses the latest
        // join type.
        mCallConnectionType = callConnectionType;

        // mIsConnected stays false until onOpen, so a second connect during the handshake builds
        // another socket and replaces the field; the older one's callbacks then stop at their
        // guards.
        if (!mIsConnected) {
            initializeWebSocket();
        }
    }

    @Override
    public void disconnect() {
        // close makes the library call onClose; since the field still points at this socket,
        // onClose clears the flags and reconnects if "is_on_call" is still true and the network is
        // up.
        mIsSubscribed = false;
        if (mIsConnected) {
            mWebSocketClient.close();
        }

        mIsConnected = false;
    }

    /**
     * Builds a new client every time and replaces the field. This is also the reconnect path that
     * onClose uses, also after an error.
     */
    @Override
    public void initializeWebSocket() {
        URI uri = null;

        try {
            uri = new URI(ApiConfig.WEB_SOCKET_CONNECTION_URL);

            // The library runs these callbacks on its own thread, so the static flags are written
            // from there.
            mWebSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake mServerHandshake) {
                    AppLogger.info(TAG, "=====================================             Socket is Connected             ===================================== : " + mServerHandshake);
                    mIsConnected = true;
                }

                @Override
                public void onMessage(String message) {
                    AppLogger.info(TAG, "=====================================             On Message             ===================================== : " + message);
                    // Every text frame goes through parseChannelMessage, including the
                    // server-connect that starts subscribing.
                    parseChannelMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    AppLogger.info(TAG, "=====================================             On Close             ===================================== : " + reason + "   :  " + code + "     :     " + remote);
                    // A socket that a newer one has replaced leaves the shared state to that one
                    if (mWebSocketClient != this) {
                        return;
                    }
                    // Flags are cleared before the reconnect check so sendMessage stops sending at
                    // once.
                    mIsConnected = false;
                    mIsSubscribed = false;
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("connect", Context.MODE_PRIVATE);

                    // Reconnect while a call is still running and the network is back
                    if (sharedPreferences.getBoolean("is_on_call", false) && new DeviceUtils().isNetworkAvailable(mContext)) {
                        // The new socket replaces the field, so later callbacks from this closed
                        // one are ignored.
                        initializeWebSocket();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Same guard as onClose: errors from a replaced socket leave the shared flags
                    // alone.
                    if (mWebSocketClient != this) {
                        return;
                    }
                    mIsConnected = false;
                    mIsSubscribed = false;
                    AppLogger.info(TAG, "=====================================             On Error             =====================================" + ex.getMessage());
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("connect", Context.MODE_PRIVATE);

                    // The socket is closed rather than replaced: onClose, which follows the error,
                    // reconnects once, and no second socket is left open.
                    if (sharedPreferences.getBoolean("is_on_call", false) && new DeviceUtils().isNetworkAvailable(mContext)) {
                        close();
                    }
                }
            };

            // The factory constructor can throw the two security exceptions caught below; in that
            // case connect is never reached and mIsConnected stays false.
            mWebSocketClient.setSocketFactory(new TlsSocketFactory());
            // Returns without waiting; the handshake completes in the background and onOpen then
            // sets the flag.
            mWebSocketClient.connect();

        } catch (URISyntaxException e) {
            // A malformed URL leaves mWebSocketClient pointing at any earlier client and starts
            // nothing.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isChannelConnected() {
        return mIsConnected;
    }

    /**
     * Sends a "muted" message to one participant's own channel, built as
     * "connect/<room>/<socketID>"; room "abc" and socket "s1" give "connect/abc/s1".
     */
    public void muteParticipant(String socketID) {
        String userName = mSharedPreferences.getString("user_first_name", mUserName);
        String userImage = mSharedPreferences.getString("user_img_url", mUserImage);

        JSONObject payload = new JSONObject();
        try {

            JSONObject from = new JSONObject();
            from.put("name", userName);
            from.put("id", mLocalIdentity);

            JSONObject data = new JSONObject();
            data.put("from", from);
            data.put("imageUrl", userImage);

            payload.put("type", "muted");
            payload.put("data", data);
            payload.put("channel", "connect/" + mRoomName + "/" + socketID);


        } catch (JSONException e) {
            // On a JSON error the partly filled payload is still sent below.
            e.printStackTrace();
        }

        mInstance.sendMessage(payload.toString());
    }

    @Override
    public void parseChannelMessage(String message) {
        // Every message needs a "data" object and a "type" string; if either is missing the
        // JSONException drops the message, even for types that never read data.
        try {
            JSONObject mResponseObject = new JSONObject(message);
            JSONObject data = mResponseObject.getJSONObject("data");

            String mType = mResponseObject.getString("type");
            // {"data":{"socketId":"2xdjG08elXxOfNZNAAMs"},"type":"server-connect","channel":""}
            AppLogger.error(TAG, " ----- MESSAGE TYPE ---- " + mType);
            Intent broadcast = null;
            String userId;
            // Types not listed here fall through with no effect.
            switch (mType) {

                case "server-connect":
                    subscribeApiCall(data.getString("socketId"));
                    break;

                case "server-subscriptionresponse":
                    // No action needed
                    break;
                case "muted":
                    // For this type userInfo sits at the top level of the message, not inside
                    // data.
                    JSONObject userInfo = mResponseObject.getJSONObject("userInfo");
                    userId = userInfo.getString("userId");
                    broadcast = new Intent("action_muted").putExtra("participant_id", userId);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                    break;

                case "muteParticipant":
                    JSONObject userInfoMute = mResponseObject.getJSONObject("userInfo");
                    userId = userInfoMute.getString("userId");
                    // The user id may carry a prefix separated by "/"; only the part after it identifies the participant
                    if (userId.contains("/")) {
                        // Only the second segment is kept: "room/alice" gives "alice", and "a/b/c"
                        // gives "b".
                        String identity = userId.split("/")[1];
                        broadcast = new Intent("action_muted").putExtra("participant_id", identity);
                    } else {
                        broadcast = new Intent("action_muted").putExtra("participant_id", userId);
                    }
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                    break;

                case "message":

                    broadcast = new Intent("new_message");

                    // The received text is not forwarded; receivers only learn that a message
                    // arrived.
                    broadcast.putExtra("message", "");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                    break;

                case "speakingInfo":
                    AppLogger.debug(TAG, "Speaker info ");

                    // Without speakingInfo the message is ignored; a speakingInfo lacking "id" or
                    // "isSpeaking" throws and drops the message.
                    if (data.has("speakingInfo")) {

                        AppLogger.debug(TAG, "SPEAKER INFO " + "Socket Participant ID" + data.getJSONObject("speakingInfo").getString("id"));

                        broadcast = new Intent("action_speaker_info")
                                .putExtra("participant_id", data.getJSONObject("speakingInfo").getString("id"))
                                .putExtra("is_participant_speaking", data.getJSONObject("speakingInfo").getBoolean("isSpeaking"));

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
                    }
                    break;

                case "server-newsubscriber":
                    if (data.has("participant")) {
                        JSONObject mParticipant = data.getJSONObject("participant");
                        // A participant that fails to map throws a Jackson exception caught below,
                        // and no broadcast is sent.
                        ParticipantJDO mParticipantJDO = new ObjectMapper().readValue(mParticipant.toString(), ParticipantJDO.class);
                        broadcastNewUserDetails(mParticipantJDO);
                    }
                    break;

                case "updateParticipantInfo":

                    // &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&   REPLY BACK INFORMATION CODE FOR JOIN  &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
                    boolean mNeedsAck;

                    // A missing flag means the joinee expects no reply.
                    if (data.has("needsAcknowledgement")) {
                        mNeedsAck = data.getBoolean("needsAcknowledgement");
                    } else {
                        mNeedsAck = false;
                    }

                    AppLogger.debug(TAG, "Joinee needs Acknowledgement " + mNeedsAck);

                    if (mNeedsAck) {
                        // The reply reports the current audio-muted and video-disabled state from
                        // VideoCallActivity so the joinee can show it.
                        String mUserInfoUpdate = PayloadBuilder.getInstance(mContext).constructUserInfo(false, VideoCallActivity.isAudioMuted(), VideoCallActivity.isVideoDisabled(), false, false);
                        sendMessage(mUserInfoUpdate);
                    }
                    // &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&  REPLY BACK INFORMATION CODE FOR JOIN  &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&


                    if (data.has("participant")) {
                        JSONObject mParticipant = data.getJSONObject("participant");
                        ParticipantJDO mParticipantJDO = new ObjectMapper().readValue(mParticipant.toString(), ParticipantJDO.class);
                        broadcastNewUserDetails(mParticipantJDO);
                    }
                    break;
                // All three end the call on this side: receivers are told it is cancelled and the
                // socket is closed.
                case "cancelled":
                case "rejected":
                case "answered":
                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    mLocalBroadcastManager.sendBroadcast(new Intent("action_call_cancelled"));
                    // the caller's call screen ends the call when the callee refuses it
                    if (mType.equals("rejected"))
                        mLocalBroadcastManager.sendBroadcast(new Intent("action_call_rejected").putExtra("room_name", data.optString("roomName", mRoomName)));

                    // onClose may open a new socket right away if the "is_on_call" preference is
                    // still true.
                    disconnect();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(String message) {

        if (message != null && !message.trim().equalsIgnoreCase("") && mIsConnected) {
            AppLogger.info(TAG, "______________________________________________________________        Valid message to send        ______________________________________________________________ ");
            AppLogger.info(TAG, "The sending Message is : " + message.trim());
            mWebSocketClient.send(message.trim());
        }
    }

    /**
     * Broadcasts this user's name, image, identity and screen-share state to the whole room
     * channel "connect/<room>", unlike muteParticipant, which addresses one participant.
     */
    public void sendUpdateToAllSubscribers() {
        String userName = mSharedPreferences.getString("user_first_name", mUserName);
        String userImage = mSharedPreferences.getString("user_img_url", mUserImage);
        boolean isScreenCast = VideoCallService.mScreenShareRunning;

        JSONObject payload = new JSONObject();

        try {
            JSONObject updateDetails = new JSONObject();
            updateDetails.put("identity", mLocalIdentity);
            updateDetails.put("name", userName);
            updateDetails.put("imageUrl", userImage);
            updateDetails.put("screenShared", isScreenCast);

            JSONObject dataJSON = new JSONObject();
            dataJSON.put("updateDetails", updateDetails);

            payload.put("data", dataJSON);
            payload.put("type", "updateParticipant");
            payload.put("channel", "connect/" + mRoomName);

            mInstance.sendMessage(payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * These setters write static fields through this, so the new value is seen by every reader,
     * not just this instance.
     */
    public void setChannelID(String mChannelID) {
        this.mChannelID = mChannelID;
    }

    public void setIsSubscribed(boolean mIsSubscribed) {
        this.mIsSubscribed = mIsSubscribed;
    }

    public void setRoomStatusChannelId(String mRoomStatusChannelId) {
        this.mRoomStatusChannelId = mRoomStatusChannelId;
    }
}
