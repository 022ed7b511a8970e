/*
 * Runs one video call room as a started and bound service. onStartCommand reads the call settings
 * from its intent, creates the microphone and camera tracks, routes audio and connects to the
 * room. The room listener then drives the call: it starts a one-second call timer, joins or
 * subscribes the realtime socket channel, and, if nobody else is in the room, schedules a delayed
 * hang-up that the first arriving participant cancels. Bound screens use RoomBinder to toggle
 * media, switch between camera and screen sharing and receive UiCallbacks, while one broadcast
 * receiver handles headset, phone-call, mute, minimise and hang-up events. Call teardown goes
 * through disconnectCall, which a flag lets run only once.
 */
package com.dalsanix.connect.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.anywhere.link.R;
import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.request.RtmSubscribeRequest;
import com.dalsanix.connect.api.model.ChannelSubscriptionData;
import com.dalsanix.connect.api.model.ChannelSubscriptionResponse;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.PayloadBuilder;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.phone.PhoneCallStateListener;
import com.dalsanix.connect.util.AppLogger;
import com.dalsanix.connect.util.CameraCapturerCompat;
import com.dalsanix.connect.socket.ChannelConnection;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.twilio.video.AudioTrackPublication;
import com.twilio.video.ConnectOptions;
import com.twilio.video.EncodingParameters;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.ScreenCapturer;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;

import tvi.webrtc.voiceengine.WebRtcAudioManager;

public class VideoCallService extends Service {
    /**
     * Notification id passed to startForeground; posting again under the same id replaces the call
     * notification instead of adding a second one.
     */
    public static final int CALL_NOTIFICATION_ID = 2233;
    private static final String TAG = "VideoCallService";

    /**
     * Static, so other code can read it without binding; set by startScreenShare and cleared by
     * stopScreenShare and disconnectCall.
     */
    public static boolean mScreenShareRunning;

    /**
     * Handed to clients only after onStartCommand has run; see onBind.
     */
    private final RoomBinder mRoomBinder = new RoomBinder();
    /**
     * Local audio state to restore once a phone call ends; set by the bound UI through RoomBinder
     * and true by default.
     */
    private boolean mAudioStatusBeforePause;

    /**
     * Guard for teardown. disconnectCall sets it before telling the room to disconnect, so the
     * onDisconnected callback that follows finds it set and returns at once. onConnected also
     * reads it to drop a room that finished connecting after the user had already hung up.
     */
    private boolean mDisconnectInitiated;
    /**
     * Sent back to VideoCallActivity as the incoming_call extra when the notification is tapped.
     */
    private boolean mIsP2pCall;
    /**
     * Set only in onStartCommand; onBind refuses clients while it is false.
     */
    private boolean mIsStartedService;
    /**
     * Audio mode saved by configureAudio(true) and put back by configureAudio(false).
     */
    private int mPreviousAudioMode = -1;
    /**
     * Microphone mute state from before the call, restored on teardown.
     */
    private boolean mPreviousMicrophoneMute;
    /**
     * A TimerTask can be scheduled only once, and a second schedule call throws
     * IllegalStateException. This flag makes sure the timer is started from onConnected or from
     * the first onParticipantConnected, never from both.
     */
    private boolean mTimerStarted;
    private boolean mVideoStatusBeforePause;
    private boolean isAudioEnabled;
    private boolean isVideoEnabled;
    private AudioManager mAudioManager;
    /**
     * Whole seconds of call time. CallTimerTask increments it on the Timer thread, and
     * setListenerAndInitTimer hands it to a newly bound UI.
     */
    private long mCallTimerSeconds;
    /**
     * Stored and returned through the binder only; empty until the UI sets it.
     */
    private String mLocalParticipantID = "";
    private CallBroadcastReceiver mCustomBroadCastReceiver;
    /**
     * Milliseconds to wait alone in the room before hanging up. It defaults to 60000 and is capped
     * at 60000 in onStartCommand.
     */
    private int mDisconnectCallIn;
    /**
     * Non-null while a hang-up for being alone is pending; onParticipantConnected uses that to
     * cancel it and then sets it to null.
     */
    private Handler mDisconnectCallHandler;
    private Runnable mDisconnectCallRunnable;
    /**
     * Decides when action_call_connected is broadcast: right away for incoming calls, and only
     * once a remote participant is present for outgoing ones.
     */
    private boolean mIsOutgoingCall;
    private Timer mTimer;
    private CallTimerTask mTimerUpdater;
    /**
     * Null while no screen is bound. It is set by setListenerAndInitTimer and cleared by
     * disconnectCall, so each use outside the binder checks for null.
     */
    private UiCallbacks mUiCallbacks = null;
    private LocalAudioTrack mLocalAudioTrack;
    private Room mRoom;
    private String mRoomName;
    /**
     * Participant details keyed by identity, filled from action_participant_details broadcasts; a
     * later entry for the same identity replaces the earlier one.
     */
    private Map<String, ParticipantJDO> mUserJDOMap;
    /**
     * Created by initScreenCapturer from a screen-capture permission result. startScreenShare
     * builds mScreenVideoTrack from it, and that track is non-null only while sharing.
     */
    private ScreenCapturer mScreenCapturer;
    private LocalVideoTrack mScreenVideoTrack;
    /**
     * Kept so focus is abandoned with the same request object; it stays null below Android O,
     * where the stream-based focus call is used instead.
     */
    private AudioFocusRequest mAudioFocusRequest;
    /**
     * Reports native phone calls; unregistered in onDestroy with LISTEN_NONE.
     */
    private PhoneCallStateListener mPhoneCallStateListener;

