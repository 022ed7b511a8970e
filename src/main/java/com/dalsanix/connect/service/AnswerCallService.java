package com.dalsanix.connect.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anywhere.link.R;
import com.dalsanix.connect.helper.CircleBitmapHelper;
import com.dalsanix.connect.helper.PayloadBuilder;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.ui.activities.IncomingCallActivity;
import com.dalsanix.connect.ui.activities.VideoCallActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

/**
 * Android Service class to show the Call Notification
 */
public class AnswerCallService extends Service {

    private final String TAG = "AnswerCallService";

    /**
     * Object of PayloadBuilder class
     */
    private PayloadBuilder mConstructPayloadHelper;

    /**
     * Object of SharedPreferences class
     */
    private SharedPreferences mPreference;

    /**
     * Object of Context class
     */
    private Context mContext;


    /**
     * Bundle instance to hold the call data
     */
    private Bundle mCallData;


    /**
     * String variable to hold the room name of the call
     */
    private String mRoomName;

    /**
     * String variable to hold the caller image url.
     */
    private String mCallerImage;

    /**
     * String variable to hold the caller name
     */
    private String mCallerName;

    /**
     * String variable to hold the unique id
     */
    private String mUniqueID;

    /**
     * String variable to hold the type of call video/voice
     */
    private String mType;

    /**
     * Boolean variable to hold if it is peer to peer
     */
    private Boolean mIsPeerToPeer;

    /**
     * Long Variable to hold the Timestamp
     */
    private Long mTimeStamp;

    /**
     * String Variable to hold the ID of the Caller
     */
    private String mCallerID;

    /**
     * Object of class Ringtone
     */
    private Ringtone mRingtonePlayer;

    private PreferenceStore mPrefHelper;

    private Runnable mCallEndRunnable;

    private Handler  mCallEndHandler;

    /**
     * Random token carried by the answer/decline notification actions
     */
    private final String mCallActionToken = UUID.randomUUID().toString();

