/*
 * Turns an incoming push data payload into a ringing call. It copies the call fields out of the
 * message. If a room name is present, isPhoneCallIdle reports true and the "is_on_call" preference
 * is false, it connects the socket to that room as an incoming join and starts AnswerCallService
 * with the fields packed into a "call_data" bundle. When the phone is not idle, a short toast
 * reports a missed call instead.
 */
package com.dalsanix.connect.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.socket.ChannelConnection;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.util.AppLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase messaging service class where it will receive the Call request notification
 */
public class AwLinkFirebaseMessagingService extends FirebaseMessagingService {


    private SharedPreferences mSP;

    private static final String TAG = "AwLinkFirebaseMessaging";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Method called when the remote firebase message is received
     *
     * @param remoteMessage : the received message carrying the call data payload
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger.debug(TAG, "onMessageReceived" + remoteMessage.getData().toString());

        // Preferences are fetched again for every message, so the field always reflects the latest
        // lookup.
        mSP = new PreferenceStore(this).getSharedPreferences();
        if (remoteMessage.getData().size() > 0) {
            AppLogger.debug(TAG, "INCOMING CALL CHECK onMessageReceived  ");
            String roomName = null, callName = null, callerImage = null, uniqueId = null;
            boolean isPeerToPeer = false;
            String type = null;
            String callerId = null;
            long timeStamp = 0;
            // Keys are matched by name and unknown keys are ignored. Any field absent from the
            // payload keeps its default: null, false or 0.
            for (String key : remoteMessage.getData().keySet()) {
                switch (key) {
                    case "room_name":
                        roomName = remoteMessage.getData().get("room_name");
                        break;
                    case "room_unique_id":
                        uniqueId = remoteMessage.getData().get("room_unique_id");
                        break;
                    case "caller_name":
                        callName = remoteMessage.getData().get("caller_name");
                        break;
                    case "caller_image_url":
                        callerImage = remoteMessage.getData().get("caller_image_url");
                        break;
                    case "type":
                        type = remoteMessage.getData().get("type");
                        break;
                    case "call_type":
                        // The payload's "call_type" only sets the peer-to-peer flag, compared
                        // without case: "PeerToPeer" gives true and "group" gives false. The
                        // bundle's "call_type" is filled from the payload's "type" instead.
                        isPeerToPeer = remoteMessage.getData().get("call_type").equalsIgnoreCase("peerToPeer");
                        break;
                    case "caller_id":
                        callerId = remoteMessage.getData().get("caller_id");
                        break;
                    case "time_stamp":
                        // A non-numeric "time_stamp" makes parseLong throw NumberFormatException,
                        // which ends handling of this message before any socket or service is
                        // started.
                        timeStamp = Long.parseLong(remoteMessage.getData().get("time_stamp"));
                        break;
                    default:
                        break;
                }
                AppLogger.debug(TAG, "FCM onMessageReceived: key : " + key + " " + remoteMessage.getData().get(key));
            }

            // Without a room name the message has no effect at all: no socket, no service and no
            // toast.
            if (!TextUtils.isEmpty(roomName)) {
                DeviceUtils deviceUtility = new DeviceUtils();
                if (deviceUtility.isPhoneCallIdle(this)) {
                    AppLogger.debug(TAG, "Is OnCall" + mSP.getBoolean("is_on_call", false));

                    // While "is_on_call" is set, a new call is not started and the call's socket
                    // is left alone, whatever room it names.
                    if (!mSP.getBoolean("is_on_call", false)) {
                        //Resetting the connection state and connecting to the room of the incoming call,
                        // only for a call that is rung
                        ConnectWebSocketClient.setIsConnected(false);
                        ConnectWebSocketClient.getInstance(this, roomName).connect(ChannelConnection.JoinType.INCOMING);
                        AppLogger.debug(TAG, "onMessageReceived Service is started ");
                        AppLogger.debug(TAG, "onMessageReceived Service  user name " + callName);
                        AppLogger.debug(TAG, "onMessageReceived Service user image " + callerImage);
                        AppLogger.debug(TAG, "onMessageReceived Service room name  " + roomName);
                        // These bundle keys are the ones AnswerCallService reads when it starts.
                        // "timestamp" and "user_image_url" differ from the payload's "time_stamp"
                        // and "caller_image_url", so renaming either side breaks the call screen
                        // data.
                        Intent intentService = new Intent(this, AnswerCallService.class);
                        Bundle callDataBundle = new Bundle();
                        callDataBundle.putString("uniqueId", uniqueId);
                        callDataBundle.putString("room_name", roomName);
                        callDataBundle.putString("caller_name", callName);
                        callDataBundle.putString("call_type", type);
                        callDataBundle.putString("caller_id", callerId);
                        callDataBundle.putBoolean("is_peer_to_peer", isPeerToPeer);
                        callDataBundle.putLong("timestamp", timeStamp);
                        callDataBundle.putString("user_image_url", callerImage);
                        intentService.putExtra("call_data", callDataBundle);
                        startService(intentService);
                    } else if (mSP.getString("current_room_name", "").equalsIgnoreCase(roomName)) {
                        // Already on a call in this room: nothing to do
                    }

                } else {
                    // Firebase delivers messages off the main thread, and a Toast must be shown
                    // from it, so the toast is posted to a main-looper Handler.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "AwLink Call Missed", Toast.LENGTH_SHORT).show());
                }
            }
        }

    }
}
