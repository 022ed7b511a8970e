/*
 * Runs one video call screen on the Twilio Video SDK and keeps its main view, thumbnail strip and
 * participant list in step with the room. A new call goes through a permission check and initCall,
 * then a background token request; on success it starts VideoCallService. The service's
 * "action_call_connected" broadcast leads to bindToService, and onServiceConnected then calls
 * initializeRoom, which also replays participants already in the room. A call the service already
 * holds is joined by binding directly, with no token request. Several maps keyed by participant
 * identity tie together thumbnail view ids, Participant objects, rendered tracks and display
 * records. Service callbacks, per-participant track listeners and local broadcasts all change
 * these maps on the UI thread.
 */
package com.dalsanix.connect.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;
import com.dalsanix.connect.CustomSwipeLayout;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.request.CallStatusRequest;
import com.dalsanix.connect.glide.GlideHelper;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.DialogHelper;
import com.dalsanix.connect.helper.PayloadBuilder;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.jdo.ParticipantJDO;
import com.dalsanix.connect.mvp.call_stats.CallStatsActivity;
import com.dalsanix.connect.mvp.splash.SplashActivity;
import com.dalsanix.connect.service.VideoCallService;
import com.dalsanix.connect.socket.ChannelConnection;
import com.dalsanix.connect.socket.ConnectWebSocketClient;
import com.dalsanix.connect.twilio_custom.TextureVideoView;
import com.dalsanix.connect.util.ApiConfig;
import com.dalsanix.connect.util.AppLogger;
import com.dalsanix.connect.util.CameraCapturerCompat;
import com.dalsanix.connect.util.JwtDecoder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.twilio.video.CameraCapturer;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoTrackPublication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import tvi.webrtc.RendererCommon;

/**
 * Gets call events from the service through UiCallbacks. onClick and onLongClick serve both the
 * participant thumbnails, found by their ids in mViewIDMap, and the fixed control buttons. The
 * first-frame callback hides placeholder images once video starts drawing.
 */