    /**
     * Method that tells the Service binder is not allowed
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the notification build off the main thread because it may download the caller image
     * over the network before building the notification.
     */
    class ShowIncomingCallTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Display Notification
            showIncomingCallNotification();
            return null;
        }
    }


    /**
     * Method called when service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        mConstructPayloadHelper  = PayloadBuilder.getInstance(mContext);
        mPrefHelper = new PreferenceStore(mContext);
        mPreference = mPrefHelper.getSharedPreferences();
        mRingtonePlayer = RingtoneManager.getRingtone(this,
                Settings.System.DEFAULT_RINGTONE_URI);

        //Register to Accept/Decline Call
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction("answer_video_call");
        callFilter.addAction("decline_video_call");
        callFilter.addAction("stop_ring_tone");
        registerReceiver(mCallAnswerReceiver, callFilter);

        //Register for socket connected and call cancelled receiver
        IntentFilter socketFilter = new IntentFilter();
        socketFilter.addAction("socket_connected");
        socketFilter.addAction("action_call_cancelled");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCustomReceiver, socketFilter);
    }

    /**
     * Method called when Service is destroyed
     */
    @Override
    public void onDestroy() {
        // A call that ended before the timeout leaves no timeout to run on the stopped service
        if (mCallEndHandler != null) {
            mCallEndHandler.removeCallbacks(mCallEndRunnable);
        }
        unregisterReceiver(mCallAnswerReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCustomReceiver);
        super.onDestroy();
    }

    /**
     * Method called when service is started using intent with data
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects the "call_data" bundle put by the messaging service; a start intent without it
        // fails on the next line.
        mCallData = intent.getBundleExtra("call_data");
        mRoomName = mCallData.getString("room_name");
        mCallerImage = mCallData.getString("user_image_url");
        mCallerName = mCallData.getString("caller_name");
        mUniqueID = mCallData.getString("uniqueId");
        mType = mCallData.getString("call_type");
        // Missing keys give false and 0 here, because the bundle returns primitive defaults.
        mIsPeerToPeer = mCallData.getBoolean("is_peer_to_peer");
        mTimeStamp = mCallData.getLong("timestamp");
        mCallerID = mCallData.getString("caller_id");

        mCallEndHandler = new Handler();

        // Fires once after the timeout, unless the service is destroyed first. If no call has been
        // taken by then, the caller is told the call went unanswered and ringing stops; the service
        // stops either way.
        mCallEndRunnable = () -> {
            // The "is_on_call" preference is read as the sign that the call was answered, so an
            // answered call is not reported as unanswered here.
            if(!mPreference.getBoolean("is_on_call",false)){
                ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus(
                        "unanswered"));

                if (mRingtonePlayer.isPlaying()) {
                    mRingtonePlayer.stop();
                }
            }
            stopSelf();
        };
        // The delay is in milliseconds: 50000 gives 50 seconds of ringing before the timeout runs.
        // Each start command posts a new runnable on a new handler, and earlier ones are not
        // removed; onDestroy removes the last one.
        mCallEndHandler.postDelayed(mCallEndRunnable, 50000); // 50 seconds timeout

        // Not sticky: if the process is killed the service is not recreated, because a restart
        // without the original intent would have no call data.
        return START_NOT_STICKY;
    }

    /**
     * Broadcast receiver that starts ringing when the socket is connected
     * and stops the service when the call is cancelled
     */
    BroadcastReceiver mCustomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringing and the notification wait for the socket connection, so the "ringing" status
            // goes out on a connected socket.
            if(intent.getAction().equalsIgnoreCase("socket_connected")) {

                ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus(
                        "ringing"));
                mRingtonePlayer.play();
                // Uses the thread pool executor so this task does not queue behind other
                // AsyncTasks on the default serial executor.
                new ShowIncomingCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if(intent.getAction().equalsIgnoreCase("action_call_cancelled")){
                if (mRingtonePlayer.isPlaying()) {
                    mRingtonePlayer.stop();
                }
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("action_disconnect"));
                stopSelf();
            }
        }
    };

    /**
     * Broadcast receiver for the answer/decline actions of the notification
     */
    BroadcastReceiver mCallAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Answer and decline broadcasts must carry this service's random token, which is only
            // ever put in its own notification actions. Broadcasts without it are ignored.
            // "stop_ring_tone" is not checked.
            if (("answer_video_call".equals(action) || "decline_video_call".equals(action))
                    && !mCallActionToken.equals(intent.getStringExtra("call_action_token"))) {
                return;
            }
            if(intent.getAction().equals("answer_video_call")){
                ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus(
                        "answered"));
                Intent videoCallIntent =  new Intent(mContext, VideoCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("call_data", mCallData)
                        .putExtra("attended_incoming_call", true);
                startActivity(videoCallIntent);
            }else if(intent.getAction().equals("decline_video_call")){
                ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus(
                        "rejected"));
                ConnectWebSocketClient.getInstance(mContext, mRoomName).disconnect();
            }

            // Reached for every accepted action, including "stop_ring_tone", so any of them ends
            // ringing and stops the service.
            mRingtonePlayer.stop();
            stopSelf();
        }
    };

    /**
     * Method to display the notification for the incoming call
     */
    private void showIncomingCallNotification() {

        Intent declineIntent = new Intent("decline_video_call")
                .setPackage(getPackageName())
                .putExtra("call_action_token", mCallActionToken);
        Intent answerIntent = new Intent("answer_video_call")
                .setPackage(getPackageName())
                .putExtra("call_action_token", mCallActionToken);
        // Distinct request codes 1000, 1001 and 1002 keep the three pending intents from replacing
        // each other, since their intents would otherwise match.
        PendingIntent declinePendingIntent =
                PendingIntent.getBroadcast(this, 1000, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent answerPendingIntent =
                PendingIntent.getBroadcast(this, 1001, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

         String CHANNEL_ID = "CALL_NOTIFICATION";

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel that already exists
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "INCOMING_CALL", importance);
            notificationChannel.setDescription("Notifies the user that they are on a active call");
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("call_data",
                mCallData);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 1002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_video_on);
        notificationBuilder.setContentText("Incoming call");
        notificationBuilder.setContentTitle(mCallerName);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Sound is off on the notification because the ringtone player already rings.
        notificationBuilder.setSound(null);
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end, "Decline", declinePendingIntent));
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end, "Answer", answerPendingIntent));
        notificationBuilder.setFullScreenIntent(notificationPendingIntent, true);

        // Also skips the literal text "null", which a missing image can arrive as after passing
        // through the message data.
        if(mCallerImage != null && !mCallerImage.isEmpty() && !"null".equalsIgnoreCase(mCallerImage)) {
            // The stream is closed whether decoding and cropping succeed or throw
            try (InputStream in = new URL(mCallerImage).openConnection().getInputStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                CircleBitmapHelper helper = new CircleBitmapHelper();
                bmp = helper.getCircleBitmap(bmp);
                // A failed image load only logs the error, and the notification is still shown
                // without a large icon.
                notificationBuilder.setLargeIcon(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Notification notification = notificationBuilder.build();

        // From Android Q, or when the screen is unlocked, the call shows as a foreground
        // notification with a full-screen intent. On older locked devices the call activity is
        // opened directly instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !isScreenLocked()) {
            // The notification id 1003 is fixed, so a later call replaces this notification rather
            // than adding another.
            startForeground(1003, notification);
        }else{
            startActivity(intent);
        }
    }

    /**
     * Method to check whether screen is locked or not
     */
    private boolean isScreenLocked() {

       KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return true;
        }
        return false;
    }

}