    /**
     * Promotes the service to the foreground with an ongoing call notification. Tapping it reopens
     * VideoCallActivity with re_opening and the stored call data. Its Hang Up action sends a
     * broadcast that CallBroadcastReceiver turns into disconnectCall. It is reached only through
     * RoomBinder.setIsP2pAndAddNotification.
     */
    private void addNotification() {

        Intent notificationIntent = new Intent(this, VideoCallActivity.class).putExtra("incoming_call", mIsP2pCall).putExtra("re_opening", true).putExtra("call_data", mCallData);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // setPackage limits the broadcast to this app, which the RECEIVER_NOT_EXPORTED
        // registration in onCreate needs in order to receive it.
        Intent hangUpIntent = new Intent("action_connect_end_call_through_notification").setPackage(getPackageName());
        PendingIntent hangUpPendingIntent = PendingIntent.getBroadcast(this, 0, hangUpIntent, PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist only from Android O. Creating a channel with an id that
        // already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "ROOM_SERVICE_NOTIF";
            String channelName = "Call Notification";
            String channelDescription = "Notifies the user that they are on a active call";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }
        // This channel id must match the one created above, or the notification has no channel on
        // Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ROOM_SERVICE_NOTIF");
        notificationBuilder
                .setSmallIcon(R.drawable.ic_video_on)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher_notification, null)).getBitmap())
                .setContentText("You are on a Video Call")
                .setContentIntent(pendingIntent)
                .addAction(new NotificationCompat.Action(R.drawable.ic_call_end, "Hang Up", hangUpPendingIntent));

        // Must run after the service is started, so the call keeps running with the app in the
        // background.
        startForeground(CALL_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows a floating overlay window holding the first remote participant's video. The user can
     * drag it, and a tap brings the call screen forward. Any overlay already shown is removed
     * first, so at most one exists at a time. It is called only from changeHomeScreenVideo, which
     * first checks the overlay permission.
     */
    private void addVideoToHomeScreen() {
        if (this.mView != null) {
            this.mWindowManager.removeView(this.mView);
        }

        this.mView = LayoutInflater.from(this).inflate(R.layout.minimize_view_layout, null);
        // The window is not focusable, so key input stays with the app underneath. With top-start
        // gravity its first position is 0 across and 100 pixels down from the screen's top-left
        // corner.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 100;


        Log.d(TAG, "addVideoToHomeScreen: " + mView.getClass().getSimpleName());

        // One listener handles both dragging and tapping: a tap is a press followed directly by a
        // release, and any movement in between turns the gesture into a drag.
        this.mView.findViewById(R.id.video_view).setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw finger position captured at the press; each move adds the
            // finger's offset to the captured window position.
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private int initialX;
            private int mLastAction;

            // Handled actions return true and are remembered in mLastAction; any other action
            // returns false and leaves mLastAction as it was.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start of a gesture: both origins are recorded so later moves are
                        // measured from here.
                        initialX = layoutParams.x;
                        initialY = layoutParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        //As we implemented on touch listener with ACTION_MOVE,
                        //we have to check if the previous action was ACTION_DOWN
                        //to identify if the user clicked the view or not.
                        if (mLastAction == MotionEvent.ACTION_DOWN) {
                            //Open the call screen on a click.
                            Intent intent = new Intent(VideoCallService.this, VideoCallActivity.class);
                            // NEW_TASK is required to start an activity from a service context,
                            // and REORDER_TO_FRONT brings an existing call screen forward instead
                            // of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinate
                        if (mView != null) {
                            mWindowManager.updateViewLayout(mView, layoutParams);
                        }
                        break;
                    // Other actions, such as a cancel, are not consumed and do not count toward
                    // the tap check.
                    default:
                        return false;
                }
                // Only the action just before the current one is kept. DOWN directly followed by
                // UP counts as a tap, while a single MOVE in between, however small, makes it a
                // drag.
                mLastAction = event.getAction();
                return true;
            }
        });

        // The view is attached before its child views are looked up and filled with video.
        this.mWindowManager.addView(this.mView, layoutParams);

        // The placeholder image covers the case where no remote video can be rendered.
        VideoView videoView = mView.findViewById(R.id.video_view);
        ImageView placeholderImg = mView.findViewById(R.id.placeholder_img);
        // Only the first remote participant's first video track is shown in the overlay. With
        // nobody in the room, or no track of theirs to show (camera off, or not subscribed), the
        // placeholder image is shown instead.
        if (mRoom.getRemoteParticipants().size() > 0 && !mRoom.getRemoteParticipants().get(0).getVideoTracks().isEmpty()
                && mRoom.getRemoteParticipants().get(0).getVideoTracks().get(0).getVideoTrack() != null) {
            // The remote track draws into the overlay's VideoView from now on.
            mRoom.getRemoteParticipants().get(0).getVideoTracks().get(0).getVideoTrack().addRenderer(videoView);
            placeholderImg.setVisibility(View.GONE);
        } else {
            placeholderImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subscribes this device to the call's realtime channel over HTTP. It runs from onConnected
     * only when the socket is already connected and the join type is INCOMING. On a 200 response
     * with a body it stores the caller and room-status channel ids on the socket client, marks it
     * subscribed and sends a user-info payload. Every HTTP response then leads to an "answered"
     * call status over the socket; a network failure is only logged.
     */
    private void callSubscribeTask() {
        final ConnectWebSocketClient webSocketClient = ConnectWebSocketClient.getInstance(mContext, mRoomName);

        PreferenceStore preferenceStore = new PreferenceStore(mContext);
        RtmSubscribeRequest rtmRequest = new RtmSubscribeRequest();
        // The current socket id ties this subscription to the live socket connection.
        rtmRequest.setSocketId(ConnectWebSocketClient.getSocketID());
        rtmRequest.setRoomName(mRoomName);
        rtmRequest.setSource("android");
        rtmRequest.setCallConnected(true);

        //A user who is not logged in is sent with a random guest id.
        boolean isloggedIn = preferenceStore.getSharedPreferences().getBoolean("is_logged_in", false);
        if (!isloggedIn) {
            // A fresh random id is made on every call, so a guest gets a different id each time.
            rtmRequest.setGuestId(UUID.randomUUID().toString());
        }

        // Reuses the service's cached ApiService; see getApi.
        ApiService api = getApi(preferenceStore);

        // enqueue returns at once, and Retrofit on Android delivers the callbacks on the main
        // thread.
        api.subscribeApiCall(rtmRequest).enqueue(
                new Callback<ChannelSubscriptionResponse>() {
                    @Override
                    public void onFailure(Call<ChannelSubscriptionResponse> call, Throwable th) {
                        // On a network failure nothing is sent over the socket, not even the
                        // answered status.
                        AppLogger.debug(TAG, th.getMessage());
                    }

                    @Override
                    public void onResponse(Call<ChannelSubscriptionResponse> call, Response<ChannelSubscriptionResponse> response) {

                        AppLogger.debug(TAG, "CALL STATUS CHECK code:" + response.code() + "\nresp: " + (response.body() != null ? response.body().toString() : ""));
                        // Only an exact 200 with a body stores the channel ids. Any other code,
                        // such as 201 or 500, skips this block but still reaches the answered
                        // status below.
                        if (response.code() == 200 && response.body() != null) {
                            ChannelSubscriptionData subscriptionData = response.body().getData();
                            String callerChnl = subscriptionData.getChannelId();
                            String statusChnl = subscriptionData.getRoomStatusChannelId();

                            webSocketClient.setChannelID(callerChnl);
                            webSocketClient.setIsSubscribed(true);
                            webSocketClient.setRoomStatusChannelId(statusChnl);
                            // Sent only after the channel ids are set, so it goes out on the
                            // channel just subscribed.
                            String msg = PayloadBuilder.getInstance(mContext).constructUserInfo(false, false, false, false, true);
                            webSocketClient.sendMessage(msg);

                        }

                        //Report the call as answered over the socket
                        String msg = PayloadBuilder.getInstance(mContext).constructCallStatus("answered");
                        // Runs for every HTTP response, successful or not.
                        webSocketClient.sendMessage(msg);
                    }
                });

    }

    /**
     * Enabling saves the current mode and mute state, takes audio focus, switches to communication
     * mode, unmutes and routes audio to the right output. Disabling puts back the values saved by
     * the last enable and gives up focus. connectToRoom enables it before joining; disconnectCall
     * disables it.
     */
    private void configureAudio(boolean enable) {
        if (enable) {
            // Read before setMode below changes it, or the mode restored on teardown would be the
            // call mode itself.
            this.mPreviousAudioMode = this.mAudioManager.getMode();
            requestAudioFocus();
            this.mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Captured before the unmute below, for the same reason.
            this.mPreviousMicrophoneMute = this.mAudioManager.isMicrophoneMute();
            this.mAudioManager.setMicrophoneMute(false);

            // Routing is chosen after the mode switch; see handleHeadsetConnection for the order
            // of preference.
            handleHeadsetConnection();
        } else {
            // Restores the mode saved at enable time.
            this.mAudioManager.setMode(this.mPreviousAudioMode);
            // Focus is given back the way it was requested
            if (this.mAudioFocusRequest != null)
                this.mAudioManager.abandonAudioFocusRequest(this.mAudioFocusRequest);
            else
                this.mAudioManager.abandonAudioFocus(null);
            this.mAudioManager.setMicrophoneMute(this.mPreviousMicrophoneMute);
        }
    }

    /**
     * Builds connection options from the fields read in onStartCommand and starts an asynchronous
     * connect. The local tracks from createLocalTracks are published on joining only if they exist
     * before this runs. Connection results arrive on the listener from roomListener.
     */
    private void connectToRoom() {
        configureAudio(true);
        // The EncodingParameters arguments are the maximum audio and video bitrates, from the
        // intent or the defaults of 64 and 500.
        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(this.mToken).encodingParameters(new EncodingParameters(this.mAudioBitRate, this.mVideoBitRate)).enableDominantSpeaker(this.mIsDominantSpeaker).enableInsights(this.mIsInsightEnabled).enableAutomaticSubscription(this.mIsAutomaticSubscription).enableNetworkQuality(this.mIsNetworkQualityEnabled).roomName(this.mRoomName);
        Log.d(TAG, "connectToRoom: " + this.mRoomName);
        if (this.mLocalAudioTrack != null) {
            connectOptionsBuilder.audioTracks(Collections.singletonList(this.mLocalAudioTrack));
        }
        if (this.mLocalVideoTrack != null) {
            connectOptionsBuilder.videoTracks(Collections.singletonList(this.mLocalVideoTrack));
        }
        // Tells WebRTC's audio layer not to use OpenSL ES on this device.
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        // Video.connect returns a Room still connecting; the listener methods read it through
        // mRoom once it has connected.
        this.mRoom = Video.connect(this, connectOptionsBuilder.build(), roomListener());
    }

    /**
     * Creates enabled microphone and camera tracks named "mic" and "camera". These names appear in
     * the publications remote participants see. The camera capturer is kept, since setVideoStatus
     * and stopScreenShare build new camera tracks from it.
     */
    private void createLocalTracks() {
        // Share your microphone
        this.mLocalAudioTrack = LocalAudioTrack.create(this, true, "mic");
        // Share your camera
        this.mCameraCapturerCompat = new CameraCapturerCompat(this, CameraCapturerCompat.getAvailableCameraSource());
        // The camera starts enabled, so video is sent as soon as the room connects.
        this.mLocalVideoTrack = LocalVideoTrack.create(this, true, this.mCameraCapturerCompat.getVideoCapturer(), "camera");
    }

    /**
     * Ends the call and stops the service. Audio settings are restored, the room disconnected, the
     * on-call preferences cleared, the socket closed, the timer cancelled and the local tracks
     * released. The UI is then told, the overlay removed and stopSelf called. It is reached from
     * hang-up actions, room failure and disconnection, the empty-room timeout, the last
     * participant leaving and onDestroy.
     */
    private void disconnectCall() {
        // Return if the call is already being disconnected
        if (this.mDisconnectInitiated) {
            return;
        }
        configureAudio(false);
        // Set before mRoom.disconnect so that onDisconnected, which calls back in here, returns at
        // the guard above.
        this.mDisconnectInitiated = true;
        if (this.mRoom != null) {
            this.mRoom.disconnect();
        }
        // commit writes synchronously, so anything reading is_on_call right after sees false.
        this.mSPEditor.putBoolean("is_on_call", false);
        this.mSPEditor.remove("current_room_name");
        this.mSPEditor.commit();

        // Closes the socket client for this room's name.
        disconnectSocketConnection();
        // The timer only exists once onConnected has run; it is cancelled whether or not it was
        // ever scheduled, so its thread ends with the call.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        Log.d(TAG, "onDisconnected: Ui Call backs" + this.mUiCallbacks);
        // Releases local tracks before the service stops; in a screen share this is the screen
        // track, since it is then held in mLocalVideoTrack.
        releaseResources();
        mScreenShareRunning = false;
        if (this.mUiCallbacks != null) {
            // The UI is told before the reference is cleared, so it hears of the hang-up only
            // once.
            this.mUiCallbacks.callDisconnected();
        }
        this.mUiCallbacks = null;
        removeVideoFromHomeScreen();
        // onDestroy follows and skips a second teardown because the guard flag is already set.
        stopSelf();
    }

    /**
     * Built once per service instance by getApi and reused for later requests.
     */
    private ApiService mAwLinkService;
    /**
     * Creates the Retrofit service on first use from the given preference store, then returns the
     * cached one.
     */
    private ApiService getApi(PreferenceStore preferenceStore) {

        if (mAwLinkService == null) {
            mAwLinkService = ApiClient.getRetrofitInstance(preferenceStore, true).create(ApiService.class);
        }
        return mAwLinkService;

    }

    /**
     * Releasing frees the microphone and camera or screen capturer. The fields are set to null so
     * binder getters see no track afterwards; getVideoStatus, for example, then returns false.
     */
    private void releaseResources() {
        if (this.mLocalAudioTrack != null) {
            this.mLocalAudioTrack.release();
            this.mLocalAudioTrack = null;
        }
        if (this.mLocalVideoTrack != null) {
            AppLogger.error(TAG, "VideoTrack Released");
            this.mLocalVideoTrack.release();
            this.mLocalVideoTrack = null;
        }
    }

    /**
     * Removes the overlay if one is shown. Setting the field to null lets addVideoToHomeScreen
     * skip the removal next time.
     */
    private void removeVideoFromHomeScreen() {
        if (this.mView != null) {
            this.mWindowManager.removeView(this.mView);
        }
        this.mView = null;
    }

    /**
     * Requests transient audio focus for voice communication. From Android O it builds an
     * AudioFocusRequest that accepts delayed gain and keeps it for abandoning later; older
     * versions use the stream-based call with STREAM_VOICE_CALL.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> {

                    })
                    .build();
            this.mAudioManager.requestAudioFocus(this.mAudioFocusRequest);

        } else {
            // On these versions mAudioFocusRequest stays null, which tells configureAudio(false)
            // to use the matching stream-based abandon call.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

    }

    /**
     * Creates the room listener that drives the call once connected: it starts the timer and
     * socket work, watches who is present and tears the call down on failure or disconnection.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(@NonNull Room room) {
                // The user hung up while the connect was in flight, so the room that has just
                // connected is disconnected at once.
                if (mDisconnectInitiated) {
                    mRoom.disconnect();
                    return;
                }
                Log.d(TAG, "onConnected: \nSID-" + mRoom.getSid() + "\n State-" + mRoom.getState() + "\n RoomName-" + mRoom.getName());

                // A new Timer and task are made per connection, since a cancelled Timer or an
                // already scheduled task cannot be scheduled again.
                mTimer = new Timer();
                mTimerUpdater = new CallTimerTask();

                // If the realtime socket is not connected yet, this device connects as JOINING; if
                // it is connected and the call came in as INCOMING, the channel subscription runs
                // instead.
                if (!ConnectWebSocketClient.getInstance(VideoCallService.this, mRoom.getName()).isChannelConnected()) {
                    initializeSocketConnection();
                } else {
                    ConnectWebSocketClient.getInstance(VideoCallService.this, mRoom.getName());
                    if (ConnectWebSocketClient.mCallConnectionType != null && ConnectWebSocketClient.mCallConnectionType == ChannelConnection.JoinType.INCOMING) {
                        callSubscribeTask();
                    }

                }
                // Incoming calls count as connected as soon as the room is joined.
                if (!mIsOutgoingCall) {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VideoCallService.this).sendBroadcast((new Intent("action_call_connected")));
                }


                // Alone in the room: a hang-up is scheduled and the timer is not started. For
                // example, with mDisconnectCallIn at 30000 the call ends 30 seconds later unless
                // someone joins first.
                if (room.getRemoteParticipants() == null || mRoom.getRemoteParticipants().size() <= 0) {
                    // new Handler() takes the looper of the thread running this callback, so the
                    // delayed hang-up runs on that same thread.
                    mDisconnectCallHandler = new Handler();
                    mDisconnectCallRunnable = new Runnable() {
                        @Override
                        public void run() {
                            disconnectCall();
                        }
                    };
                    mDisconnectCallHandler.postDelayed(mDisconnectCallRunnable, mDisconnectCallIn);
                    return;
                }
                if (mIsOutgoingCall) {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VideoCallService.this).sendBroadcast((new Intent("action_call_connected")));
                }
                // First tick after one second, then one every second, so the count holds whole
                // seconds since a remote participant was present.
                mTimer.scheduleAtFixedRate(mTimerUpdater, 1000, 1000);
                mTimerStarted = true;
            }

            @Override
            public void onReconnecting(@NonNull Room room, @NonNull TwilioException twilioException) {
                AppLogger.info(TAG, "onReconnecting call");
            }

            @Override
            public void onReconnected(@NonNull Room room) {
                AppLogger.info(TAG, "on Reconnected call");
            }

            // Failing to connect broadcasts action_call_failed before tearing down, so the UI can
            // show the failure.
            @Override
            public void onConnectFailure(@NonNull Room room, @NonNull TwilioException twilioException) {
                AppLogger.error(TAG, "EXCEPTION MESSAGE: " + twilioException.getMessage());
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VideoCallService.this).sendBroadcast(new Intent("action_call_failed"));
                disconnectCall();
            }

            // Fires for any end of the room, including a disconnect started here. In that case
            // disconnectCall returns at its guard.
            @Override
            public void onDisconnected(@NonNull Room room, TwilioException twilioException) {
                disconnectCall();
            }

            @Override
            public void onParticipantConnected(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant) {
                Log.d(TAG, "onParticipantConnected: ");

                //Someone joined, so the pending disconnect for being alone is cancelled
                if (mDisconnectCallHandler != null) {
                    // Removes the pending hang-up scheduled in onConnected.
                    mDisconnectCallHandler.removeCallbacks(mDisconnectCallRunnable);
                    mDisconnectCallHandler = null;
                    // An outgoing call that waited alone counts as connected once the first
                    // participant arrives.
                    if (mIsOutgoingCall) {
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VideoCallService.this).sendBroadcast((new Intent("action_call_connected")));
                    }


                }


                if (mUiCallbacks != null) {
                    mUiCallbacks.participantConnected(remoteParticipant);
                }
                // The participant listener is attached here only when is_app_active is false or
                // missing, so the overlay refreshes when this participant publishes video.
                if (!mSP.getBoolean("is_app_active", false)) {
                    setParticipantListener(remoteParticipant);
                }
                // Starts the timer if onConnected found the room empty. The bound UI is told to
                // start its own timer display.
                if (!mTimerStarted) {
                    mTimer.scheduleAtFixedRate(mTimerUpdater, 1000, 1000);
                    if (mUiCallbacks != null) {
                        mUiCallbacks.startTimer();
                    }
                    mTimerStarted = true;
                }
            }

            @Override
            public void onParticipantDisconnected(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant) {

                if (mUiCallbacks != null) {
                    mUiCallbacks.participantDisconnected(remoteParticipant);
                }
                // The last remote participant has left, so the call ends.
                if (room.getRemoteParticipants().size() == 0) {
                    disconnectCall();
                    changeHomeScreenVideo();
                }
            }

            @Override
            public void onRecordingStarted(@NonNull Room room) {

            }

            @Override
            public void onRecordingStopped(@NonNull Room room) {

            }
        };
    }

    /**
     * Shows or removes the floating overlay. It shows only with the overlay permission granted,
     * the room CONNECTED and is_app_active false; otherwise any overlay is removed. Below Android
     * M nothing happens. It runs on the minimised broadcast, on remote video being published and
     * when the room empties.
     */
    public void changeHomeScreenVideo() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            // A missing is_app_active preference counts as active here, so no overlay is shown in
            // that case.
            boolean minimised = this.mRoom.getState() == Room.State.CONNECTED && !this.mSP.getBoolean("is_app_active", true);
            if (minimised) addVideoToHomeScreen(); else removeVideoFromHomeScreen();
            AppLogger.error(TAG, minimised ? "connected and minimised" : "connected and Removed");
        }


    }

    /**
     * Binding works only after the service has been started with the call data; a client that
     * binds first gets null, and the service stops itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.debug(TAG, "onBind");
        if (mIsStartedService) {
            return mRoomBinder;
        } else {
            stopSelf();
            return null;
        }
    }

    /**
     * Resets per-call state, gets the audio and window managers, and registers the receiver for
     * in-app and system broadcasts. It marks the call as active in preferences and starts
     * listening for native phone call state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.mDisconnectInitiated = false;
        this.isAudioEnabled = true;
        this.isVideoEnabled = true;
        this.mTimerStarted = false;
        this.mAudioStatusBeforePause = true;
        this.mVideoStatusBeforePause = true;
        this.mIsP2pCall = false;
        this.mIsStartedService = false;
        this.mCallTimerSeconds = 0;
        this.mIsOutgoingCall = false;
        this.mUserJDOMap=new HashMap<>();
        this.mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // One receiver instance serves every registration below, so onDestroy can unregister it
        // from both the local and the system side.
        mCustomBroadCastReceiver = new CallBroadcastReceiver();
        this.mContext=this;
        IntentFilter intentFilterForVideo = new IntentFilter();
        intentFilterForVideo.addAction("action_phone_state_changed");
        intentFilterForVideo.addAction("action_video_minimized");
        intentFilterForVideo.addAction("action_muted");
        intentFilterForVideo.addAction("action_service_running_c");
        intentFilterForVideo.addAction("action_participant_details");

        // In-app events arrive through LocalBroadcastManager and never leave the process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mCustomBroadCastReceiver, intentFilterForVideo);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mCustomBroadCastReceiver,
                new IntentFilter("action_reject_call"));
        // From Android 13 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits delivery to this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCustomBroadCastReceiver, new IntentFilter("action_connect_end_call_through_notification"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCustomBroadCastReceiver, new IntentFilter("action_connect_end_call_through_notification"));
        }
        // Wired headset and Bluetooth headset changes re-run the audio routing.
        registerReceiver(mCustomBroadCastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(mCustomBroadCastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        // The "connect" preference file holds is_on_call, current_room_name and is_app_active,
        // which this service reads and writes.
        this.mSP = getSharedPreferences("connect", MODE_PRIVATE);
        this.mSPEditor = mSP.edit();
        // The call is marked as active in preferences here; the room name is stored by
        // onStartCommand, which sets it. disconnectCall clears both keys.
        this.mSPEditor.putBoolean("is_on_call", true);
        this.mSPEditor.commit();
        // If getting the window manager or registering the phone listener throws, the error is
        // printed and the call goes on without that step; a failure when the phone listener is
        // registered leaves phone calls unmonitored.
        try {
            this.mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            this.mPhoneCallStateListener = new PhoneCallStateListener(this);
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(this.mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the service is destroyed without a hang-up, the call is torn down first. After that both
     * receiver registrations and the phone listener are removed.
     */
    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy");
        if (this.mRoom != null && !mDisconnectInitiated) {
            disconnectCall();
        }
        // unregisterReceiver removes every filter registered for this receiver on the system side,
        // so one call covers the notification, headset and Bluetooth filters.
        unregisterReceiver(mCustomBroadCastReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mCustomBroadCastReceiver);
        // Registering again with LISTEN_NONE stops phone state callbacks.
        if (this.mPhoneCallStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(this.mPhoneCallStateListener, PhoneStateListener.LISTEN_NONE);
        }

        super.onDestroy();
    }

    /**
     * Passed back into the notification's reopen intent as call_data.
     */
    private Bundle mCallData;
    /**
     * Access token used to build the connect options.
     */
    private String mToken;
    private Context mContext;

    /**
     * Reads the call settings from the intent with defaults, stores the room name in preferences,
     * caps the alone timeout, creates local tracks and connects. START_NOT_STICKY means the system
     * does not restart the service after killing its process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mIsStartedService = true;
        AppLogger.debug(TAG, "onStartCommand: ");
        // The intent must be non-null here; it is read without a check.
        this.mRoomName = intent.getStringExtra("room_name");
        // Saved so other code can tell which room is active; disconnectCall removes it.
        this.mSPEditor.putString("current_room_name", this.mRoomName).commit();
        this.mAudioBitRate = intent.getIntExtra("audio_bit_rate", 64);
        this.mVideoBitRate = intent.getIntExtra("video_bit_rate", 500);
        this.mIsAutomaticSubscription = intent.getBooleanExtra("enable_automatic_subscription", false);
        this.mIsDominantSpeaker = intent.getBooleanExtra("enable_dominant_speaker", true);
        this.mIsInsightEnabled = intent.getBooleanExtra("enable_insights", true);
        this.mIsNetworkQualityEnabled = intent.getBooleanExtra("enable_network_quality", true);
        this.mToken = intent.getStringExtra("intent_access_token");
        this.mCallData = intent.getBundleExtra("call_data");
        // For example, an extra of 30000 ends an empty call after 30 seconds, and a missing extra
        // gives 60000.
        this.mDisconnectCallIn = intent.getIntExtra("disconnect_call_if_alone_in", 60000);
        this.mIsOutgoingCall = intent.getBooleanExtra("intent_is_outgoing", false);
        Log.i(TAG, "onStartCommand: " + this.mRoomName);


        // Larger values are cut down, so 120000 becomes 60000. Values at or below 60000 are kept
        // as they are; 0, for instance, makes postDelayed run the hang-up on the next loop.
        if (this.mDisconnectCallIn > 60000)
            this.mDisconnectCallIn = 60000;

        createLocalTracks();
        connectToRoom();
        // Tracks must exist before the connect, so connectToRoom can publish them on joining.
        return START_NOT_STICKY;
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.debug(TAG, "onUnBind");
        return false;
    }

    /**
     * Closes the realtime socket client for the current room's name.
     */
    public void disconnectSocketConnection() {
        ConnectWebSocketClient.getInstance(this, this.mRoom.getName()).disconnect();
    }



    /**
     * Chooses the audio output in order of preference: a Bluetooth headset over SCO, then a wired
     * headset, then the speakerphone. It runs when audio is enabled and whenever a headset plug or
     * Bluetooth connection change is broadcast.
     */
    public void handleHeadsetConnection() {
        // For Bluetooth, the speaker is turned off and an SCO link is started to carry call audio.
        if (DeviceUtils.isBluetoothHeadsetConnected()) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        } else {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            // Otherwise SCO is stopped and audio goes to a wired headset if plugged in, or to the
            // loudspeaker.
            if (mAudioManager.isWiredHeadsetOn()) {
                mAudioManager.setSpeakerphoneOn(false);
            } else {
                mAudioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Connects the realtime socket as a JOINING participant of this room.
     */
    public void initializeSocketConnection() {
        ConnectWebSocketClient.getInstance(this, this.mRoom.getName()).connect(ChannelConnection.JoinType.JOINING);
    }

    /**
     * Attaches a listener to the participant that reacts only to a newly published video track, by
     * refreshing the overlay; every other track event is left unhandled.
     */
    public void setParticipantListener(RemoteParticipant participant) {
        participant.setListener(new RemoteParticipant.Listener() {

            @Override
            public void onAudioTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack) {

            }

            @Override
            public void onAudioTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull TwilioException twilioException) {

            }

            @Override
            public void onAudioTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack) {

            }

            @Override
            public void onDataTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull TwilioException twilioException) {

            }

            @Override
            public void onDataTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onVideoTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            // Newly published remote video may now be shown in the overlay, or replace its
            // placeholder.
            @Override
            public void onVideoTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication) {
                changeHomeScreenVideo();
            }

            @Override
            public void onVideoTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication, @NonNull RemoteVideoTrack remoteVideoTrack) {

            }

            @Override
            public void onVideoTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication, @NonNull TwilioException twilioException) {

            }

            @Override
            public void onVideoTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication, @NonNull RemoteVideoTrack remoteVideoTrack) {

            }
        });

    }

    /**
     * Connection settings read in onStartCommand and applied in connectToRoom.
     */
    private int mAudioBitRate;
    private int mVideoBitRate;
    private boolean mIsAutomaticSubscription;
    private boolean mIsDominantSpeaker;
    private boolean mIsInsightEnabled;
    private boolean mIsNetworkQualityEnabled;
    /**
     * Kept for the whole call so camera tracks can be made again after video is turned off or a
     * screen share stops.
     */
    private CameraCapturerCompat mCameraCapturerCompat;
    /**
     * The track currently published as local video: the camera track, the screen track while
     * sharing, or null while video is off or after release.
     */
    private LocalVideoTrack mLocalVideoTrack;
    private SharedPreferences mSP;
    /**
     * One editor is reused for all writes; each write is followed by commit.
     */
    private SharedPreferences.Editor mSPEditor;
    /**
     * The overlay view, or null when none is shown.
     */
    private View mView;
    private WindowManager mWindowManager;

    /**
     * Callbacks the bound screen implements. The service calls them on timer, participant, media
     * and hang-up events, and only while a listener is set.
     */
    public interface UiCallbacks {
        void localVideoTrackUpdate(LocalVideoTrack localVideoTrack, LocalAudioTrack localAudioTrack);

        void onAudioStateChanged(String participantId);

        void addRendererToLocalVideoView(VideoTrack videoTrack);

        void removeRenderers(VideoTrack videoTrack);

        void currentTimerValue(long seconds);

        void startTimer();

        void callDisconnected();

        void participantConnected(RemoteParticipant remoteParticipant);

        void participantDisconnected(RemoteParticipant remoteParticipant);

        void videoAndAudioStateChanged();
    }

    /**
     * Gives a bound screen control of the running call. Several methods use mRoom,
     * mLocalAudioTrack or mUiCallbacks without null checks, so they expect a connected call with
     * local tracks and, for screen sharing, a listener already set.
     */
    public class RoomBinder extends Binder {


        public void disconnectFromRoom() {
            disconnectCall();
        }

        /**
         * Reports whether the microphone track is enabled; after teardown the track is null.
         */
        public boolean getAudioStatus() {
            return mLocalAudioTrack.isEnabled();
        }

        public CameraCapturerCompat getCameraCapturer() {
            return mCameraCapturerCompat;
        }

        public String getLocalParticipantID() {
            return mLocalParticipantID;
        }

        public LocalVideoTrack getLocalVideoTrack() {
            return mLocalVideoTrack;
        }

        public Room getRoom() {
            return mRoom;
        }

        public String getRoomName() {
            return mRoomName;
        }

        /**
         * Reports whether a camera or screen track exists, not whether it is enabled. During a
         * native phone call the track is disabled but still present, so this returns true.
         */
        public boolean getVideoStatus() {
            return mLocalVideoTrack != null;
        }


        public boolean isScreenShareRunning() {
            return mScreenShareRunning;
        }

        /**
         * Enables or disables the microphone track without unpublishing it.
         */
        public void setAudioStatus(boolean status) {
            isAudioEnabled = status;
            mLocalAudioTrack.enable(status);
        }

        /**
         * Must be called to put up the foreground notification; nothing else in the service calls
         * addNotification.
         */
        public void setIsP2pAndAddNotification(boolean isP2pCall) {
            mIsP2pCall = isP2pCall;
            addNotification();

        }

        /**
         * The elapsed seconds are pushed first, so the UI timer starts from the call's real age.
         * startTimer is sent only if the timer is already running; otherwise
         * onParticipantConnected sends it once someone joins.
         */
        public void setListenerAndInitTimer(UiCallbacks listener) {
            mUiCallbacks = listener;
            mUiCallbacks.currentTimerValue(mCallTimerSeconds);
            if (mTimerStarted) {
                mUiCallbacks.startTimer();
            }
        }


        /**
         * Replaces the track reference that the other binder methods later unpublish and release.
         */
        public void setLocalVideoTrack(LocalVideoTrack localVideoTrack) {
            mLocalVideoTrack = localVideoTrack;
        }

        /**
         * Turning video on creates a fresh camera track from the kept capturer and publishes it.
         * Turning it off unpublishes, releases and clears the current track, doing nothing if none
         * exists.
         */
        public void setVideoStatus(boolean status) {
            if (status) {
                mLocalVideoTrack = LocalVideoTrack.create(VideoCallService.this, true, mCameraCapturerCompat.getVideoCapturer(), "camera");
                mRoom.getLocalParticipant().publishTrack(mLocalVideoTrack);
            } else if (mLocalVideoTrack != null) {
                mRoom.getLocalParticipant().unpublishTrack(mLocalVideoTrack);
                mLocalVideoTrack.release();
                mLocalVideoTrack = null;
            }
            isVideoEnabled = status;
        }



        /**
         * Returns the map itself, so the caller sees later additions from broadcasts.
         */
        public Map<String, ParticipantJDO> getUserJDOMap() {
            return mUserJDOMap;
        }

        public boolean getIsP2pCall() {
            return mIsP2pCall;
        }

        /**
         * Switches local video from the camera to the screen. It needs initScreenCapturer to have
         * run and a UI listener set. The UI's renderers move to the screen track first, then the
         * camera track is unpublished and the screen track published. The camera track is released
         * and the screen track is stored as mLocalVideoTrack, so the getters and teardown work on
         * it.
         */
        public void startScreenShare() {
            mScreenShareRunning = true;
            mScreenVideoTrack = LocalVideoTrack.create(VideoCallService.this, true, mScreenCapturer, "screen");

            mUiCallbacks.removeRenderers(mLocalVideoTrack);
            mUiCallbacks.addRendererToLocalVideoView(mScreenVideoTrack);
            // With the camera turned off there is no camera track to unpublish and release
            if (mRoom.getLocalParticipant() != null) {
                // With the camera turned off there is no camera track to unpublish; the screen
                // track is published either way.
                if (mLocalVideoTrack != null)
                    mRoom.getLocalParticipant().unpublishTrack(mLocalVideoTrack);
                mRoom.getLocalParticipant().publishTrack(mScreenVideoTrack);
            }
            // The camera track is released after it has been unpublished.
            if (mLocalVideoTrack != null)
                mLocalVideoTrack.release();
            mLocalVideoTrack = null;
            // From here on the screen track is both mScreenVideoTrack and mLocalVideoTrack.
            mLocalVideoTrack = mScreenVideoTrack;
            mUiCallbacks.localVideoTrackUpdate(mLocalVideoTrack, mLocalAudioTrack);

        }

        /**
         * Switches back to a new camera track, publishing it before the screen track is
         * unpublished from the UI and released. With no screen track nothing changes apart from
         * the flag.
         */
        public void stopScreenShare() {
            mScreenShareRunning = false;
            // mLocalVideoTrack still points at the screen track here. It is overwritten below, and
            // the screen track is released through mScreenVideoTrack.
            if (mScreenVideoTrack != null) {

                mLocalVideoTrack = LocalVideoTrack.create(VideoCallService.this, true, mCameraCapturerCompat.getVideoCapturer(), "camera");
                mUiCallbacks.addRendererToLocalVideoView(mLocalVideoTrack);
                if (mRoom.getLocalParticipant() != null) {
                    mRoom.getLocalParticipant().unpublishTrack(mScreenVideoTrack);
                    // Unpublishing the screen track before publishing the camera track avoids
                    // publishing two video tracks at once.
                    mRoom.getLocalParticipant().publishTrack(mLocalVideoTrack);
                }
                mUiCallbacks.removeRenderers(mScreenVideoTrack);
                // Released after the UI has dropped its renderer, and set to null so a second stop
                // does nothing.
                mScreenVideoTrack.release();
                mScreenVideoTrack = null;
                mUiCallbacks.localVideoTrackUpdate(mLocalVideoTrack, mLocalAudioTrack);
            }
        }

        /**
         * The two setters store the state that the phone-call handler restores when a native call
         * ends.
         */
        public void setAudioStatusBeforePause(boolean audioEnabled) {
            mAudioStatusBeforePause = audioEnabled;
        }

        public void setVideoStatusBeforePause(boolean videoEnabled) {
            mVideoStatusBeforePause = videoEnabled;
        }

        /**
         * Getters return the stored pre-pause states, true unless the UI has set them.
         */
        public boolean getAudioStatusBeforePause() {
            return mAudioStatusBeforePause;
        }

        public boolean getVideoStatusBeforePause() {

            return mVideoStatusBeforePause;
        }

        public ScreenCapturer getScreenCapturer() {
            return mScreenCapturer;
        }

        public void setLocalParticipantID(String localParticipantID) {
            mLocalParticipantID = localParticipantID;
        }

        /**
         * resultCode and intentData are the result of the screen capture permission request; this
         * must run before startScreenShare.
         */
        public void initScreenCapturer(int resultCode, Intent intentData) {
            mScreenCapturer = new ScreenCapturer(VideoCallService.this, resultCode, intentData, mScreenCapturerListener);
        }
    }

    /**
     * Passed to every ScreenCapturer created by initScreenCapturer.
     */
    private ScreenCapturer.Listener mScreenCapturerListener = new ScreenCapturer.Listener() {
        @Override
        public void onScreenCaptureError(@NonNull String errorDescription) {
        }

        @Override
        public void onFirstFrameAvailable() {
        }
    };
    /**
     * One receiver for all call events, dispatched by action string. It is registered with
     * LocalBroadcastManager for in-app actions and with the system for the notification hang-up,
     * headset and Bluetooth actions.
     */
    private class CallBroadcastReceiver extends BroadcastReceiver {
        private CallBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The app was minimised or restored, so the overlay is shown or removed to match.
            if (intent.getAction().equals("action_video_minimized")) {
                changeHomeScreenVideo();
            } else if (intent.getAction().equalsIgnoreCase("action_muted")) {
                // Mute is applied only while the microphone is on. The UI is then told which
                // participant's request caused it, from the participant_id extra.
                if (mLocalAudioTrack.isEnabled()) {
                    mLocalAudioTrack.enable(false);
                    if (mUiCallbacks != null) {
                        mUiCallbacks.onAudioStateChanged(intent.getStringExtra("participant_id"));
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                handleHeadsetConnection();
            } else if (intent.getAction().equals("action_phone_state_changed")) {
                boolean isOnCall = intent.getBooleanExtra("intent_phone_state_on_active_call", false);
                Log.d(TAG, "onReceive: Call State" + isOnCall);

                // During a native phone call, local video and audio are disabled and playback of
                // every remote audio track is paused. When that call ends, local media goes back
                // to the before-pause states rather than to the states just before the phone call,
                // and remote playback resumes. For example, if the UI stored a video state of
                // false, the camera stays off after the phone call.
                if (isOnCall) {
                    if (mLocalVideoTrack != null) {
                        mLocalVideoTrack.enable(false);
                    }
                    mLocalAudioTrack.enable(false);

                    if (mUiCallbacks != null) {
                        mUiCallbacks.onAudioStateChanged(null);
                    }

                    // A publication that is not subscribed has no track; those are skipped below.
                    for (RemoteParticipant participant : mRoom.getRemoteParticipants()) {
                        for (AudioTrackPublication audioTrackPublication : participant.getAudioTracks()) {
                            RemoteAudioTrack audioTrack = (RemoteAudioTrack) audioTrackPublication.getAudioTrack();
                            // A publication that is not subscribed has no track to pause
                            if (audioTrack != null)
                                audioTrack.enablePlayback(false);
                        }
                    }


                } else {
                    // Only the enabled flag changes; the track stays published throughout.
                    if (mLocalVideoTrack != null) {
                        mLocalVideoTrack.enable(mVideoStatusBeforePause);
                    }
                    mLocalAudioTrack.enable(mAudioStatusBeforePause);

                    for (RemoteParticipant participant : mRoom.getRemoteParticipants()) {
                        for (AudioTrackPublication audioTrackPublication : participant.getAudioTracks()) {
                            RemoteAudioTrack audioTrack = (RemoteAudioTrack) audioTrackPublication.getAudioTrack();
                            if (audioTrack != null)
                                audioTrack.enablePlayback(true);

                        }
                    }
                }

                if (mUiCallbacks != null) {
                    mUiCallbacks.videoAndAudioStateChanged();
                }
            } else if (intent.getAction().equalsIgnoreCase("action_connect_end_call_through_notification")) {
                disconnectCall();
            } else if(intent.getAction().equalsIgnoreCase("action_service_running_c")){
                // Answers an action_service_running_c query with action_service_running, so other
                // components can tell the call service is alive.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VideoCallService.this).sendBroadcast(new Intent("action_service_running"));
            }else if(intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                AppLogger.debug(TAG, "Bluetooth State : "+DeviceUtils.isBluetoothHeadsetConnected());
                handleHeadsetConnection();
            } else if (intent.getAction().equals("action_participant_details")) {
                // Details are keyed by identity; a repeat for the same identity replaces the
                // stored entry.
                ParticipantJDO participantJDO = intent.getParcelableExtra("user_jdo");
                mUserJDOMap.put(participantJDO.getIdentity(), participantJDO);
            } else if (intent.getAction().equals("action_reject_call")) {
                // A rejected call sends a call notification over the network on a background
                // thread, using the token and room name from the broadcast.
                new SendCallNotificationTask(intent.getStringExtra("firebase_caller_token"), intent.getStringExtra("room_name")).execute();
            }
        }
    }
    /**
     * Sends the call notification off the main thread, using the caller's first name and image
     * from preferences; the name defaults to "Unknown" and the image to an empty string. Errors
     * are only printed.
     */
    private class SendCallNotificationTask extends AsyncTask<Void, Void, Void> {
        String mFirebaseToken;
        String mRoomName;

        public SendCallNotificationTask(String firebaseToken, String roomName) {
            this.mFirebaseToken = firebaseToken;
            this.mRoomName = roomName;
        }

        /**
         * Any IOException or JSONException is printed, and nothing is retried or reported to the
         * UI.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                PreferenceStore preferenceStore = new PreferenceStore(VideoCallService.this);
                SharedPreferences sp = preferenceStore.getSharedPreferences();
                String callerName = sp.getString("user_first_name", "Unknown");
                String profileImgUrl = sp.getString("user_img_url", "");
                ConnectApi api = new ConnectApi(preferenceStore);
                // The response code and body are logged only.
                ApiResponse apiResponse = api.sendCallNotification(this.mFirebaseToken, this.mRoomName, callerName, false, profileImgUrl);
                AppLogger.info(TAG, "FCM Response : ==> " + apiResponse.getResponseCode() + " " + apiResponse.getResponse());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs on the Timer's background thread once a second after the timer is scheduled, and stops
     * when disconnectCall cancels the Timer.
     */
    private class CallTimerTask extends TimerTask {
        private CallTimerTask() {
        }

        @Override
        public void run() {
            // Only counts; the UI reads the value through setListenerAndInitTimer when it binds.
            mCallTimerSeconds = mCallTimerSeconds + 1;
        }
    }
}