public class VideoCallActivity extends AppCompatActivity
        implements VideoCallService.UiCallbacks, View.OnClickListener,
        View.OnLongClickListener, TextureVideoView.FirstFrameLoadListener{

    private static final String TAG = "VideoCallActivity";

    /**
     * Static, so it survives this instance and can be read through getLocalParticipantID. It is
     * set from the identity in the access token, or taken from the binder when the activity joins
     * a running call.
     */
    private static String mLocalParticipantID;
    private String mRoomName = null, mAccessToken = null;
    private RoomServiceConnection mRoomServiceConnection;
    /**
     * Set by initCall, so later onResume calls don't run the permission check and token fetch
     * again.
     */
    private boolean mCallInitiated = false;

    private VideoCallService.RoomBinder mBinder;

    private TextureVideoView mSelfVideoView, mMainVideoView;
    private LocalVideoTrack mLocalVideoTrack;
    private Room mRoom;
    private ImageView mStopVideoIV, mMicIV,
            mSwitchCameraIV, mDisconnectCallIV,
            mShareScreenIV, mUserProfileImage ;
    private Context mContext;

    private ImageView mMainParticipantMutedIV ;

    private TextView mTimerTV, mNoOfParticipantsTV, mUserNameTV, mSetUserNameTV
            , mRoomNameTV, mPeopleCountTV , mNoParticipantsInRoomTV ;

    private RelativeLayout mTopPanel ;
    private ProgressBar mProgressBar ;

    private LinearLayout  mMembersContainer, mInviteOthersLayout , mOptionsContainerLayout ,
    mThumbnailOptionsContainerLayout, mCallParticipantsContainer ;
    private HorizontalScrollView mMembersScrollView ;

    /**
     * Posted to the UI thread by TimerUpdater on every tick, because the Timer thread may not
     * touch views.
     */
    private final TimerUIUpdater mTimerUIUpdater = new TimerUIUpdater();


    private boolean mIsPermissionAlertOpen = false;

    private Dialog mSetUserNameDialog ;
    /**
     * Pads each part of the call timer to two digits, so 5 minutes 7 seconds shows as "05:07".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("00");

    /**
     * Remote participants only, keyed by identity; the local user is never put here, so a lookup
     * for the local identity returns null.
     */
    private Map<String, Participant> mParticipantMap = new HashMap<>();
    /**
     * Remote identities in join order; the first entry takes the main view when the current main
     * participant leaves, and the size plus one is the member count shown.
     */
    private List<String> mParticipantIDList = new ArrayList<>();
    /**
     * The track each identity currently renders, in its thumbnail or in the main view; an entry is
     * removed when that video is disabled, so a missing entry means "show the placeholder".
     */
    private Map<String, VideoTrack> mParticipantVideoTrackMap = new HashMap<>();
    // participant identity -> id of that participant's thumbnail view
    private Map<String, Integer> mViewIDMap = new HashMap<>();

    /**
     * Display records (name, image, audio flag) by identity; unlike the list below, this map also
     * holds the local user's "You" record.
     */
    private Map<String, ParticipantJDO> mUserJDOMap = new HashMap<>();
    /**
     * Backing list of the participants adapter, kept in the same order the records were first
     * added; the local user is kept out.
     */
    private List<ParticipantJDO> mUserJDOList = new ArrayList<>();


    private ParticipantsAdapter mCallParticipantsAdapter ;
    private RecyclerView mCallParticipantsRV ;
    private TimerUpdater mTimerUpdater = new TimerUpdater();
    private long mCallTimerSeconds = 0;
    /**
     * Each new thumbnail takes mLastAvailableID as its view id and the counter then moves up by
     * one, so the self view gets 1001 and the first remote 1002. mGuestCount numbers unnamed
     * participants "Guest 1", "Guest 2" and so on.
     */
    private int mGuestCount = 1, mLastAvailableID = 1001,
            mLongClickViewId = 0;
    /**
     * mParticipantJoined becomes true on the first remote join and decides whether local video
     * goes to the main view or the self thumbnail. mDisconnectInitiated stops a pending token
     * result from starting the service. mDisconnectInitiatedAlready stops callDisconnected from
     * running twice at once.
     */
    private boolean mParticipantJoined = false, mDisconnectInitiated = false,
            mShouldCloseAfterCall = false, mDisconnectInitiatedAlready = false
            , mMinimized = false  ;
    private boolean mIsStaging = false ;

    private Handler mHideUiHandler;


    /**
     * While mIsAnyDialogOpened is true, a tap only closes the open menus and does not act. mIsP2P
     * marks a one-to-one call that reports its end over the socket. mIsReOpening skips both call
     * start paths in initCall.
     */
    private boolean mIsAnyDialogOpened = false, mIsP2P = false, mIsReOpening = false;

    // thumbnail view of the local participant
    private View mSelfThumbnailView ;

    /**
     * Identity shown in the large view; it is null from the first remote join until
     * addOrUpdateParticipant picks a new main participant.
     */
    private String mMainViewUserID = null ;

    private PowerManager.WakeLock mWakelock;

    private ConnectWebSocketClient mWebSocketClient;
    private FrameLayout mMainVideoDisabledPlaceHolder ;
    private DeviceUtils mCommonHelper;

    private long mCallStartTime;

    private CameraCapturerCompat mCameraCapturer;
    private VideoTrack mMainVideoTrack ;

    private FirebaseAnalytics mFireBaseAnalytics ;


    private ApiService mApiService;


    private CustomSwipeLayout mSwipeLayout;


    private ImageView mCloseCallParticipantsIV ;
    public static String mCalleeID ;


    private ConnectWebSocketClient mConnectWebSocketClient ;
    private MediaPlayer mMediaPlayer;
    private boolean mIsPrepared = false  ;

    private Bundle mCallData ;
    private String mSourceUrl = null ;

    private SharedPreferences.Editor mSPEditor ;
    private SharedPreferences mSP , mPreference;

    private Timer mTimer ;

    private CallBroadcastReceiver mCustomBroadCastReceiver;

    /**
     * Static so other classes can ask for the local mic and camera state through isAudioMuted and
     * isVideoDisabled without a reference to this activity.
     */
    private static boolean mIsAudioEnabled = true , mIsVideoEnabled = true;

    private CardView mCallRecordingLayout , mMuteYouCardView;
    private ImageView mCallRecordingIcon ;
    private TextView mZoom ;

    private String mMicBtnDesc, mCameraBtnDesc;

    /**
     * Request codes tell apart the results that come back in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int KEYGUARD_UNLOCK_REQUEST_CODE = 1002 , PERMISSION_REQUEST_CODE = 1020;

    /**
     * Hides both option menus and, if it is showing, slides the participants panel away. Tap,
     * long-click and scroll handlers call it before they act, so no more than one menu is left
     * open.
     */
    private void closeAllOpenedDialogs() {
        mIsAnyDialogOpened = false ;
        mOptionsContainerLayout.setVisibility(View.GONE);
        mThumbnailOptionsContainerLayout.setVisibility(View.GONE);
        if (mCallParticipantsContainer.getVisibility() == View.VISIBLE) {
            hideCallParticipants();
        }
    }

    public static boolean isAudioMuted() {
        return !mIsAudioEnabled ;
    }

    public static boolean isVideoDisabled(){
        return !mIsVideoEnabled ;
    }

    private static final int REQUEST_MEDIA_PROJECTION = 1003;



    /**
     * Below API 23 permissions are granted at install, so the call starts at once. Otherwise the
     * call starts only when both microphone and camera are granted. After an earlier denial the
     * alert explains why they are needed; without one the system dialog is shown, and its answer
     * comes back in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)){

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // The user denied the request before: explain why the permissions are needed.
                showPermissionAlert();


            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CODE);
            }
        }
        else {
            initCall();
        }
    }

    /**
     * mIsPermissionAlertOpen keeps a second alert from stacking on the first when both onResume
     * and a permission result ask for it. The dialog can't be cancelled, so the user must pick
     * Settings or end the call.
     */
    private void showPermissionAlert() {
        if(!mIsPermissionAlertOpen) {
            mIsPermissionAlertOpen = true ;
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .create();

            dialog.setCancelable(false);

            dialog.setMessage("Camera and Audio recording permissions needed to initiate call");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "SETTINGS", (dialog1, which) -> {
                mIsPermissionAlertOpen = false ;
                dialog.dismiss();
                // Opens this app's system details page. When the user comes back, onResume runs
                // checkPermissions again, because mCallInitiated is still false.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL CALL", (dialog1, which) -> {
                mIsPermissionAlertOpen = false ;
                dialog.dismiss();
                // Closes this activity and the ones below it in the task, so the call is dropped
                // before it starts.
                finishAffinity();
            });
            dialog.show();
        }
    }

    /**
     * A true "is_on_call" preference means the service already holds a call, so the activity binds
     * to it instead of asking for a new token. When the intent carries "re_opening", neither path
     * runs.
     */
    public void initCall() {
        mCallInitiated = true ;
        if (mSP.getBoolean("is_on_call", false)) {
            mProgressBar.setVisibility(View.GONE);
            if (!mIsReOpening) {
                bindToService();
            }
        }
        else if (!mIsReOpening) {
            // On success the token task starts the service; binding waits for the service's
            // "action_call_connected" broadcast.
            new TwilioTokenTask().execute();
        }
    }


    /**
     * The caller has checked that a record exists for pIdentity. A record with a null or empty
     * name counts as a guest and only gets a spoken announcement. For a record named "Guest 2" the
     * card reads "Guest 2 muted you", and TalkBack speaks the same words.
     */
    private void displayWhoMuted(String pIdentity){
        ParticipantJDO whoMuted = mUserJDOMap.get(pIdentity);
        boolean isGuest = (whoMuted.getName() == null || whoMuted.getName().equalsIgnoreCase(""));
        String accessibilityText = "Someone in the call ";

        if (!isGuest) {
            GlideHelper.with(this)
                    .load(whoMuted.getImageUrl())
                    .placeholder(R.drawable.ic_placeholder_contact)
                    .circleCrop()
                    .into((ImageView) mMuteYouCardView.findViewById(R.id.muted_you_iv));

            String whoMutedMessage = whoMuted.getName() + " muted you" ;

            ((TextView) mMuteYouCardView.findViewById(R.id.muted_you_tv)).setText(whoMutedMessage);
            mMuteYouCardView.setVisibility(View.VISIBLE);
            final Handler cardHideHandler = new Handler();
            // The card hides itself 3000 ms later through a handler on the main thread.
            cardHideHandler.postDelayed(() -> mMuteYouCardView.setVisibility(View.GONE), 3000);
            accessibilityText = whoMuted.getName() ;
        }

        DeviceUtils.talkBackAnnounceAccessibility(this, accessibilityText + " muted you");
    }

    /**
     * The invite link is the base URL with the room name appended, handed to the system share
     * chooser as plain text.
     */
    private void showInviteNativeShare() {

        String deepLinkUrl = ApiConfig.CONNECT_BASE_URL + mRoomName ;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, deepLinkUrl);
        startActivity(Intent.createChooser(share, "Invite Friends"));
    }

    /**
     * Refreshes an existing thumbnail's name label and image, and the main placeholder when this
     * participant holds the main view or none does. It then stores the record for remote
     * identities and refreshes the people panel. Thumbnails that don't exist yet are skipped, but
     * the record is still stored, so later calls can find it by identity.
     */
    private void updateUserDetails(ParticipantJDO pParticipantJDO){
        String identity = pParticipantJDO.getIdentity();
        if(mViewIDMap.containsKey(identity)) {
            View thumbnailView = findViewById(mViewIDMap.get(identity));

            TextView participantName = thumbnailView.findViewById(R.id.user_name_tv);
            // A blank or all-space name hides the label; getName must not be null here.
            if (!pParticipantJDO.getName().trim().equalsIgnoreCase("")) {
                participantName.setVisibility(View.VISIBLE);
                participantName.setText(pParticipantJDO.getName());

            } else {
                participantName.setVisibility(View.GONE);

            }

            ImageView participantImg = thumbnailView.findViewById(R.id.placeholder_img);

            GlideHelper.with(this)
                    .load(pParticipantJDO.getImageUrl())
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_sq_layer)
                    .into(participantImg);

            // With no main participant chosen yet, the newest details also fill the large round
            // placeholder.
            if(mMainViewUserID == null || mMainViewUserID.equalsIgnoreCase(identity)){
                ImageView mainViewPlaceholderImg = findViewById(R.id.placeholder_img);
                GlideHelper.with(this).load(pParticipantJDO.getImageUrl())
                        .placeholder(R.drawable.placeholder_round_layer)
                        .circleCrop()
                        .into(mainViewPlaceholderImg);
            }

        }


        // The local user is kept out of the list because the people count already adds one for
        // self.
        if(!pParticipantJDO.getIdentity().equalsIgnoreCase(mLocalParticipantID)) {
            mUserJDOMap.put(identity, pParticipantJDO);

            if(!mUserJDOList.contains(pParticipantJDO))
                mUserJDOList.add(pParticipantJDO);
            else{
                // contains and indexOf use the record's equals. A match is replaced at the same
                // index, so rows keep their order and don't jump to the end.
                int position = mUserJDOList.indexOf(pParticipantJDO);
                mUserJDOList.remove(position);
                mUserJDOList.add(position, pParticipantJDO);
            }
        }
        updateCallParticipantsDialog();
        mCallParticipantsAdapter.notifyDataSetChanged();
    }

    /**
     * The count adds one for the local user, so two remote records show "3 PEOPLE"; the list is
     * made invisible, not gone, when it is empty.
     */
    private void updateCallParticipantsDialog(){
        mPeopleCountTV.setText(mUserJDOList.size() + 1 + " PEOPLE");
        if(mUserJDOList.size() > 0){
            mCallParticipantsRV.setVisibility(View.VISIBLE);
        }else{
            mCallParticipantsRV.setVisibility(View.INVISIBLE);

        }

        mNoParticipantsInRoomTV.setVisibility(View.INVISIBLE);

        mCallParticipantsAdapter.notifyDataSetChanged();

    }

    /**
     * Slides the panel 500 px down while fading it out, and sets GONE only when the animation
     * ends, so it stays drawn while it moves.
     */
    private void hideCallParticipants(){
        mCallParticipantsContainer.animate().translationY(500f)
                .alpha(0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mCallParticipantsContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

    /**
     * Needs mBinder and mRoom, which onServiceConnected sets just before calling it. Publishes the
     * camera track, builds the self thumbnail, then runs participantConnected for each remote
     * already in the room, so a late bind shows everyone present.
     */
    private void initializeRoom() {
        mRoomNameTV.setText("/" + mBinder.getRoomName());

        /*
         * Share your camera
         */
        mLocalVideoTrack = mBinder.getLocalVideoTrack();
        mParticipantVideoTrackMap.put(mLocalParticipantID, mLocalVideoTrack);
        LocalParticipant localParticipant = mRoom.getLocalParticipant();
        if(localParticipant != null){
            localParticipant.publishTrack(mLocalVideoTrack);
        }
        createSelfVideoView();

        if(mRoom.getRemoteParticipants() != null && mRoom.getRemoteParticipants().size() > 0){
            for(int j = 0 ; j < mRoom.getRemoteParticipants().size() ; j++){
                participantConnected(mRoom.getRemoteParticipants().get(j));
            }
        }
    }

    /**
     * Builds the local thumbnail, hidden until a remote joins, and starts local video in the main
     * view, mirrored like a front camera preview. A vertical drag of more than 20 px moves the
     * bottom slider; GestureDetector reports distanceY as previous minus current, so a negative
     * value means the finger moved down. A single tap is passed to the click listener and a long
     * press to onLongClick.
     */
    private void createSelfVideoView(){
        mParticipantVideoTrackMap.put(mLocalParticipantID, mLocalVideoTrack);
        View selfVideoView = LayoutInflater.from(this).inflate(R.layout.thumbnail_layout, null );
        selfVideoView.setId(mLastAvailableID);

        TextureVideoView selfVideoTextureView = selfVideoView.findViewById(R.id.video_view);

        mSelfThumbnailView = selfVideoView;
        mSelfVideoView = selfVideoTextureView;
        AppLogger.error(TAG,"Adding Renderer Self");
        mSelfVideoView.setMirror(true);
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector receive the rest of the gesture;
                // with false it would see no scroll, tap or long press.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongClick(mSelfThumbnailView);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if(e1 != null && e2 != null) {
                    if (distanceY < -20) {
                        mSwipeLayout.swipeDown(false);
                    } else if (distanceY > 20){
                        mSwipeLayout.swipeUp();
                    }
                }
                return true;
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                selfVideoView.callOnClick();
                return true;
            }
        });


        selfVideoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });



        selfVideoView.setOnClickListener(this);
        selfVideoView.setVisibility(View.INVISIBLE);
        mSelfThumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.GONE);

        mMainVideoDisabledPlaceHolder.setVisibility(View.INVISIBLE);
      // Before anyone joins, local video fills the main view; participantConnected later moves it
      // to the self thumbnail.
      mLocalVideoTrack.addRenderer(mMainVideoView);
        mMainVideoView.setMirror(true);


        mMainVideoView.setFirstFrameLoadListener(this);

        selfVideoView.setVisibility(View.GONE);
        mMembersContainer.addView(selfVideoView);
        mViewIDMap.put(mLocalParticipantID, selfVideoView.getId());
        AppLogger.debug(TAG, ""+selfVideoView.getLayoutParams().width+" "+selfVideoView.getLayoutParams().height);
        // Syncs the mic icons with the binder's audio state; passing null skips the "who muted
        // you" notice.
        onAudioStateChanged(null);

        TextView mNameTV = mSelfThumbnailView.findViewById(R.id.user_name_tv);
        mNameTV.setVisibility(View.VISIBLE);
        mNameTV.setText("You");

        String imgUrl = mSP.getString("user_img_url", null);

        if(imgUrl != null && !imgUrl.equalsIgnoreCase("")){
            ImageView mSelfProfileIV = mSelfThumbnailView.findViewById(R.id.placeholder_img);
            GlideHelper.with(this).load(imgUrl)
                    .centerCrop()
                    .into(mSelfProfileIV);
        }

        // Post-increment stores the id the self view was given and moves the counter on, so the
        // next thumbnail gets a fresh id.
        mViewIDMap.put(mLocalParticipantID, mLastAvailableID++);
    }

    /**
     * Wires one remote participant's track events to the UI. Audio enable and disable flip the
     * mute icons and the list record. Video disable hides the video behind placeholders; enable
     * and subscribe re-run addOrUpdateParticipant. Unsubscribe looks for another track of the same
     * participant to show.
     */
    private void setParticipantListener(RemoteParticipant pParticipant){
        pParticipant.setListener(new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException e) {

            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

            }

            @Override
            public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

                // The large mute badge belongs only to whoever is in the main view.
                if(remoteParticipant.getIdentity().equalsIgnoreCase(mMainViewUserID))
                    mMainParticipantMutedIV.setVisibility(View.GONE);

                if(mViewIDMap.containsKey(remoteParticipant.getIdentity()))
                    ((AppCompatImageView)findViewById(mViewIDMap.get(remoteParticipant.getIdentity()))
                            .findViewById(R.id.mute_thumb_iv)).setImageResource(R.drawable.ic_mic_on_dialog);

                // indexOf returns -1 when the participant has no record yet; the bounds check then
                // skips the list update.
                int dataArrayPosition = mUserJDOList.indexOf(mUserJDOMap.get(pParticipant.getIdentity()));

                if( dataArrayPosition >= 0 && dataArrayPosition < mUserJDOList.size() ) {
                    mUserJDOList.get(dataArrayPosition).setAudioTurnedOff(false);
                    mCallParticipantsAdapter.notifyDataSetChanged();

                }


            }

            @Override
            public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
                if(remoteParticipant.getIdentity().equalsIgnoreCase(mMainViewUserID))
                    mMainParticipantMutedIV.setVisibility(View.VISIBLE);


                if(mViewIDMap.containsKey(remoteParticipant.getIdentity()))
                ((AppCompatImageView)findViewById(mViewIDMap.get(remoteParticipant.getIdentity()))
                        .findViewById(R.id.mute_thumb_iv)).setImageResource(R.drawable.ic_mic_off_dialog);

                int dataArrayPosition = mUserJDOList.indexOf(mUserJDOMap.get(pParticipant.getIdentity()));

                if( dataArrayPosition >= 0 && dataArrayPosition < mUserJDOList.size() ) {
                    mUserJDOList.get(dataArrayPosition).setAudioTurnedOff(true);
                    mCallParticipantsAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.d(TAG, "onVideoTrackDisabled: ");
                // Only acts when the participant still has a thumbnail. Its first-frame listener
                // is reset before the track is detached; addOrUpdateParticipant sets it again when
                // video comes back.
                if(mViewIDMap.get(remoteParticipant.getIdentity()) != null) {
                    findViewById(mViewIDMap.get(remoteParticipant.getIdentity()))
                            .findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);

                    TextureVideoView participantVideoView = findViewById(mViewIDMap.get(remoteParticipant.getIdentity()))
                            .findViewById(R.id.video_view);
                    participantVideoView.resetFirstFrameLoadListener();

                    removeRenderers(remoteVideoTrackPublication.getVideoTrack(), participantVideoView);

                    if (remoteParticipant.getIdentity().equals(mMainViewUserID)) {
                        mMainVideoView.resetFirstFrameLoadListener();
                        removeRenderers(remoteVideoTrackPublication.getVideoTrack(), mMainVideoView);
                        mMainVideoDisabledPlaceHolder.setVisibility(View.VISIBLE);
                    }
                }
                // Removing the track makes onFirstFrameLoaded and switchToMainVideo treat this
                // participant as having no video.
                mParticipantVideoTrackMap.remove(remoteParticipant.getIdentity());
            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.d(TAG, "onVideoTrackEnabled: ");
                // Uses the captured pParticipant, the same participant the listener was set on, to
                // render the enabled track again.
                addOrUpdateParticipant(pParticipant);
            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.d(TAG, "onVideoTrackPublished: ");

            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                Log.d(TAG, "onVideoTrackEnabled: ");
                addOrUpdateParticipant(remoteParticipant);

            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException e) {

            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.d(TAG, "onVideoTrackUnPublished: ");


            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                Log.d(TAG, "onVideoTrackDisabled: ");
                if(mViewIDMap.get(remoteParticipant.getIdentity()) != null) {
                    View thumbnailView = findViewById(mViewIDMap.get(remoteParticipant.getIdentity()));

                    thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);

                    TextureVideoView participantVideoView = thumbnailView.findViewById(R.id.video_view);
                    participantVideoView.resetFirstFrameLoadListener();

                    removeRenderers(remoteVideoTrackPublication.getVideoTrack(), participantVideoView);


                    // Picks a track that is still subscribed. With one publication it takes that
                    // track. With several, the loop keeps the last track named "camera" or
                    // "screen" that is subscribed, so with both subscribed the later one in list
                    // order wins.
                    VideoTrack videoTrack = null ;
                    List<RemoteVideoTrackPublication> remoteVideoTracks = remoteParticipant.getRemoteVideoTracks();
                    if (remoteVideoTracks!=null && remoteVideoTracks.size()> 0) {

                        if (remoteVideoTracks.size() == 1) {

                            if (remoteVideoTracks.get(0).getRemoteVideoTrack() != null) {
                                videoTrack = remoteVideoTracks.get(0).getRemoteVideoTrack();
                            }

                        } else {

                            for (int n = 0; n < remoteVideoTracks.size(); n++) {

                                RemoteVideoTrackPublication tempVideoTrackPublished = remoteVideoTracks.get(n);
                                if ((tempVideoTrackPublished.getTrackName().equals("camera") && tempVideoTrackPublished.getRemoteVideoTrack() != null) || (tempVideoTrackPublished.getTrackName().equals("screen") && tempVideoTrackPublished.getRemoteVideoTrack() != null)) {
                                    videoTrack = tempVideoTrackPublished.getRemoteVideoTrack();
                                }
                            }
                        }
                    }
                    // For the main participant the main renderer is swapped to the replacement
                    // track; for anyone else only the thumbnail changes.
                    if (remoteParticipant.getIdentity().equals(mMainViewUserID)) {

                        mMainVideoView.resetFirstFrameLoadListener();

                        removeRenderers(mMainVideoTrack, mMainVideoView);


                        if (videoTrack != null) {
                            videoTrack.addRenderer(mMainVideoView);
                            mMainVideoTrack = videoTrack ;

                            // A shared screen uses aspect fit, so the whole screen shows with
                            // bars; camera video uses aspect fill and is cropped to fill. The zoom
                            // label always offers the other mode.
                            if(mMainVideoTrack.getName().equals("screen")){

                                 mMainVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                mZoom = findViewById(R.id.zoom_tv);

                                mZoom.setText("Zoom In");
                                mZoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_in, 0,0,0);


                            }
                            else {
                                 mMainVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                                mZoom = findViewById(R.id.zoom_tv);

                                mZoom.setText("Zoom Out");
                                mZoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_out, 0,0,0);


                            }

                            mParticipantVideoTrackMap.put(remoteParticipant.getIdentity(), videoTrack);

                            mMainVideoDisabledPlaceHolder.setVisibility(View.GONE);
                        } else {

                            mMainVideoDisabledPlaceHolder.setVisibility(View.VISIBLE);
                        }
                    } else
                        if (videoTrack != null) {
                            videoTrack.addRenderer(participantVideoView);
                            mParticipantVideoTrackMap.put(remoteParticipant.getIdentity(), videoTrack);


                            thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.GONE);
                        } else {

                            thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);
                        }
                    // With no replacement track the map entry is dropped, as with a disabled
                    // track.
                    if(videoTrack == null)
                    mParticipantVideoTrackMap.remove(remoteParticipant.getIdentity());
                }
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException e) {

            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }
        });
    }


    /**
     * Decides which of the first remote thumbnail and the self thumbnail shows. With one remote,
     * whoever is in the main view loses their thumbnail: if the remote is main, the remote
     * thumbnail is hidden and self shown, else self is hidden and the remote shown. With two or
     * more remotes both are shown. With none it does nothing.
     */
    private void showOrHideThumbnail() {
        if (mParticipantIDList.size() > 0) {
            View firstParticipantView = findViewById(mViewIDMap.get(mParticipantIDList.get(0)));

            if (mParticipantIDList.size() == 1) {
                if (!mLocalParticipantID.equalsIgnoreCase(mMainViewUserID)) {
                    firstParticipantView.setVisibility(View.INVISIBLE);
                    firstParticipantView = mSelfThumbnailView ;
                } else{
                    mSelfThumbnailView .setVisibility(View.GONE);
                }
            }else{
                firstParticipantView.setVisibility(View.VISIBLE);
                firstParticipantView = mSelfThumbnailView;
            }

            firstParticipantView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches every renderer from the track, wherever it draws; the service calls it, and the
     * stop-video button uses it before turning the camera off.
     */
    @Override
    public void removeRenderers(VideoTrack videoTrack){
        AppLogger.debug(TAG, "RETURNED TO CALL:  removeRenderers");
        if(videoTrack != null){
            AppLogger.debug(TAG, "removing renderers");
            // Removed from the last one back, so the shifting list skips none of them.
            for(int i = videoTrack.getRenderers().size() - 1 ; i >= 0 ; i-- ){
                AppLogger.debug(TAG, "removing renderers :num:i: "+i);
                videoTrack.removeRenderer(videoTrack.getRenderers().get(i));
            }
        }
    }


    /**
     * Detaches only the given view from the track. Any exception is printed and swallowed so the
     * calling swap continues.
     */
    public void removeRenderers(VideoTrack videoTrack, TextureVideoView textureVideoView){
        if(videoTrack != null){

            try {
                videoTrack.removeRenderer(textureVideoView);
            }

            catch(Exception e){

                e.printStackTrace();
            }
        }
    }

    /**
     * The first-frame view sits three levels below its thumbnail root, so getParent is applied
     * three times. The root's id is looked up in mViewIDMap to find the identity. The placeholder
     * hides only if that participant's tracked video is enabled. If the root is not a known
     * thumbnail and the view is the main one, the main participant's track decides.
     */
    @Override
    public void onFirstFrameLoaded(View view) {
        View thumbnailView = (View) view.getParent().getParent().getParent();
        String identity = "";


        for(String key : mViewIDMap.keySet()){
            if(mViewIDMap.get(key) == thumbnailView.getId()){
                identity = key ;
                break;
            }
        }


        if(thumbnailView != null && mViewIDMap.containsValue(thumbnailView.getId())){

            if(mParticipantVideoTrackMap.get(identity) != null && mParticipantVideoTrackMap.get(identity).isEnabled())
                thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.GONE);
        }else{
            if(view.equals(mMainVideoView)){
                if(mParticipantVideoTrackMap.get(mMainViewUserID) != null && mParticipantVideoTrackMap.get(mMainViewUserID).isEnabled())
                mMainVideoDisabledPlaceHolder.setVisibility(View.GONE);
            }
        }


    }

    /**
     * With a menu open, any tap just closes menus, except set-username, which also opens its
     * dialog. Otherwise a tapped thumbnail is moved into the main view, and the control buttons
     * act by view id.
     */
    @Override
    public void onClick(View view) {
        if(!mIsAnyDialogOpened){
            if (mViewIDMap.containsValue(view.getId())) {
                //If Clicked on video View
                AppLogger.debug(TAG ,"Clicked on VIDEOVIEW");
                boolean setSelfVideoAsMainView = false ;
                Participant clickedParticipant = null ;
                for(String key : mViewIDMap.keySet()){
                    if(view.getId() == mViewIDMap.get(key)) {
                        clickedParticipant = mParticipantMap.get(key);
                        AppLogger.debug(TAG ,key+"<- Key, ID->"+mLocalParticipantID);

                        if(key.equalsIgnoreCase(mLocalParticipantID)) {
                            setSelfVideoAsMainView = true;
                        }
                    }
                }

                // mParticipantMap holds no local entry, so tapping the self thumbnail leaves
                // clickedParticipant null and only this first branch can swap self in. It needs at
                // least one remote and self not already main. A remote thumbnail swaps in only if
                // it is not the current main view.
                if(setSelfVideoAsMainView && mParticipantIDList.size() >= 1
                        && !mLocalParticipantID.equalsIgnoreCase(mMainViewUserID)){
                    switchToMainVideo(mRoom.getLocalParticipant(), view);
                }else{
                    if(clickedParticipant != null && !clickedParticipant.getIdentity().equalsIgnoreCase(mMainViewUserID)) {
                        switchToMainVideo(clickedParticipant, view);
                    }
                }

            } else {
                switch (view.getId()) {

                    case R.id.icon_people_iv:
                    case R.id.members_count_tv:
                    case R.id.close_call_participants:{
                        if(mCallParticipantsContainer.getVisibility() == View.VISIBLE){

                            mIsAnyDialogOpened = false ;
                            hideCallParticipants();
                        }else {
                            mIsAnyDialogOpened = true;
                            mCallParticipantsContainer.setAlpha(0);
                            mCallParticipantsContainer.setVisibility(View.VISIBLE);
                            // setListener(null) removes the hide listener left by
                            // hideCallParticipants; without this, its onAnimationEnd would set the
                            // panel GONE right after it opens.
                            mCallParticipantsContainer.animate().translationYBy(500).translationY(0).alpha(1).setListener(null);
                        }
                        break;

                    }
                    case R.id.disconnect_iv: {
                        if(mIsP2P) {

                            ConnectWebSocketClient p2PWebSocketClientObj = ConnectWebSocketClient.getInstance(this, mRoomName);
                            // tell the other side whether the call ended or was cancelled
                            PayloadBuilder p2PBuilder = PayloadBuilder.getInstance(this);

                            // The peer hears "ended" when the socket channel is connected, and
                            // "cancelled" otherwise, for a call that never connected.
                            String nativePayload = p2PBuilder.constructCallStatus(p2PWebSocketClientObj.isChannelConnected() ? "ended" : "cancelled");
                            p2PWebSocketClientObj.sendMessage(nativePayload);


                        }
                        // The flag also tells a token task still running not to start the service.
                        // Without a binder there is no room to leave, so the screen finishes at
                        // once.
                        mDisconnectInitiated = true;
                        if (mBinder != null) {
                            mBinder.disconnectFromRoom();
                        } else {
                            callDisconnected();
                        }
                        break;

                    }
                    case R.id.switch_camera_iv: {
                        // The mirror flag is set from the camera in use before the switch. Going
                        // from the back camera to the front one sets mirroring on, and the other
                        // way sets it off. It applies to whichever view shows local video. Nothing
                        // happens while screen sharing or with video off.
                        if (mBinder != null && mCameraCapturer != null &&  !mBinder.isScreenShareRunning() && mIsVideoEnabled) {

                            if(mLocalParticipantID.equalsIgnoreCase(mMainViewUserID))
                            mMainVideoView.setMirror(mCameraCapturer.getCameraSource() == CameraCapturer.CameraSource.BACK_CAMERA);
                            else
                            mSelfVideoView.setMirror(mCameraCapturer.getCameraSource() == CameraCapturer.CameraSource.BACK_CAMERA);

                            mCameraCapturer.switchCamera();
                        }
                        break;
                    }
                    case R.id.stop_video_iv: {
                        if (mBinder != null && mLocalVideoTrack != null && !mBinder.isScreenShareRunning()) {
                            // The new state is the opposite of the binder's current video status.
                            mIsVideoEnabled = !mBinder.getVideoStatus();
                                ImageView placeholder =
                                        findViewById(mViewIDMap.get(mLocalParticipantID)).findViewById(R.id.placeholder_img);

                                mCameraBtnDesc = mIsVideoEnabled ? getString(R.string.turn_off_camera) : getString(R.string.turn_on_camera) ;
                                view.setContentDescription(mCameraBtnDesc);

                                // When local video holds the main view (or nobody has joined), the
                                // main placeholder follows the new state and the thumbnail
                                // placeholder stays shown; otherwise only the thumbnail
                                // placeholder follows it.
                                if (!mParticipantJoined ||
                                        (mParticipantJoined &&
                                                mLocalParticipantID.equalsIgnoreCase(mMainViewUserID))) {
                                    if (!mIsVideoEnabled)
                                        mMainVideoDisabledPlaceHolder.setVisibility(View.VISIBLE);
                                    else
                                        mMainVideoDisabledPlaceHolder.setVisibility(View.INVISIBLE);

                                    placeholder.setVisibility(View.VISIBLE);
                                }else{
                                    if(mIsVideoEnabled)
                                        placeholder.setVisibility(View.INVISIBLE);
                                    else
                                        placeholder.setVisibility(View.VISIBLE);
                                }

                            int resId = mIsVideoEnabled
                                    ? R.drawable.ic_video_on : R.drawable.ic_video_off;
                            mStopVideoIV.setImageResource(resId);
                            // Renderers are detached before the track is disabled, and re-added
                            // only after it is enabled, because setLocalTrackAndAddRenderer reads
                            // the binder's status and adds nothing while video is off.
                            if(!mIsVideoEnabled)
                                removeRenderers(mLocalVideoTrack);
                            mBinder.setVideoStatus(mIsVideoEnabled);
                            if(mIsVideoEnabled)
                                setLocalTrackAndAddRenderer();

                        }
                        break;
                    }

                    case R.id.set_username_tv:
                        showSetUserNameDialog();
                        break;
                    // If no share is running, screen capture consent is requested and sharing
                    // starts in onActivityResult; a running share is stopped and the icon reset.
                    case R.id.share_screen_iv:
                        if (mBinder != null && !mBinder.isScreenShareRunning()) {
                            requestScreenSharePermission();
                        } else if (mBinder != null) {
                            mBinder.stopScreenShare();
                            mShareScreenIV.setImageResource(android.R.drawable.ic_menu_share);
                        }
                        break;
                    case R.id.invite_others_btn:{

                        if(mBinder != null) {
                            onInviteOthersClicked();
                        }
                        break;
                    }

                    // Toggles from the binder's audio state, updates the control and self
                    // thumbnail icons and the accessibility text. When the stored user id matches
                    // the main view identity, the large mute badge is updated as well.
                    case R.id.mute_iv: {
                        if (mBinder != null) {
                            mIsAudioEnabled = !mBinder.getAudioStatus();
                            int resId = mIsAudioEnabled
                                    ? R.drawable.ic_mic_on : R.drawable.ic_mic_off;
                            mMicIV.setImageResource(resId);
                            mBinder.setAudioStatus(mIsAudioEnabled);
                            AppCompatImageView muteView = mSelfThumbnailView.findViewById(R.id.mute_thumb_iv);

                            String myId = mPreference.getString("user_id" , "");
                            if(mIsAudioEnabled){
                                muteView.setImageResource(R.drawable.ic_mic_on_dialog);
                                mMicBtnDesc = getString(R.string.mute_yourself);
                                 }else{
                                muteView.setImageResource(R.drawable.ic_mic_off_dialog);
                                mMicBtnDesc = getString(R.string.un_mute_yourself);

                            }
                            view.setContentDescription(mMicBtnDesc);


                            if (!mIsAudioEnabled && myId.equals(mMainViewUserID)) {
                                mMainParticipantMutedIV.setVisibility(View.VISIBLE);
                            } else if (mIsAudioEnabled && myId.equals(mMainViewUserID)) {
                                mMainParticipantMutedIV.setVisibility(View.GONE);
                            }
                            AppLogger.info("MainViewId-->-> ", mMainViewUserID);
                            AppLogger.info("UserId-->-> ", myId);
                        }
                        break;
                    }
                }
            }
        }else {
            // With a menu open the tap only closes it; the set-username button is the one control
            // that also goes on to open its dialog.
            closeAllOpenedDialogs();
            if(view.getId() == R.id.set_username_tv){
                showSetUserNameDialog();
            }

        }

    }

    /**
     * Long-pressing a thumbnail that isn't in the main view opens the thumbnail menu. The menu
     * sits 40 dp left of the view's screen x and 5 dp below its y. The zoom label offers the mode
     * the view is not in, and the view id is kept in mLongClickViewId for the menu handlers. A
     * long press on the main participant's thumbnail is passed on to the main view. Views that are
     * not thumbnails return false.
     */
    @Override
    public boolean onLongClick(View view) {
        closeAllOpenedDialogs();
        if (mViewIDMap.containsValue(view.getId())) {
            boolean isMainView = false;
            for (String key : mViewIDMap.keySet()) {
                if (view.getId() == mViewIDMap.get(key)) {
                    isMainView = key.equalsIgnoreCase(mMainViewUserID);
                    break;
                }
            }

            if (!isMainView) {
                TextureVideoView participantVideoView = view.findViewById(R.id.video_view);
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                AppLogger.error(TAG, "position of view on SCREEN X:" + location[0] + " Y:" + location[1]);
                AppLogger.error(TAG, "position of view getX:" + view.getX() + " getY:" + view.getY());
                mThumbnailOptionsContainerLayout.setX(location[0] - mCommonHelper.dpToPx(40));
                mThumbnailOptionsContainerLayout.setY(view.getY() + mCommonHelper.dpToPx(5));

                TextView zoom = mThumbnailOptionsContainerLayout.findViewById(R.id.zoom_tv);
                if (participantVideoView.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
                    zoom.setText("Zoom Out");
                    zoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_out, 0, 0, 0);
                } else {
                    zoom.setText("Zoom In");
                    zoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_in, 0, 0, 0);
                }

                mLongClickViewId = view.getId();
                mIsAnyDialogOpened = true;

                String identity = "";
                for (String key : mViewIDMap.keySet()) {
                    if (mViewIDMap.get(key) == view.getId()) {
                        identity = key;
                        break;
                    }
                }

                // The mute option and its divider show only for a remote thumbnail whose mute icon
                // is not visible.
                if (view.findViewById(R.id.mute_thumb_iv).getVisibility() != View.VISIBLE
                        && !identity.equalsIgnoreCase(mLocalParticipantID)) {
                    mThumbnailOptionsContainerLayout.findViewById(R.id.mute_tv).setVisibility(View.VISIBLE);
                    mThumbnailOptionsContainerLayout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                } else {
                    mThumbnailOptionsContainerLayout.findViewById(R.id.mute_tv).setVisibility(View.GONE);
                    mThumbnailOptionsContainerLayout.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                mThumbnailOptionsContainerLayout.setVisibility(View.VISIBLE);
                return true;
            }
            mMainVideoView.performLongClick();
            return true;
        }
        return false;
    }

    /**
     * Clears the call preferences, stops the timer and stops the service if it was never bound.
     * The user then either leaves the task or sees call stats with the duration, room, source,
     * start time and call data. A guest's typed name is dropped when nobody is logged in. The
     * guard flag blocks a second run only while the body runs and is cleared at the end.
     */
    @Override
    public void callDisconnected() {
        if(!mDisconnectInitiatedAlready) {
            mSPEditor.remove("is_on_call");
            mSPEditor.remove("current_room_name");
            if(!mSP.getBoolean("is_logged_in",false))
                mSPEditor.remove("user_first_name");
            mSPEditor.commit();
            mDisconnectInitiatedAlready = true ;
            if(mTimer != null) {
                mTimer.cancel();
            }
            if(mBinder == null){
                stopService(new Intent(this, VideoCallService.class));
            }

                mBinder = null;
                if (mShouldCloseAfterCall) {
                    finishAndRemoveTask();
                } else {
                    Intent callStatsIntent = new Intent(this, CallStatsActivity.class);
                    callStatsIntent.putExtra("intent_call_time", mCallTimerSeconds);
                    callStatsIntent.putExtra("room_name", mRoomName);
                    callStatsIntent.putExtra("source_url", mSourceUrl);
                    callStatsIntent.putExtra("intent_call_start_time", mCallStartTime);
                    callStatsIntent.putExtra("call_data", mCallData);
                    startActivity(callStatsIntent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);


                    finish();
                }

                mDisconnectInitiatedAlready = false ;

        }
    }

    @Override
    public void startTimer(){
        mTimer = new Timer();
        // The task runs every 1000 ms starting at once, so the counter moves one step per second;
        // the Timer is cancelled when the call disconnects or the screen is destroyed.
        mTimer.scheduleAtFixedRate(mTimerUpdater, 0,1000);
    }

    /**
     * The service pushes its own count, so after a rebind the screen goes on from the service's
     * value instead of zero.
     */
    @Override
    public void currentTimerValue(long pCurrTimerValue) {
        mCallTimerSeconds = pCurrTimerValue;
    }

    /**
     * Keeps the field and the identity map in step with the local track the service now holds.
     */
    @Override
    public void localVideoTrackUpdate(LocalVideoTrack pLocalVideoTrack, LocalAudioTrack pLocalAudioTrack) {
        AppLogger.debug(TAG, "RETURNED TO CALL:  localVideoTrackUpdate");
        mLocalVideoTrack = pLocalVideoTrack;
        mParticipantVideoTrackMap.put(mLocalParticipantID, mLocalVideoTrack);
    }

    /**
     * Reads audio from the binder and video from the local track itself, so a null or disabled
     * track shows the video-off icon and clears mIsVideoEnabled.
     */
    @Override
    public void videoAndAudioStateChanged() {
        AppLogger.debug(TAG, "RETURNED TO CALL:  videoAndAudioStateChanged");

        boolean isEnabled = mBinder.getAudioStatus();

        int resId = isEnabled
                ? R.drawable.ic_mic_on : R.drawable.ic_mic_off;
        mIsAudioEnabled = isEnabled ;
        mMicIV.setImageResource(resId);

        if(isEnabled){
            mSelfThumbnailView.findViewById(R.id.mute_thumb_iv).setVisibility(View.GONE);
        }else{
            mSelfThumbnailView.findViewById(R.id.mute_thumb_iv).setVisibility(View.VISIBLE);
        }

        resId = (mLocalVideoTrack != null && mLocalVideoTrack.isEnabled())
                ? R.drawable.ic_video_on : R.drawable.ic_video_off;
        mIsVideoEnabled = mLocalVideoTrack != null && mLocalVideoTrack.isEnabled() ;
        mStopVideoIV.setImageResource(resId);

    }



    /**
     * pIdentity names whoever muted the local user. The notice shows only when audio is now off
     * and a record exists for that identity; null, as passed from createSelfVideoView, only syncs
     * the icons.
     */
    @Override
    public void onAudioStateChanged(String pIdentity) {
        final boolean enable = mBinder.getAudioStatus();
        AppLogger.debug(TAG, "RETURNED TO CALL:  onAudioStateChanged");
        int resId = enable ? R.drawable.ic_mic_on : R.drawable.ic_mic_off;
        mIsAudioEnabled = enable;
        mMicIV.setImageResource(resId);
        AppCompatImageView muteView = mSelfThumbnailView.findViewById(R.id.mute_thumb_iv);

        if (enable) {
            muteView.setImageResource(R.drawable.ic_mic_on_dialog);
        } else {
            muteView.setImageResource(R.drawable.ic_mic_off_dialog);
            if (pIdentity != null && mUserJDOMap.containsKey(pIdentity) && mUserJDOMap.get(pIdentity)!= null) {
                displayWhoMuted(pIdentity);
            }
        }
    }

    /**
     * Before any remote joins, local video is drawn in the main view; afterwards in the self
     * thumbnail.
     */
    @Override
    public void addRendererToLocalVideoView(VideoTrack videoTrack) {
        AppLogger.debug(TAG, "RETURNED TO CALL:  addRendererToLocalVideoView");
        AppLogger.error(TAG, "Adding Renderer");

        videoTrack.addRenderer( mParticipantJoined ? mSelfVideoView : mMainVideoView) ;
    }


    /**
     * On the first remote join, local video moves from the main view to the now visible self
     * thumbnail, and mMainViewUserID is cleared. With it null, addOrUpdateParticipant takes its
     * main view branch and makes the newcomer main. Every join then adds the identity, updates the
     * count, builds or updates a thumbnail, attaches track listeners, announces the join and plays
     * the join sound.
     */
    @Override
    public void participantConnected(RemoteParticipant remoteParticipant) {
        AppLogger.debug(TAG, "RETURNED TO CALL:  participantConnected");
        if (mParticipantIDList.size() == 0) {
            mParticipantJoined = true;
            mInviteOthersLayout.setVisibility(View.GONE);
            findViewById(mViewIDMap.get(mLocalParticipantID)).setVisibility(View.VISIBLE);
            mMainVideoView.setMirror(false);
            mSelfVideoView.setVisibility(View.VISIBLE);
            mSelfThumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.GONE);
            mLocalVideoTrack.removeRenderer(this.mMainVideoView);
            mLocalVideoTrack.addRenderer(this.mSelfVideoView);

            mMainVideoView.resetFirstFrameLoadListener();
            mMainVideoDisabledPlaceHolder.setVisibility(View.VISIBLE);
            mMainViewUserID = null;
        }

        mParticipantIDList.add(remoteParticipant.getIdentity());
        mParticipantMap.put(remoteParticipant.getIdentity(), remoteParticipant);

        // The count includes self: one remote shows "2".
        mNoOfParticipantsTV.setText(String.valueOf(mParticipantIDList.size() + 1));
        mNoOfParticipantsTV.setContentDescription("There are "+(mParticipantIDList.size() + 1)+" members in this call");
        addOrUpdateParticipant(remoteParticipant);

        setParticipantListener(remoteParticipant);

        // Without a record yet the announcement says a guest joined; the name can arrive later
        // through "action_participant_details".
        String announceText =
                (mUserJDOMap.containsKey(remoteParticipant.getIdentity())) ?
                mUserJDOMap.get(remoteParticipant.getIdentity()).getName() + " has joined the call."
                :
                "A Guest has joined the call.";

        DeviceUtils.talkBackAnnounceAccessibility(this, announceText);

        notifyParticipantJoined();


    }

    /**
     * Any failure here is printed and swallowed, so the only result is that no sound plays.
     */
    private void setDataSourceAndPrepare(){
        try {

            AppLogger.debug(TAG, "mMediaPlayer : setDataSourceAndPrepare ");
            // Back to idle, so a player left in error or still preparing by an earlier join takes
            // the source again; the sound is fetched off the UI thread and plays once prepared.
            mMediaPlayer.reset();
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompleteListener);
            String uri = "https://media.example/audio/participant_added.mp3";
            mMediaPlayer.setDataSource(uri);
            mMediaPlayer.prepareAsync();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first join loads the sound, and onPrepared starts it. Later joins start the prepared
     * player unless it is already playing; after a completed run, start plays it from the
     * beginning.
     */
    public void notifyParticipantJoined()
    {
        try {
            if (mIsPrepared) {
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
                AppLogger.debug(TAG, "Is playing "+mMediaPlayer.isPlaying());
            } else {
                setDataSourceAndPrepare();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * mIsPrepared lets later joins skip the reload and start the player directly.
     */
    MediaPlayer.OnPreparedListener mOnPreparedListener = mediaPlayer -> {
        AppLogger.debug(TAG, "mMediaPlayer : Song prepared");
       mIsPrepared = true ;
        mediaPlayer.start();

    } ;

    /**
     * Completion only logs; the player stays prepared for the next join.
     */
    MediaPlayer.OnCompletionListener mOnCompleteListener = mediaPlayer -> {
        AppLogger.debug(TAG, "mMediaPlayer : Song Completed ");

    };


    /**
     * The announcement is built before the record is removed, so the name is still known. If the
     * leaving participant held the main view, the first remaining remote is promoted. With no
     * remote left the main view stays empty. Map cleanup comes after removeVideoView, which needs
     * the view id entry.
     */
    @Override
    public void participantDisconnected(RemoteParticipant remoteParticipant) {

        String announceText = (mUserJDOMap.containsKey(remoteParticipant.getIdentity())) ?
                mUserJDOMap.get(remoteParticipant.getIdentity()).getName() + " has left the call."
                :
                "A Guest has left the call.";

        AppLogger.debug(TAG, "participantDisconnected");


        AppLogger.debug(TAG, "RETURNED TO CALL:  participantDisconnected");

        DeviceUtils.talkBackAnnounceAccessibility(this, announceText);

        mParticipantIDList.remove(remoteParticipant.getIdentity());
        removeVideoView(remoteParticipant);
        if (remoteParticipant.getIdentity().equals(mMainViewUserID)) {

            mMainVideoView.resetFirstFrameLoadListener();

            removeRenderers(mMainVideoTrack, mMainVideoView);

            mMainVideoTrack = null ;
            mMainViewUserID = null;
            // With mMainViewUserID null, addOrUpdateParticipant takes its main view branch and
            // makes this participant main.
            if (mParticipantIDList.size() > 0) {
                Participant nextMainView = mParticipantMap.get(mParticipantIDList.get(0));
                TextureVideoView participantVideoTextureView =
                        findViewById(mViewIDMap.get(nextMainView.getIdentity())).findViewById(R.id.video_view);

                participantVideoTextureView.resetFirstFrameLoadListener();

                // The promoted participant's track is detached from its thumbnail first, so it
                // doesn't draw in both places.
                removeRenderers(mParticipantVideoTrackMap.get(nextMainView.getIdentity()), participantVideoTextureView);


                addOrUpdateParticipant(nextMainView);


            }
        }
        mParticipantMap.remove(remoteParticipant.getIdentity());
        mParticipantVideoTrackMap.remove(remoteParticipant.getIdentity());

        mViewIDMap.remove(remoteParticipant.getIdentity());
        // The list entry is found through the map, so it must be removed before the map entry.
        mUserJDOList.remove(mUserJDOMap.get(remoteParticipant.getIdentity()));
        mUserJDOMap.remove(remoteParticipant.getIdentity());
        updateCallParticipantsDialog();



        // The count is refreshed after removal, so two remotes dropping to one shows "2".
        mNoOfParticipantsTV.setText(String.valueOf(mParticipantIDList.size() + 1));
        mNoOfParticipantsTV.setContentDescription("There are "+(mParticipantIDList.size() + 1)+" members in this call");

        showOrHideThumbnail();
    }

    /**
     * Only takes the view out of the strip; the caller removes the id from mViewIDMap.
     */
    private void removeVideoView(RemoteParticipant pRemoteParticipant){
        View viewToRemove = null ;
        if (mViewIDMap.containsKey(pRemoteParticipant.getIdentity())) {
            viewToRemove =
                    findViewById(mViewIDMap.get(pRemoteParticipant.getIdentity()));
            mMembersContainer.removeView(viewToRemove);
        }
    }


    /**
     * Creates the participant's thumbnail on first call, or reuses it, then renders one of two
     * ways. If someone else holds the main view, the participant gets their own track in the
     * thumbnail. If they are already main, or no one is, they become main. Their audio state feeds
     * the mute icons and the list record, and the thumbnail is added to the strip if new. Details
     * are then refreshed, with a generated guest name when no record exists, and mirroring and
     * scaling are set for the main view.
     */
    public void addOrUpdateParticipant(Participant pParticipant) {

        boolean isNewParticipant = (mViewIDMap.get(pParticipant.getIdentity()) == null);
        View thumbnailView ;

        AppCompatImageView muteThumbImg;
        if (isNewParticipant) {
            thumbnailView = LayoutInflater.from(this).inflate(R.layout.thumbnail_layout, null);

            thumbnailView.setId(mLastAvailableID);
            // Stores the id then moves the counter, so each thumbnail keeps a unique view id.
            mViewIDMap.put(pParticipant.getIdentity(), mLastAvailableID++);
            muteThumbImg = thumbnailView.findViewById(R.id.mute_thumb_iv);

            // The tag carries the participant. Tapping the mute icon sends a mute request over the
            // socket, and only when the tagged participant has a subscribed audio track.
            muteThumbImg.setTag(pParticipant);
            muteThumbImg.setOnClickListener(v -> {
                Participant currentParticipant = (Participant)(v.getTag());
                Participant remoteParticipant = mParticipantMap.get(currentParticipant.getIdentity());

                if(currentParticipant.getAudioTracks() != null && currentParticipant.getAudioTracks().size() > 0 &&
                        currentParticipant.getAudioTracks().get(0).getAudioTrack() != null) {
                    ConnectWebSocketClient.getInstance(mContext, mRoomName).sendMessage(PayloadBuilder.getInstance(mContext).constructMuteParticipant(currentParticipant.getIdentity()));

                }else{
                    AppLogger.debug(TAG, "MUTE ISSUE :  "+currentParticipant.getIdentity()+" = Disabled");
                }
            });

            // Same gestures as the self thumbnail: a long press opens the menu, a vertical drag
            // over 20 px moves the slider, and a tap goes to onClick.
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent event) {

                    return true;
                }


                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);

                    onLongClick(thumbnailView);

                }


                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    if(e1 != null && e2 != null) {
                        if (distanceY < -20) {

                            mSwipeLayout.swipeDown(false);

                        } else if (distanceY > 20){

                            mSwipeLayout.swipeUp();



                        }
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    thumbnailView.callOnClick();
                    return true;
                }
            });


            thumbnailView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });



            thumbnailView.setOnClickListener(this);
        }else {
            thumbnailView = findViewById(mViewIDMap.get(pParticipant.getIdentity()));

            muteThumbImg = thumbnailView.findViewById(R.id.mute_thumb_iv);
            muteThumbImg.setTag(pParticipant);
        }
        TextureVideoView participantVideoView = thumbnailView.findViewById(R.id.video_view);

        View thumbImgContainer = thumbnailView.findViewById(R.id.thumb_container);

        FrameLayout.LayoutParams thumbImgContainerLayoutParams = (FrameLayout.LayoutParams)thumbImgContainer.getLayoutParams();


        // Stays false when the participant has no audio publication or its track isn't subscribed
        // yet.
        boolean isAudioOn =  false ;

        if(pParticipant.getAudioTracks() != null && pParticipant.getAudioTracks().size() > 0
                && pParticipant.getAudioTracks().get(0).getAudioTrack() != null){

            isAudioOn = pParticipant.getAudioTracks().get(0).getAudioTrack().isEnabled();

        }


        // -1 when no record exists, which the bounds checks below skip.
        int arrayPosition = mUserJDOList.indexOf(mUserJDOMap.get(pParticipant.getIdentity()));

        if(isAudioOn && arrayPosition >= 0 && arrayPosition < mUserJDOList.size()) {
            mUserJDOList.get(arrayPosition).setAudioTurnedOff(false);
            mCallParticipantsAdapter.notifyDataSetChanged();
        }else if(!isAudioOn && arrayPosition >= 0 && arrayPosition < mUserJDOList.size()) {
            mUserJDOList.get(arrayPosition).setAudioTurnedOff(true);
            mCallParticipantsAdapter.notifyDataSetChanged();
        }

        participantVideoView.setFirstFrameLoadListener(this);

        // set when a newly shared screen should move this participant to the main view
        boolean isSharingScreenVideo = false;
        // set when a shared screen is shown and the slider should be expanded
        boolean isCurrentTrackSharingScreen = false;

        // Thumbnail branch: some other participant holds the main view.
        if (!pParticipant.getIdentity().equals(mMainViewUserID) && mMainViewUserID != null) {
            thumbImgContainerLayoutParams.setMargins(mCommonHelper.dpToPx(10), 0, 0, 0) ;
                thumbnailView.findViewById(R.id.selected_foreground).setVisibility(View.INVISIBLE);

            ((FrameLayout.LayoutParams)thumbnailView.findViewById(R.id.mute_thumb_iv).getLayoutParams()).setMargins(0,0,0,0);

            VideoTrack currentVideoTrack = null;

            // With a single publication its track is used, which may be null while unsubscribed.
            // With several, only a track named "screen" is taken. If the map already held a screen
            // track, it is just rendered; if the screen is new, both flags are set, so the slider
            // expands and the participant is moved into the main view below.
            if(pParticipant.getVideoTracks().size() == 1 ){

                currentVideoTrack = pParticipant.getVideoTracks().get(0).getVideoTrack();
            }else{
                for (int i = 0 ; i < pParticipant.getVideoTracks().size() ; i++){
                    VideoTrack tempVideo = pParticipant.getVideoTracks().get(i).getVideoTrack();
                    if(tempVideo != null){

                        if(tempVideo.getName().equalsIgnoreCase("screen")){
                            if(mParticipantVideoTrackMap.get(pParticipant.getIdentity()) != null &&  mParticipantVideoTrackMap.get(pParticipant.getIdentity()).getName().equalsIgnoreCase("screen")) {
                                currentVideoTrack = tempVideo;
                            }else{
                                currentVideoTrack = tempVideo;
                                isSharingScreenVideo = true ;
                                isCurrentTrackSharingScreen = true;
                            }
                        }
                    }
                }
            }

            if (currentVideoTrack!= null) {
                AppLogger.error(TAG,"Adding Renderer Thumbnail "+pParticipant.getIdentity());
                // The previous track is detached from this thumbnail before the new one attaches,
                // so they don't both draw into one view.
                if(mParticipantVideoTrackMap.get(pParticipant.getIdentity()) != null )
                    removeRenderers(mParticipantVideoTrackMap.get(pParticipant.getIdentity()), participantVideoView);
                currentVideoTrack.addRenderer(participantVideoView);
                mParticipantVideoTrackMap.put(pParticipant.getIdentity(), currentVideoTrack);
            } else {
                thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);

            }


        } else {

            thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);
            thumbnailView.findViewById(R.id.selected_foreground).setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams)thumbnailView.findViewById(R.id.mute_thumb_iv).getLayoutParams()).setMargins(mCommonHelper.dpToPx(2),mCommonHelper.dpToPx(2), 0,0);
            thumbImgContainerLayoutParams.setMargins(mCommonHelper.dpToPx(10), 0, 0,
                    mCommonHelper.dpToPx(10));
            VideoTrack currentVideoTrack = null;

            mMainViewUserID = pParticipant.getIdentity();

            // Remote participants are read through their subscribed publications. One publication
            // gives its track; with several, a "screen" track is preferred and sets the flag that
            // expands the slider. The local participant is read through its published tracks the
            // same way, without the flag.
            if(pParticipant instanceof RemoteParticipant){
                List<RemoteVideoTrackPublication> remoteParticipantTrackPublicationList = ((RemoteParticipant) pParticipant).getRemoteVideoTracks();
                if (remoteParticipantTrackPublicationList!=null && remoteParticipantTrackPublicationList.size()>0 ) {

                    if (remoteParticipantTrackPublicationList.size() == 1) {
                        currentVideoTrack = remoteParticipantTrackPublicationList.get(0).getRemoteVideoTrack();
                        isCurrentTrackSharingScreen = false ;
                    } else {
                        isCurrentTrackSharingScreen = false ;
                        for (int n = 0; n < remoteParticipantTrackPublicationList.size(); n++) {

                            VideoTrack tempVideoTrack = remoteParticipantTrackPublicationList.get(n).getRemoteVideoTrack();
                            if (tempVideoTrack != null && tempVideoTrack.getName().equalsIgnoreCase("screen")) {
                                currentVideoTrack = tempVideoTrack;
                                isCurrentTrackSharingScreen = true;
                            }
                        }
                    }

                }


            }else{
                List<VideoTrackPublication> localParticipantTrackPublicationList = pParticipant.getVideoTracks();
                if(localParticipantTrackPublicationList != null && localParticipantTrackPublicationList.size() > 0){
                    if(localParticipantTrackPublicationList.size() == 1){
                        currentVideoTrack = localParticipantTrackPublicationList.get(0).getVideoTrack();
                    }else{
                        for (int n = 0; n < localParticipantTrackPublicationList.size(); n++) {

                            VideoTrack tempVideoTrack = localParticipantTrackPublicationList.get(n).getVideoTrack();
                            if (tempVideoTrack != null && tempVideoTrack.getName().equalsIgnoreCase("screen")) {
                                currentVideoTrack = tempVideoTrack;
                            }
                        }
                    }

                }

            }


            if (currentVideoTrack != null) {
                AppLogger.error(TAG,"Adding Renderer Primary Video Track"+ pParticipant.getIdentity());
                AppLogger.debug(TAG,currentVideoTrack.getName().equalsIgnoreCase("screen")+" screen track");
                // The old main track is detached before the new one attaches, so only one track
                // feeds the main view.
                if(mMainVideoTrack != null)
                removeRenderers(mMainVideoTrack, mMainVideoView);

                mMainVideoTrack = currentVideoTrack ;
                mMainVideoTrack.addRenderer(mMainVideoView);
                mParticipantVideoTrackMap.put(pParticipant.getIdentity(), currentVideoTrack);
                // A disabled track stays attached but shows placeholders until it is enabled.
                if(!currentVideoTrack.isEnabled()) {
                  mMainVideoDisabledPlaceHolder.setVisibility(View.VISIBLE);
                    thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);
                }

            } else {
              mMainVideoDisabledPlaceHolder.setVisibility(View.VISIBLE);
                thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);
            }


            if (!isAudioOn) {
                mMainParticipantMutedIV.setVisibility(View.VISIBLE);
            }else
                mMainParticipantMutedIV.setVisibility(View.GONE);

            ((ImageView) findViewById(R.id.placeholder_img)).setImageResource(R.drawable.placeholder_round_layer  );

        }

        muteThumbImg.requestLayout();
        if (isAudioOn) {
            muteThumbImg.setImageResource(R.drawable.ic_mic_on_dialog);

        } else if(!isAudioOn){
            muteThumbImg.setImageResource(R.drawable.ic_mic_off_dialog);
        }
        thumbnailView.requestLayout();
        if (isNewParticipant)
            mMembersContainer.addView(thumbnailView);

        thumbnailView.setOnLongClickListener(this);
        showOrHideThumbnail();

        // With no stored record a new guest name is made from the counter, which then moves up;
        // the first unnamed participant becomes "Guest 1".
        ParticipantJDO participantJDO = (mUserJDOMap.containsKey(pParticipant.getIdentity()) && mUserJDOMap.get(pParticipant.getIdentity())!= null) ? mUserJDOMap.get(pParticipant.getIdentity()) : new ParticipantJDO(pParticipant.getIdentity(), "Guest "+ (mGuestCount++), "");

        updateUserDetails(participantJDO);

        // Local video in the main view is mirrored only for the front camera; remote video is
        // never mirrored.
        if(mMainViewUserID.equalsIgnoreCase(mLocalParticipantID))
            mMainVideoView.setMirror(mCameraCapturer.getCameraSource() == CameraCapturer.CameraSource.FRONT_CAMERA);
        else
            mMainVideoView.setMirror(false);

        // Shared screens fit whole inside the main view, and camera video fills it with cropping;
        // the zoom label offers the other mode.
        if(mMainVideoTrack != null) {
            if (mMainVideoTrack.getName().equals("screen")) {

                mMainVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                mZoom = findViewById(R.id.zoom_tv);

                mZoom.setText("Zoom In");
                mZoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_in, 0, 0, 0);

            } else {
                mMainVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

                mZoom = findViewById(R.id.zoom_tv);
                mZoom.setText("Zoom Out");
                mZoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_out, 0, 0, 0);
            }
        }

        // The slider is expanded when a shared screen is chosen for display.
        if (isCurrentTrackSharingScreen) {
            mSwipeLayout.swipeDown(true);
        }
        // The switch runs last, after the thumbnail is in the strip and its details are set,
        // because switchToMainVideo restyles that view.
        if (isSharingScreenVideo) {
            switchToMainVideo(pParticipant, thumbnailView);
        }

    }


    /**
     * The Retrofit service is built on first use and reused afterwards.
     */
    public ApiService getApi(PreferenceStore preferenceStore) {
        if (mApiService == null) {
            mApiService = ApiClient.getRetrofitInstance(preferenceStore, true).create(ApiService.class);
        }
        return mApiService;
    }

    public void scaleView(View v, int id) {
        Animation anim = AnimationUtils.loadAnimation(this, id);
        v.startAnimation(anim);
    }
    /**
     * Toggles the strip between full and small size. The self thumbnail, child 0 since it is added
     * first, runs a scale animation. Every later child is scaled to half and shifted 210 px left
     * per index and 70 px down, so child 2 moves 420 px left.
     */
    public void minimizeAndMaximize(View view) {
        if(!mMinimized) {
             mMinimized = true ;
             scaleView(findViewById(mViewIDMap.get(mLocalParticipantID)), R.anim.scale_down);
        }else{
             mMinimized = false ;
            scaleView(findViewById(mViewIDMap.get(mLocalParticipantID)), R.anim.scale_up);
        }
        for(int i = 1 ; i < mMembersContainer.getChildCount() ; i++ ){
            View remoteParticipantView = mMembersContainer.getChildAt(i);
            if(mMinimized)
                remoteParticipantView.animate().scaleX(0.5f).scaleY(0.5f).translationX(i*-210f).translationY(70f);
            else
                remoteParticipantView.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f);

        }
    }

    public static String getLocalParticipantID(){
        return mLocalParticipantID;
    }


    /**
     * Does nothing while video is off. Otherwise it fetches the binder's current local track and
     * draws it in the main view if self is main, or in the self thumbnail.
     */
    public void setLocalTrackAndAddRenderer(){
        if(mBinder.getVideoStatus()){
            mLocalVideoTrack = mBinder.getLocalVideoTrack();
            if(mLocalParticipantID.equalsIgnoreCase(mMainViewUserID)) {
                mLocalVideoTrack.addRenderer(mMainVideoView);
                mMainVideoTrack = mLocalVideoTrack ;
            } else{
                mLocalVideoTrack.addRenderer((VideoRenderer) mSelfThumbnailView.findViewById(R.id.video_view));
            }
            mParticipantVideoTrackMap.put(mLocalParticipantID,mLocalVideoTrack);
        }
    }

    /**
     * Needs mMainViewUserID to name a participant with a thumbnail. Both the main view and the
     * tapped thumbnail are detached, and the tapped thumbnail is styled as selected. The old main
     * participant's track is then drawn in its own thumbnail, mirrored for a local front camera.
     * After that mMainViewUserID is moved, so addOrUpdateParticipant takes its main view branch
     * and renders the new main participant.
     */
    public void switchToMainVideo(Participant pParticipant, View thumbnailView) {
        AppLogger.debug(TAG, "Removing primary Video Track renderers");

        mMainVideoView.resetFirstFrameLoadListener();

        removeRenderers(mMainVideoTrack, mMainVideoView);


        //Remove renderer from Clicked VideoView ( thumbnail )

        AppLogger.debug(TAG, "Removing thumbnail renderers");

        TextureVideoView participantTextureVideoView = thumbnailView.findViewById(R.id.video_view);

        participantTextureVideoView.resetFirstFrameLoadListener();

        removeRenderers(mParticipantVideoTrackMap.get(pParticipant.getIdentity()), participantTextureVideoView);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbnailView.findViewById(R.id.thumb_container).getLayoutParams();
        layoutParams.setMargins(mCommonHelper.dpToPx(10), 0, 0,
                mCommonHelper.dpToPx(10));

        thumbnailView.requestLayout();
        thumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);
        thumbnailView.findViewById(R.id.selected_foreground).setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams muteLayoutParams = (FrameLayout.LayoutParams)thumbnailView.findViewById(R.id.mute_thumb_iv).getLayoutParams();
        muteLayoutParams.setMargins(mCommonHelper.dpToPx(2), mCommonHelper.dpToPx(2),0, 0);
        thumbnailView.findViewById(R.id.mute_thumb_iv).requestLayout();

        // the thumbnail of the participant currently shown in the main view
        View mainThumbnailView = findViewById(mViewIDMap.get(mMainViewUserID));
        mainThumbnailView.findViewById(R.id.selected_foreground).setVisibility(View.INVISIBLE);

        muteLayoutParams = (FrameLayout.LayoutParams)mainThumbnailView.findViewById(R.id.mute_thumb_iv).getLayoutParams();
        muteLayoutParams.setMargins(0,0,0,0);
        mainThumbnailView.findViewById(R.id.mute_thumb_iv).requestLayout();

        layoutParams = (FrameLayout.LayoutParams)mainThumbnailView.findViewById(R.id.thumb_container).getLayoutParams();
        layoutParams.setMargins(mCommonHelper.dpToPx(10), 0, 0,
                0);

        mainThumbnailView.requestLayout();
        if (mParticipantVideoTrackMap.get(mMainViewUserID) != null) {
            AppLogger.error(TAG,"Adding Renderer : OnClick Replacing with thumbnail");
            try {
                mParticipantVideoTrackMap.get(mMainViewUserID).addRenderer((TextureVideoView) mainThumbnailView.findViewById(R.id.video_view));
            }catch (Exception e){
                e.printStackTrace();
            }
            if(mLocalParticipantID.equalsIgnoreCase(mMainViewUserID))
            ((TextureVideoView)mainThumbnailView.findViewById(R.id.video_view)).setMirror(
                    mCameraCapturer.getCameraSource() == CameraCapturer.CameraSource.FRONT_CAMERA);
            // The old main participant's thumbnail placeholder follows whether their track is
            // enabled.
            if(mParticipantVideoTrackMap.get(mMainViewUserID).isEnabled())
                mainThumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.INVISIBLE);
            else
                mainThumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);

        } else {
            mainThumbnailView.findViewById(R.id.placeholder_img).setVisibility(View.VISIBLE);

        }

        mMainViewUserID = pParticipant.getIdentity();
        addOrUpdateParticipant(pParticipant);
    }

    /**
     * An empty or blank trimmed name shows an error and keeps the dialog open. A valid one is
     * saved, shown in the header and sent to socket subscribers when a client exists.
     */
    private void setUserNameDialogElementClicked (View view) {
        switch (view.getId()) {
            case R.id.cancel_tv:
                 mSetUserNameDialog.dismiss();
                break;
            case R.id.set_name_tv:
                String newName = ((EditText)(mSetUserNameDialog.findViewById(R.id.name_edt))).getText().toString().trim();
                if(newName.equalsIgnoreCase("")){
                    ((EditText)(mSetUserNameDialog.findViewById(R.id.name_edt))).setError("Name cant be empty");
                }else {
                     if(mSetUserNameDialog.isShowing())
                        mSetUserNameDialog.dismiss();
                    mSPEditor.putString("user_first_name", newName);
                    mSPEditor.commit();
                    mUserNameTV.setText(newName);

                     if(mWebSocketClient != null)
                        mWebSocketClient.sendUpdateToAllSubscribers();
                }
                break;
        }
    }



    /**
     * The dialog is built once and reused; each call toggles it between shown and dismissed.
     */
    private void showSetUserNameDialog () {
        if(mSetUserNameDialog == null) {
            mSetUserNameDialog = new Dialog(this);
            mSetUserNameDialog.setContentView(R.layout.setusername_dialog);
            mSetUserNameDialog.setCancelable(false);
        }
            if(mSetUserNameDialog.isShowing())
            mSetUserNameDialog.dismiss();
        else
            mSetUserNameDialog.show();
    }


    /**
     * On a locked device, API 26 and above asks the system to dismiss the lock screen and shares
     * only if that succeeds. Older versions just show a message. An unlocked device shares at
     * once.
     */
    public void onInviteOthersClicked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if(keyguardManager.isKeyguardLocked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        showInviteNativeShare();
                    }

                    @Override
                    public void onDismissCancelled() {
                        Toast.makeText(VideoCallActivity.this, getString(R.string.phone_unlock_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
                    Toast.makeText(VideoCallActivity.this, getString(R.string.phone_locked_cantshare), Toast.LENGTH_SHORT).show();

            }
        }else{
            showInviteNativeShare();
        }
    }


    /**
     * Logs orientation changes to Firebase Analytics; an undefined orientation logs an empty
     * bundle. A screen share in the main view keeps the slider expanded after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle bundle = new Bundle();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bundle.putString("orientation_", "LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bundle.putString("orientation_", "PORTRAIT");
        }
        mFireBaseAnalytics.logEvent("ORIENTATION_CHANGE", bundle);
        if (mMainVideoTrack != null && mMainVideoTrack.getName() != null
                && mMainVideoTrack.getName().equalsIgnoreCase("screen")) {
            mSwipeLayout.swipeDown(true);
        }
    }


    /**
     * Binds views and listeners, reads the call data and sets up the participant list and
     * broadcast receiver. The call itself starts later, from onResume through checkPermissions. A
     * partial wake lock keeps the CPU running for the call, and the window flags let the screen
     * show over the lock screen, turn the display on and keep it on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          Log.d(TAG, "onCreate: ");

        setContentView(R.layout.activity_video_call);
        mCallStartTime = System.currentTimeMillis();
        setVolumeControlStream(AudioManager.STREAM_RING);
        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);

        mContext = this;
        mSP = new PreferenceStore(this).getSharedPreferences();
        mSPEditor = mSP.edit();
        mCommonHelper = new DeviceUtils();
        mMembersContainer = findViewById(R.id.members_container);
        mMediaPlayer = new MediaPlayer();
        mPreference = new PreferenceStore(mContext).getSharedPreferences();

        mMediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());

            mMediaPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> AppLogger.debug(TAG , "mMediaPlayer percentage "+percent));

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoCall:CallWakeLockTAG");
        mWakelock.acquire();

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCustomBroadCastReceiver = new CallBroadcastReceiver();
        mMainVideoView = findViewById(R.id.primary_video_view);
        mSwitchCameraIV = findViewById(R.id.switch_camera_iv);
        mStopVideoIV = findViewById(R.id.stop_video_iv);
        mMicIV = findViewById(R.id.mute_iv);
        mShareScreenIV = findViewById(R.id.share_screen_iv);
        mDisconnectCallIV = findViewById(R.id.disconnect_iv);
        mMainVideoDisabledPlaceHolder = findViewById(R.id.primary_video_disabled);
        mTimerTV = findViewById(R.id.timer_tv);
        mRoomNameTV = findViewById(R.id.room_name_tv);
        mNoOfParticipantsTV = findViewById(R.id.members_count_tv);
        mTopPanel = findViewById(R.id.top_panel);
        mProgressBar = findViewById(R.id.progress_bar);
        mInviteOthersLayout = findViewById(R.id.invite_others_container);
        mOptionsContainerLayout = findViewById(R.id.options_container);
        mThumbnailOptionsContainerLayout = findViewById(R.id.thumbnail_options_container);
        mMainParticipantMutedIV = findViewById(R.id.mute_main_iv);
        mMembersScrollView = findViewById(R.id.members_scroll_view);

        mMuteYouCardView = findViewById(R.id.muted_you_card);
        mCallParticipantsContainer = findViewById(R.id.call_participants_container);
        mCloseCallParticipantsIV = findViewById(R.id.close_call_participants);
        mUserProfileImage = findViewById(R.id.user_profile_image);
        mPeopleCountTV = findViewById(R.id.people_count_tv);
        mUserNameTV = findViewById(R.id.user_name_tv);

        mSetUserNameTV = findViewById(R.id.set_username_tv);

        mCallParticipantsRV = findViewById(R.id.call_participants_rv);
        mNoParticipantsInRoomTV = findViewById(R.id.no_other_part_tv);
        mSwipeLayout = findViewById(R.id.custom_slider_layout);

        mCallRecordingLayout = findViewById(R.id.callRecording);
        mCallRecordingIcon = findViewById(R.id.recordingIcon);

        mSwitchCameraIV.setOnClickListener(this);
        mStopVideoIV.setOnClickListener(this);
        mMicIV.setOnClickListener(this);
        mShareScreenIV.setOnClickListener(this);
        mDisconnectCallIV.setOnClickListener(this);
        mCloseCallParticipantsIV.setOnClickListener(this);
        mSetUserNameTV.setOnClickListener(this);
        mNoOfParticipantsTV.setOnClickListener(this);
        findViewById(R.id.icon_people_iv).setOnClickListener(this);
        findViewById(R.id.invite_others_btn).setOnClickListener(this);


        /**
         *   If already on a call and no call data was passed,
         *   finish all activities and start the Splash screen
         */

        Intent intentVal = getIntent() ;

        // A call flag left set with no call data is treated as stale: it is cleared and the app
        // restarts at the splash screen, and the return skips all further setup.
        if(mSP.getBoolean("is_on_call", false) && (intentVal == null || !intentVal.hasExtra("call_data"))){
            mSP.edit().putBoolean("is_on_call", false).commit();
            finishAffinity();
            startActivity(new Intent(this, SplashActivity.class));
            return;
        }
        // From here on call data is expected, since room name and flags are read from it.
        mCallData = getIntent().getBundleExtra("call_data");

        mRoomName = mCallData.getString("room_name");

        if(mCallData.containsKey("source_url")){

            mSourceUrl = mCallData.getString("source_url");
        }

        if(getIntent().hasExtra("re_opening"))
            mIsReOpening = true;

        // The caller fields are filled only when their keys exist; otherwise they are empty
        // strings.
        mIsP2P = mCallData.containsKey("is_peer_to_peer") ? mCallData.getBoolean("is_peer_to_peer", false) : false ;
        mP2pUserName = mCallData.containsKey("caller_name") ? mCallData.getString("caller_name") : "" ;
        mP2pUserImage = mCallData.containsKey("user_image_url") ? mCallData.getString("user_image_url") : "" ;
        mP2pUserID = mCallData.containsKey("caller_id") ? mCallData.getString("caller_id") : "" ;

        // An outgoing call, unless reopened, is one-to-one and sends a "calling" route request for
        // the callee on a background thread.
        if(mCallData.containsKey("intent_is_outgoing") && mCallData.getBoolean("intent_is_outgoing") && !mIsReOpening){
            mIsP2P = true;
            mCalleeID = mCallData.getString("calleeId");

             new CallRouteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }



        mIsStaging = mCallData.getBoolean("intent_staging", false);

        boolean isJoinOrReturnToCall = getIntent().hasExtra("join_or_return_to_call");
        // Reduces to: not staging, not joining or returning, and the server mode is not LIVE.
        // finish() does not end onCreate, so the setup below still runs.
        if(!mIsStaging &&  !isJoinOrReturnToCall && ((!mIsStaging && ApiConfig.getAppMode() != ApiConfig.ServerMode.LIVE ))) {

            startActivity(new Intent(this, NavigationActivity.class));
            new DialogHelper(this).displayToast("Can't join the Different build");
            finish();

        }

        GestureDetector membersGestureDetector = new GestureDetector(this, new GestureListener(this));
        // Touching the thumbnail strip closes any open menu before the gesture listener sees the
        // event.
        mMembersScrollView.setOnTouchListener((view, motionEvent) -> {
            closeAllOpenedDialogs();
            return membersGestureDetector.onTouchEvent(motionEvent);

        });


        // Toggles the main view between fit and fill; the label then names the mode a second tap
        // would give.
        mOptionsContainerLayout.findViewById(R.id.zoom_tv).setOnClickListener(v -> {


            TextView zoom = findViewById(R.id.zoom_tv);
            if (mMainVideoView.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FIT) {

                mMainVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

                zoom.setText("Zoom Out");
                zoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_out, 0, 0, 0);
            } else {

                mMainVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

                zoom.setText("Zoom In");
                zoom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zoom_in, 0, 0, 0);


            }

            mMainVideoView.requestLayout();

            closeAllOpenedDialogs();


        });

        mOptionsContainerLayout.findViewById(R.id.mute_tv).setOnClickListener(v -> {
            closeAllOpenedDialogs();
            PayloadBuilder p2PBuilder = PayloadBuilder.getInstance(mContext);

            String nativePayload = p2PBuilder.constructMuteParticipant(mMainViewUserID);

            // The client the service connection assigned: the menu needs a bound service, also when
            // no token was fetched in this activity.
            mWebSocketClient.sendMessage(nativePayload);



        });

        // The thumbnail menu shows only its bottom arrow.
        mThumbnailOptionsContainerLayout.findViewById(R.id.arrow_top).setVisibility(View.GONE);
        mThumbnailOptionsContainerLayout.findViewById(R.id.arrow_bottom).setVisibility(View.VISIBLE);



        // Acts on the view remembered by mLongClickViewId, and only if that id is still mapped,
        // since the participant may have left while the menu was open.
        mThumbnailOptionsContainerLayout.findViewById(R.id.zoom_tv).setOnClickListener(v -> {
            if(mViewIDMap.containsValue(mLongClickViewId)) {
                TextureVideoView participantVideoView = findViewById(mLongClickViewId).findViewById(R.id.video_view);

                if (participantVideoView.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FIT) {
                    participantVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                } else {
                    participantVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                }
                participantVideoView.invalidate();
                participantVideoView.requestLayout();
            }
            closeAllOpenedDialogs();

    });

        // Finds the identity by the remembered view id, then asks the socket client to mute that
        // participant.
        mThumbnailOptionsContainerLayout.findViewById(R.id.mute_tv).setOnClickListener(v -> {
            closeAllOpenedDialogs();
            if(mViewIDMap.containsValue(mLongClickViewId)) {
                String identity = null ;

                for (Map.Entry<String, Integer> entry : mViewIDMap.entrySet()) {

                    if(entry.getValue() == mLongClickViewId){
                        identity = entry.getKey() ;

                        break;
                    }

                }
                if(identity!= null)
                mWebSocketClient.muteParticipant(identity);

            }

        });

        mMainVideoView.setOnClickListener(v -> {

            if (mBinder != null && mIsAnyDialogOpened) {
                closeAllOpenedDialogs();
            }
        });

        // The main view menu opens only when remotes are present; otherwise the long click is not
        // consumed. Its mute option shows only for a remote main participant whose mute badge is
        // hidden.
        mMainVideoView.setOnLongClickListener(view -> {

            if (mParticipantIDList.size() > 0) {
                closeAllOpenedDialogs();

            mIsAnyDialogOpened = true;

            if(mMainParticipantMutedIV.getVisibility() != View.VISIBLE && !mMainViewUserID .equalsIgnoreCase(mLocalParticipantID)){
                mOptionsContainerLayout.findViewById(R.id.mute_tv).setVisibility(View.VISIBLE);
                mOptionsContainerLayout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                mOptionsContainerLayout.findViewById(R.id.mute_tv).setVisibility(View.GONE);
                mOptionsContainerLayout.findViewById(R.id.divider).setVisibility(View.GONE);

            }
            mOptionsContainerLayout.setVisibility(View.VISIBLE);

            return true;
        }
            return false;
        });

        mMainVideoView.setListener(new VideoRenderer.Listener() {
            @Override
            public void onFirstFrame() {
                Log.d(TAG, "onFirstFrameLoaded: ");

            }

            @Override
            public void onFrameDimensionsChanged(int width, int height, int rotation) {
                Log.d(TAG, "onFrameDimensionsChanged: ");

            }
        });


        // After a touch-down, a move below and to the right of that point closes the panel if a
        // menu is marked open; every touch is consumed so nothing reaches the views behind it.
        mCallParticipantsContainer.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0;
            float downY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        downX = event.getX();
                        downY = event.getY();

                        break;

                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (event.getX() > downX && event.getY() > downY) { // swipe towards the bottom right
                            if (mIsAnyDialogOpened) {
                                 mIsAnyDialogOpened = false;
                                hideCallParticipants();
                            }
                        }
                    }
                }

                return true;
            }

        });

        // Logged-in users see their stored name and picture; others are "You" and get the set-name
        // option.
        if(mSP.getBoolean("is_logged_in", false)){
            mUserNameTV.setText(mSP.getString("user_first_name", ""));
            GlideHelper.with(this).load(mSP.getString("user_img_url", ""))
                    .circleCrop()
                    .into(mUserProfileImage);
            mSetUserNameTV.setVisibility(View.GONE);

        }else{
            mUserNameTV.setText("You");
            mSetUserNameTV.setVisibility(View.VISIBLE);
        }

        mCallParticipantsAdapter = new ParticipantsAdapter();
        mCallParticipantsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mCallParticipantsRV.setAdapter(mCallParticipantsAdapter);

        // Replaces the ring stream chosen earlier, so the volume keys adjust call audio.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Three actions are registered here; "action_call_connected" and "action_call_failed" are
        // added only after a token is fetched. unregisterReceiver in onDestroy removes all of
        // them.
        IntentFilter callEventsFilter = new IntentFilter();
        callEventsFilter.addAction("action_participant_details");
        callEventsFilter.addAction("action_call_rejected");
        callEventsFilter.addAction("action_speaker_info");
        LocalBroadcastManager.getInstance(this).registerReceiver(mCustomBroadCastReceiver, callEventsFilter);

        // The top panel slides in unless the slider is closed or peeking; when hidden it is moved
        // up by its height plus 50 px.
        mSwipeLayout.setOnSliderStateChangeListener(new CustomSwipeLayout.OnSliderStateChangeListener() {
            @Override
            public void onStateChanged(CustomSwipeLayout.SliderState sliderState) {

                AppLogger.debug(TAG, "onStateChanged "+sliderState.name());
                if(sliderState != CustomSwipeLayout.SliderState.STATE_CLOSED && sliderState != CustomSwipeLayout.SliderState.STATE_PEEK){
                     mTopPanel.animate().translationY(0);
                }else
                     mTopPanel.animate().translationY(-(mTopPanel.getHeight()+50));

            }

        });

        // For an incoming call the user accepted, the answer is reported to the server in the
        // background, and either result is only logged.
        if(getIntent().hasExtra("attended_incoming_call") && getIntent().getBooleanExtra("attended_incoming_call", false)) {
            CallStatusRequest request = new CallStatusRequest(CallStatusRequest.CallEventType.CALL_ANSWERED,
                    mRoomName);
            getApi(new PreferenceStore(this)).postCallStatus(request).enqueue(new Callback<Map<String, Object>>() {
                @Override
                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                    AppLogger.info(TAG, "Call answered event pushed");
                }

                @Override
                public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                    AppLogger.info(TAG, "Call answered event push failed");
                }
            });
        }
           }

    /**
     * Releases the wake lock and the media player and stops the timer. The service is unbound and
     * stopped only when this activity made the binding.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        mWakelock.release();
        if(mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();
        mMediaPlayer.release();
        if(mTimer != null) {
            mTimer.cancel();
        }

        if (mRoomServiceConnection != null) {
            unbindService(mRoomServiceConnection);
            stopService(new Intent(this, VideoCallService.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCustomBroadCastReceiver);

        super.onDestroy();
    }

    /**
     * Marks the app active for other listeners, and starts the permission check if the call hasn't
     * begun. With a connected room it restores the audio and video states saved in onPause, unless
     * screen sharing is on. The endcall extra makes it leave the room. Local video is then
     * re-attached.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.error(TAG, "onResume");

        sendBroadCastForVideoMinimized(true);


        if(!mCallInitiated) {
            checkPermissions();
        }

        if(mBinder != null) {
            if(mBinder.getRoom() != null && mBinder.getRoom().getState() == Room.State.CONNECTED) {
                if (getIntent().getBooleanExtra(getString(R.string.endcall), false)) {
                    mBinder.disconnectFromRoom();
                }
                if (!mBinder.isScreenShareRunning()) {
                    mBinder.setVideoStatus(mBinder.getVideoStatusBeforePause());
                    mBinder.setAudioStatus(mBinder.getAudioStatusBeforePause());

                }

            }
                setLocalTrackAndAddRenderer();

        }
    }



    /**
     * Marks the app inactive only when a binder exists, so an activity that never bound leaves the
     * flag as it was.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AppLogger.error(TAG, "onStop");

        if(mBinder !=null)
            sendBroadCastForVideoMinimized(false);

    }



    /**
     * Saves the audio and video states to the binder and turns the camera off while the screen
     * isn't in front, but a running screen share keeps sending. Pending hide-UI messages are
     * dropped.
     */
    @Override
    protected void onPause() {

        if(mBinder !=null) {
            if (mBinder.getRoom() != null && mBinder.getRoom().getState() == Room.State.CONNECTED) {
                mBinder.setVideoStatusBeforePause(mBinder.getVideoStatus());
                mBinder.setAudioStatusBeforePause(mBinder.getAudioStatus());

                if(!mBinder.isScreenShareRunning()){
                    mBinder.setVideoStatus(false);
                }
           }


        }

            if(mHideUiHandler != null)
                mHideUiHandler.removeCallbacksAndMessages(null);

            super.onPause();
    }


    /**
     * onServiceConnected sends the user home when the binder or its room is null. Otherwise it
     * syncs the local identity both ways and registers this activity for callbacks. It then builds
     * the room UI and restores the audio state and control icons. Last it attaches the socket
     * client and pushes any participant details the service had stored.
     */
    private class RoomServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLogger.error(TAG, "Service Connected");
            if(iBinder == null) {
                navigateToHome();
            }
            else {
                mBinder = (VideoCallService.RoomBinder) iBinder;
                AppLogger.error(TAG, "IBinder Details "+mBinder.getRoomName()+" : "+mBinder.getRoom());
                if(mBinder.getRoom() == null){
                    navigateToHome();
                    return;
                }
                mBinder.setIsP2pAndAddNotification(mIsP2P);
                // An identity from the token is given to the service; when none exists, as when
                // the activity rebinds, the service's identity is used.
                if (mLocalParticipantID != null)
                    mBinder.setLocalParticipantID(mLocalParticipantID);
                else
                    mLocalParticipantID = mBinder.getLocalParticipantID();
                // Until someone joins, the local user holds the main view, also when this activity
                // joins a running call by binding, with no token fetch.
                mMainViewUserID = mLocalParticipantID;
                mRoom = mBinder.getRoom();

                mBinder.setListenerAndInitTimer(VideoCallActivity.this);

                mCameraCapturer = mBinder.getCameraCapturer();

                mInviteOthersLayout.setVisibility(View.VISIBLE);
                initializeRoom();
                // Audio comes back to what it was before the last pause.
                mBinder.setAudioStatus(mBinder.getAudioStatusBeforePause());

                if (mBinder.isScreenShareRunning()) {
                    mShareScreenIV.setImageResource(R.drawable.ic_share_enabled);
                }

                if(!mBinder.getAudioStatus()){
                    mIsAudioEnabled = mBinder.getAudioStatus();
                    mMicIV.setImageResource(R.drawable.ic_mic_off);
                }

                if(!mBinder.getVideoStatus()){
                    mIsVideoEnabled = mBinder.getVideoStatus();

                    mStopVideoIV.setImageResource(R.drawable.ic_video_off);
                }

                if(!mBinder.getAudioStatus())
                    mMicIV.setImageResource(R.drawable.ic_mic_off);


                ConnectWebSocketClient.setLocalIdentity(mLocalParticipantID);
                mWebSocketClient = ConnectWebSocketClient.getInstance(VideoCallActivity.this, mRoom.getName());

                // initializeRoom has already filled mParticipantIDList, so only records for
                // participants now in the room are pushed into thumbnails and the list.
                if(mBinder.getUserJDOMap().size() > 0) {
                    mUserJDOMap.putAll(mBinder.getUserJDOMap());
                    for (Map.Entry<String, ParticipantJDO> entry : mUserJDOMap.entrySet()) {
                        if (mParticipantIDList.contains(entry.getKey())) {
                            updateUserDetails(entry.getValue());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLogger.error(TAG, "Service Disconnected");
            // Only the room reference is cleared; mBinder stays set.
            mRoom = null;
        }
    }

    /**
     * Clears the call preferences and closes this task's activities, then opens the logged-in home
     * screen or the landing page.
     */
    private void navigateToHome() {

        mSPEditor.remove("is_on_call");
        mSPEditor.remove("current_room_name");

            mSPEditor.commit();


        finishAffinity();
        startActivity(mSP.getBoolean("is_logged_in", false) ? new Intent(this, NavigationActivity.class)
                : new Intent(this, LandingPageActivity.class));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);


    }

    /**
     * Reads grants.identity from the token body; any decode or JSON failure returns null.
     */
    private String parseLocalParticipantID(String pAccessToken) {
        String participantID = null;

        JSONObject mainObj, eventObj;
        try {
            mainObj = new JSONObject(JwtDecoder.decodeTokenAndReturnBody(pAccessToken));
            eventObj = mainObj.getJSONObject("grants");
            participantID = eventObj.getString("identity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return participantID;
    }
    /**
     * With no running service there is nothing to join, so the user goes home. BIND_IMPORTANT
     * raises the service's priority while bound.
     */
    private void bindToService() {

        if(!mCommonHelper.isServiceRunning(this)) {
            navigateToHome();
        } else {
            mRoomServiceConnection =
                    new RoomServiceConnection();
            Intent serviceIntent = new Intent(this, VideoCallService.class);
            bindService(serviceIntent, mRoomServiceConnection, BIND_IMPORTANT);

        }
    }


    /**
     * Fades the recording icon from opaque to clear over 1 s, then back, repeating forever, so it
     * blinks for the whole call.
     */
    private void animationForRecording() {
            Animation blink = new AlphaAnimation(1.0f, 0.0f);
            blink.setDuration(1000);
            blink.setInterpolator(new LinearInterpolator());
            blink.setRepeatCount(Animation.INFINITE);
            blink.setRepeatMode(Animation.REVERSE);
            mCallRecordingIcon.startAnimation(blink);
    }


    /**
     * A granted capture request gives the service its projection result. The view showing local
     * video is un-mirrored, since screen content must not be flipped. The share then starts and
     * the icon changes. A refusal shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK) {
               mBinder.initScreenCapturer(resultCode, data);
                if(mParticipantJoined){
                    mSelfVideoView.setMirror(false);

                }else{
                     mMainVideoView.setMirror(false);

                }

                mBinder.startScreenShare();
                mShareScreenIV.setImageResource(R.drawable.ic_share_enabled);
            } else {
                Toast.makeText(this, "Screen Capture permission not granted", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == KEYGUARD_UNLOCK_REQUEST_CODE && resultCode == RESULT_OK) {
            showInviteNativeShare();
          }
    }

    private void requestScreenSharePermission() {
        Log.d(TAG, "Requesting permission to capture screen");
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
    }

    /**
     * Left empty, so Back does nothing; the call is left through the disconnect button.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The clicked view's parent is the row, and its adapter position is the index into
     * mUserJDOList. A mute request is sent only when that participant's thumbnail mute icon isn't
     * visible.
     */
    public void onMuteParticipantClicked(View view) {
        View participantRow = (View) (view).getParent();

        int adapterPosition = mCallParticipantsRV.getChildAdapterPosition(participantRow);
        if (adapterPosition >= 0 && adapterPosition < mUserJDOList.size()) {
            ParticipantJDO participantJDO = mUserJDOList.get(adapterPosition);

            if (mViewIDMap.containsKey(participantJDO.getIdentity()) && mViewIDMap.get(participantJDO.getIdentity()) != null &&
                    findViewById(mViewIDMap.get(participantJDO.getIdentity())).findViewById(R.id.mute_thumb_iv).getVisibility() != View.VISIBLE) {
                mWebSocketClient.muteParticipant(participantJDO.getIdentity());

            }
        }
    }

    /**
     * Handles local broadcasts: connect and failure from the service start, participant details, a
     * rejected call and speaker changes.
     */
    private class CallBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "action_call_connected": {
                        mProgressBar.setVisibility(View.GONE);
                        bindToService();
                        break;
                    }case "action_call_failed": {
                        new DialogHelper(VideoCallActivity.this).displayToast("Call Failed");
                        navigateToHome();
                        break;

                    }


                    // The audio flag comes from the live participant and is off when no audio
                    // track is subscribed. The name is kept if given, else the name already stored
                    // is reused, else a new guest number is made. A nameless record for an unknown
                    // identity becomes "Guest N".
                    case "action_participant_details": {
                        ParticipantJDO participantJDO = intent.getParcelableExtra("user_jdo");

                        if(!participantJDO.getIdentity().equalsIgnoreCase(mLocalParticipantID)) {
                            Participant currentParticipant = mParticipantMap.get(participantJDO.getIdentity());
                            participantJDO.setAudioTurnedOff(!(currentParticipant!= null && currentParticipant.getAudioTracks() != null && currentParticipant.getAudioTracks().size() > 0 &&currentParticipant.getAudioTracks().get(
                                    0).getAudioTrack() != null ? currentParticipant.getAudioTracks().get(0).getAudioTrack().isEnabled() : false));

                            ParticipantJDO finalParticipantJDO = (participantJDO.getName() != null && !participantJDO.getName().trim().equalsIgnoreCase("")) ?
                                    participantJDO
                                    :
                                    mUserJDOMap.containsKey(participantJDO.getIdentity()) ?
                                            new ParticipantJDO(participantJDO.getIdentity(), mUserJDOMap.get(participantJDO.getIdentity()).getName(), participantJDO.getImageUrl())
                                            :
                                            new ParticipantJDO(participantJDO.getIdentity(), "Guest " + (mGuestCount++), participantJDO.getImageUrl());
                            updateUserDetails(finalParticipantJDO);
                        }

                        break;

                    }
                    // Only a rejection for this room counts; it then ends the call the same way
                    // the disconnect button does.
                    case "action_call_rejected" : {
                        String roomName = intent.getStringExtra("room_name");

                        if(roomName.equalsIgnoreCase(mRoomName)){
                            new DialogHelper(VideoCallActivity.this).displayToast("User is busy at the moment");
                            mDisconnectInitiated = true;
                            if (mBinder != null) {
                                mBinder.disconnectFromRoom();
                            } else {
                                callDisconnected();
                            }
                        }
                        break;

                    }

                    case "action_speaker_info": {
                        AppLogger.debug(TAG, "SPEAKER INFO Participant ID"+intent.getStringExtra("participant_id"));

                        highlightSpeaker(intent.getStringExtra("participant_id"),  intent.getBooleanExtra("is_participant_speaking", false));

                        break;
                    }
                }
            }
        }

    }

    /**
     * Unknown identities are ignored. A speaker gets the speaking frame. When they stop, the frame
     * switches to the selected style and is hidden unless they hold the main view.
     */
    private void highlightSpeaker(String pParticipantId, boolean pIsSpeaking){
        if(mViewIDMap.get(pParticipantId) != null) {
            AppLogger.debug(TAG, "SPEAKER INFO highlightSpeaker  Participant ID" + pParticipantId);
            ImageView selectedForegroundIV = findViewById(mViewIDMap.get(pParticipantId)).findViewById(R.id.selected_foreground);
            selectedForegroundIV.setVisibility(View.VISIBLE);
            if (pIsSpeaking)
                selectedForegroundIV.setImageResource(R.drawable.speaking_participant_bg);
            else {
                selectedForegroundIV.setImageResource(R.drawable.sh_selected_rounded_corners);

                if (!pParticipantId.equals(mMainViewUserID))
                    selectedForegroundIV.setVisibility(View.GONE);
            }

            selectedForegroundIV.requestLayout();
        }
    }

    /**
     * Fetches the token and room settings on a background thread, and returns "success", the
     * server's message on HTTP 400, or a generic error. onPostExecute runs on the UI thread. On
     * success it connects the socket and adds the local "You" record. It also shows the recording
     * badge, registers the connect and fail receivers, and starts the service with the token and
     * room settings.
     */
    private class TwilioTokenTask extends AsyncTask<Void, Void, String> {

        int mAudioBitRate, mVideoBitRate ;
        boolean mEnableDominantSpeaker ;
        boolean mEnableInsights  ,mAutomaticSubscription ;
        boolean mNetworkQuality ,mIsRecording;

        @Override
        protected String doInBackground(Void... voids) {

            boolean isSuccess = false;
            // With no network the request is skipped and the generic error is returned.
            if (mCommonHelper.isNetworkAvailable(VideoCallActivity.this)) {
                try {
                    JSONObject jsonObject = new JSONObject();
                   jsonObject.put("roomName", mRoomName);
                   jsonObject.put("sourceUrl", mSourceUrl);
                   jsonObject.put("deviceId", DeviceUtils.getDeviceID(mContext));
                   jsonObject.put("deviceType", "android");
                   jsonObject.put("deviceVersion", "1.0.20221202");
                   jsonObject.put("osVersion", Build.VERSION.SDK_INT+"");

                    ApiResponse callTwilioResponse = new ConnectApi(new PreferenceStore(VideoCallActivity.this))
                            .getTwilioAccessToken(jsonObject.toString(), true);

                    if (callTwilioResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String responseStr = callTwilioResponse.getResponse();
                        AppLogger.debug(TAG, "Twilio token response received");
                        JSONObject responseJson = new JSONObject(responseStr);
                        JSONObject dataJson = responseJson.getJSONObject("data");

                        JSONObject roomConfig = dataJson.getJSONObject("roomConfig");
                        JSONObject encodingParameters = roomConfig.getJSONObject("encodingParameters");

                        mIsRecording = dataJson.getBoolean("recording");

                        mAccessToken = dataJson.getString("accessToken");
                        // The server's room name replaces the requested one and is the name passed
                        // to the socket and the service.
                        mRoomName = dataJson.getString("roomName");

                        mAudioBitRate = encodingParameters.getInt("audio");
                        mVideoBitRate = encodingParameters.getInt("video");

                        mEnableDominantSpeaker = roomConfig.getBoolean("dominantSpeakerEnabled");
                        mEnableInsights = roomConfig.getBoolean("insightsEnabled");

                        mAutomaticSubscription = roomConfig.getBoolean("automaticSubscriptionEnabled");

                        mNetworkQuality = roomConfig.getBoolean("networkQualityEnabled");

                        // Set before the identity is parsed, so a token without an identity still
                        // counts as success.
                        isSuccess = true ;

                        //Parsing participant ID and saving

                        mLocalParticipantID = parseLocalParticipantID(mAccessToken);
                        mMainViewUserID = mLocalParticipantID;

                    }
                    else if (callTwilioResponse.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        String errorResponseStr = callTwilioResponse.getResponse();
                        JSONObject errorResponseJson = new JSONObject(errorResponseStr);
                        String message = errorResponseJson.getString("message");

                        if (message != null && !message.isEmpty()) {
                            return message;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return  isSuccess ? "success" : "Something went wrong ";
        }

        @Override
        protected void onPostExecute(String pResponse) {
            super.onPostExecute(pResponse);

            // If the user hung up during the fetch, nothing is started and no error is shown.
            if(!mDisconnectInitiated) {
                if (pResponse.equalsIgnoreCase("success")) {

                    mConnectWebSocketClient = ConnectWebSocketClient.getInstance(mContext, mRoomName);
                    mConnectWebSocketClient.connect(ChannelConnection.JoinType.JOINING);

                    mUserJDOMap.put(mLocalParticipantID, new ParticipantJDO(mLocalParticipantID, "You", mSP.getString("user_img_url", null)));
                    if(mIsRecording){
                        mCallRecordingLayout.setVisibility(View.VISIBLE);
                        animationForRecording();
                    } else
                        mCallRecordingLayout.setVisibility(View.GONE);

                    LocalBroadcastManager.getInstance(VideoCallActivity.this).registerReceiver(mCustomBroadCastReceiver, new IntentFilter("action_call_connected"));
                    LocalBroadcastManager.getInstance(VideoCallActivity.this).registerReceiver(mCustomBroadCastReceiver, new IntentFilter("action_call_failed"));

                    Intent serviceIntent = new Intent(VideoCallActivity.this, VideoCallService.class);
                    Log.i(TAG, "onPostExecute: "+mRoomName );
                    serviceIntent.putExtra("room_name", mRoomName);
                    serviceIntent.putExtra("intent_access_token", mAccessToken);
                    serviceIntent.putExtra("audio_bit_rate", mAudioBitRate);
                    serviceIntent.putExtra("video_bit_rate", mVideoBitRate);
                    serviceIntent.putExtra("enable_network_quality", mNetworkQuality);
                    serviceIntent.putExtra("enable_insights", mEnableInsights);
                    serviceIntent.putExtra("enable_dominant_speaker", mEnableDominantSpeaker);
                    serviceIntent.putExtra("enable_automatic_subscription", mAutomaticSubscription);
                    serviceIntent.putExtra("call_data", mCallData);
                    serviceIntent.putExtra("intent_is_outgoing", mCallData.getBoolean("intent_is_outgoing", false));

                    startService(serviceIntent);

                } else {
                    Toast.makeText(VideoCallActivity.this, pResponse, Toast.LENGTH_SHORT).show();
                    navigateToHome();

                }

            }
        }
    }


    /**
     * 125 seconds shows as "02:05"; minutes are not capped at 59, so 3725 seconds shows "62:05".
     */
    private class TimerUIUpdater implements Runnable{
        @Override
        public void run(){

            long minutes = mCallTimerSeconds / 60;
            long seconds = mCallTimerSeconds % 60;

            mTimerTV.setText(mDecimalFormat.format(minutes).concat(":").concat(mDecimalFormat.format(seconds)));
        }
    }

    /**
     * Runs on the Timer thread: it bumps the counter, then posts the text update to the UI thread.
     */
    private class TimerUpdater extends TimerTask{
        @Override
        public void run() {
            mCallTimerSeconds++;
            runOnUiThread(mTimerUIUpdater);
        }
    }

    /**
     * Reads mUserJDOList directly, so callers must call notifyDataSetChanged after each change.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder>{


        @Override
        public int getItemCount() {
            return mUserJDOList.size();
        }

        @Override
        public void onBindViewHolder(ParticipantViewHolder holder, int position) {
            holder.bind(mUserJDOList.get(position));
        }

        @Override
        public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(VideoCallActivity.this).inflate(R.layout.participants_row, parent, false);
            return new ParticipantViewHolder(itemView);
        }

        class ParticipantViewHolder extends RecyclerView.ViewHolder {

            ImageView mUserImageIV, mMicIV ;
            TextView mUserNameTV, mEmailTV  ;
            public ParticipantViewHolder(View itemView) {
                super(itemView);
                mUserImageIV = itemView.findViewById(R.id.user_image_iv);
                mUserNameTV = itemView.findViewById(R.id.user_name_tv);
                mEmailTV = itemView.findViewById(R.id.email_id_tv);
                mMicIV = itemView.findViewById(R.id.mic_iv);
            }

            /**
             * The email line is always hidden; the mic icon follows the record's audio flag.
             */
            void bind(ParticipantJDO participantJDO) {
                mEmailTV.setVisibility(View.GONE);

                mUserNameTV.setText(participantJDO.getName());
                GlideHelper.with(VideoCallActivity.this).load(participantJDO.getImageUrl()).placeholder(R.drawable.placeholder_round_layer).circleCrop().into(mUserImageIV);
                if(participantJDO.isAudioTurnedOff()){
                    mMicIV.setImageResource(R.drawable.ic_mic_off_dialog);
                }else{
                    mMicIV.setImageResource(R.drawable.ic_mic_on_dialog );

                }
            }
        }

    }

    /**
     * Public entry point that forwards to the private dialog handler.
     */
    public void setNameDialogElementClicked(View view){
        setUserNameDialogElementClicked(view);
    }


    /**
     * A single denied permission shows the alert. An empty result array leaves granted true, so
     * the call starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean granted = true ;

            /*
             * Check if permissions has been granted
             */
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false ;
                }
                }

                if (granted) {
                    initCall();
                } else {
                    showPermissionAlert();
                }

        }
    }

    /**
     * Sends the "calling" route request for the callee in the background; an IOException is
     * printed and nothing else happens.
     */
    private class CallRouteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ConnectApi api = new ConnectApi(new PreferenceStore(VideoCallActivity.this));
                api.callRoutApi(mRoomName, "calling" , mCalleeID);
                AppLogger.debug(TAG, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Caller details from the call data, static so they can be read without this instance; empty
     * strings when absent.
     */
    public static String mP2pUserName , mP2pUserImage, mP2pUserID ;

    /**
     * The flag is committed before the broadcast, which carries no extras, so receivers read the
     * new value from preferences.
     */
    private void sendBroadCastForVideoMinimized(boolean pIsAppActive){
        mSPEditor.putBoolean("is_app_active", pIsAppActive);
        mSPEditor.commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_video_minimized"));


    }
}
