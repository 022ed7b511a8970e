/*
 * Shows the full-screen incoming-call screen for the call described in the launching intent's
 * "call_data" bundle, waking the device and showing over the lock screen. Unless the call type is
 * "outgoing_call", it reports "ringing" on the room's websocket channel and starts a 45-second
 * timeout that reports "unanswered" and closes the screen. It also watches the call's
 * realtime-database node, so an answer, rejection or end on another device closes it. Accepting
 * sends "answered" and hands the bundle to VideoCallActivity; denying sends "rejected" and
 * disconnects. A local "action_disconnect" broadcast closes the screen too. onDestroy undoes the
 * receiver, listener and wake lock.
 */
package com.dalsanix.connect.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anywhere.link.R;
import com.bumptech.glide.Glide;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.PayloadBuilder;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.glide.AppRequestOptions;
import com.dalsanix.connect.glide.GlideHelper;
import com.dalsanix.connect.socket.ChannelConnection;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.util.AppLogger;
import com.dalsanix.connect.jdo.FirebaseCallInfoJDO;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallActivity";

    private Context mContext;

    /**
     * Bundle read from the "call_data" extra; accept passes this same object on to
     * VideoCallActivity.
     */
    private Bundle mCallData;
    /**
     * Key of the database node roomInfo/<mUniqueId>, used both to attach the listener in onCreate
     * and to remove it in onDestroy.
     */
    String mUniqueId = null;
    String mCallerName = null;
    String mCallerImage = null;
    /**
     * Passed to every ConnectWebSocketClient.getInstance call here, so connect, status messages
     * and disconnect all go through the instance for this room.
     */
    String mRoomName = null;
    String mCallerID = null;
    long mTimeStamp = 0;

    /**
     * Stays null for "outgoing_call" calls, and so does mCallEndRunnable;
     * stopRingtoneAndRemoveCallBacks checks both before cancelling.
     */
    private Handler mCallEndHandler;
    private int mDisconnectCallIn = 60 * 1000;

    private Runnable mCallEndRunnable;

    private DatabaseReference mRealTimeDB;
    /**
     * Kept so onDestroy can detach exactly this listener from the same node.
     */
    private ValueEventListener mCallInfoListener;
    private PowerManager.WakeLock mWakeLock;
    SharedPreferences mPreference;
    PreferenceStore mPrefHelper;


    private ProgressDialog mProgressDialog;

    private String mCallType = "";

    private boolean mCallConnectedInOtherDevice = false;

    private ApiService mAwLinkService;

    private PayloadBuilder mConstructPayloadHelper;

    /**
     * Cancels the pending timeout before finishing, so the runnable cannot fire later and send
     * "unanswered" for a call already handled. finishAndRemoveTask also drops the screen from
     * recents.
     */
    private void onCallDenied() {
        stopRingtoneAndRemoveCallBacks();
        finishAndRemoveTask();
    }


    /**
     * The order matters: the ring tone is stopped and "answered" is sent while the channel is
     * still in use. The timeout is cancelled before this screen closes. VideoCallActivity then
     * starts in a new task with the original bundle and "attended_incoming_call" set to true.
     */
    public void acceptClicked(View view) {
        sendBroadcast(new Intent("stop_ring_tone"));

        ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus("answered"));
        stopRingtoneAndRemoveCallBacks();
        finishAndRemoveTask();
        startActivity(
                new Intent(this, VideoCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("call_data", mCallData).putExtra("attended_incoming_call", true)
        );
    }

    /**
     * "rejected" is sent before disconnect() so the status goes out on the still-open channel.
     * onCallDenied then cancels the timeout and closes the screen.
     */
    public void denyButtonClicked(View view) {

        sendBroadcast(new Intent("stop_ring_tone"));

        ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus("rejected"));
        ConnectWebSocketClient.getInstance(mContext, mRoomName).disconnect();
        onCallDenied();
    }


    /**
     * Joins the room's channel as INCOMING; onCreate calls this only when the channel is not
     * already connected.
     */
    public void initializeSocketConnection() {
        ConnectWebSocketClient.getInstance(this, mRoomName).connect(ChannelConnection.JoinType.INCOMING);
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for "action_disconnect", and the match ignores case.
            if (intent.getAction().equalsIgnoreCase("action_disconnect")) {
                // The call has ended: its timeout must not report it as unanswered later
                stopRingtoneAndRemoveCallBacks();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        mRealTimeDB = FirebaseDatabase.getInstance().getReference();

        mPrefHelper = new PreferenceStore(this);
        mPreference = mPrefHelper.getSharedPreferences();
        mContext = this;
        mConstructPayloadHelper = PayloadBuilder.getInstance(mContext);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This wake lock is released in onDestroy. ACQUIRE_CAUSES_WAKEUP turns the screen on when
        // the call arrives.
        mWakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TeleportVideo:WakelockTAG");
        // Acquired with no timeout. The only release is in onDestroy.
        mWakeLock.acquire();

        Window window = this.getWindow();
        // Together these flags let the call screen show and turn the display on above the lock
        // screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        Intent notificationIntent = getIntent();
        // Without extras there is no call to show, so the else branch closes the screen at once.
        if (notificationIntent != null && notificationIntent.getExtras() != null) {
            mCallData = notificationIntent.getBundleExtra("call_data");
            mUniqueId = mCallData.getString("uniqueId");
            mRoomName = mCallData.getString("room_name");
            // Defaults to "" so the equalsIgnoreCase check below never runs on null.
            mCallType = mCallData.getString("call_type", "");
            mCallerName = mCallData.getString("caller_name");
            mCallerImage = mCallData.getString("user_image_url");
            mCallerID = mCallData.getString("caller_id");
            mTimeStamp = mCallData.getLong("timestamp");

            // A channel that is already connected is reused, not opened a second time.
            if (!ConnectWebSocketClient.getInstance(this, mRoomName).isChannelConnected()) {
                initializeSocketConnection();
            }

            // For "outgoing_call" there is no ringing status, no timeout and no database watch;
            // only the caller views below are set up.
            if (!mCallType.equalsIgnoreCase("outgoing_call")) {
                mCallEndHandler = new Handler();
                mCallEndRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus("unanswered"));
                        onCallDenied();
                    }
                };
                mCallEndHandler.postDelayed(mCallEndRunnable, TimeUnit.SECONDS.toMillis(45));
                ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(mConstructPayloadHelper.constructCallStatus("ringing"));
                // The listener is removed in onDestroy. mUniqueId must be non-null, or child() throws.
                mCallInfoListener = mRealTimeDB.child("roomInfo").child(mUniqueId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        try {
                            // A missing node or missing field makes the calls below throw; the
                            // catch logs it and leaves the screen open.
                            FirebaseCallInfoJDO firebaseCallInfoJDO = snapshot.getValue(FirebaseCallInfoJDO.class);
                            AppLogger.info(TAG, "REALTIME DB : data changed : " + firebaseCallInfoJDO.getAcceptedDeviceId() + "  :   " + firebaseCallInfoJDO.getCallStatus());
                            // Changes made by this device are ignored. For example, if another
                            // device of the same user answers, the node holds that device's id and
                            // "answered", so this screen closes. Any other status, such as
                            // "ringing", leaves it open.
                            if (!firebaseCallInfoJDO.getAcceptedDeviceId().equals(DeviceUtils.getDeviceID(IncomingCallActivity.this))) {
                                if (firebaseCallInfoJDO.getCallStatus().equals("answered") || firebaseCallInfoJDO.getCallStatus().equals("rejected") || firebaseCallInfoJDO.getCallStatus().equals("ended")) {
                                    onCallDenied();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
            }

            ((TextView) findViewById(R.id.user_name_tv)).setText(mCallerName);

            // The caller image appears twice: here as a round avatar with a placeholder, and below
            // blurred as the background.
            GlideHelper.with(this).load(mCallerImage).placeholder(R.drawable.placeholder_round_layer).circleCrop().
                    into(((ImageView) findViewById(R.id.user_image_round)));

            // Blur radius 25 softens the same image into a backdrop behind the controls.
            Glide.with(this).load(mCallerImage).apply(AppRequestOptions.bitmapTransform(new BlurTransformation(25))).into(((ImageView) findViewById(R.id.user_img_bg)));

            // Registered only in this branch, after the call state above is set up.
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("action_disconnect"));
        } else {
            // No call data was given, so the screen closes without ringing or reporting anything.
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Null when the call was "outgoing_call" or no extras arrived, since then no listener was
        // attached.
        if (mCallInfoListener != null) {
            mRealTimeDB.child("roomInfo").child(mUniqueId).removeEventListener(mCallInfoListener);
        }
        // Balances the acquire in onCreate.
        mWakeLock.release();

    }

    /**
     * Only cancels the 45-second timeout. The ring tone itself is stopped by the "stop_ring_tone"
     * broadcast in the click handlers.
     */
    public void stopRingtoneAndRemoveCallBacks() {

        if (mCallEndHandler != null && mCallEndRunnable != null) {
            mCallEndHandler.removeCallbacks(mCallEndRunnable);
        }

    }

}
