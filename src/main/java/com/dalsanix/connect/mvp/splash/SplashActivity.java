/*
 * Sends a splash launch either into the normal start flow or to a video call named by a link.
 * onCreate asks Firebase Dynamic Links to resolve the launch intent. The first of the direct call,
 * the link callbacks or onNewIntent to arrive passes an intent to handleIntent. With no link, the
 * presenter's timer picks the next screen through navigateToActivity. With a link, a remote-config
 * fetch supplies names to strip from the URL and the result is saved to preferences. Then, once
 * the phone-state permission allows it on Android 12 and later, checkDeepLinkingUrl reads the room
 * and callee and opens the call screen.
 */
package com.dalsanix.connect.mvp.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import com.anywhere.link.R;
import com.dalsanix.connect.ui.BaseActivity;
import com.dalsanix.connect.helper.PermissionHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.dalsanix.connect.util.AppLogger;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SplashActivity extends BaseActivity implements SplashView {

    /**
     * Created in onCreate before anything calls handleIntent, which needs it for the splash timer.
     */
    SplashPresenter mPresenter;
    private final String TAG = "SplashActivity";
    PermissionHelper mPermissionHelper;
    SharedPreferences mPreference;

    /**
     * Set as soon as handleIntent starts, so the dynamic-link callbacks, onCreate and onNewIntent
     * route only once per instance.
     */
    boolean mIsIntentHandled = false;
    /**
     * Stays null unless a link's query names a calleeId; once set, it is kept for later links
     * handled by this instance.
     */
    String mCalleeId = null;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * JSON array of strings read from the "android_restricted_roomname" remote-config key; it
     * stays null until a fetch succeeds.
     */
    String mRemoteConfigPrams;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the phone-state request.
     */
    private final int REQUEST_READ_PHONE_STATE = 1024;
    /**
     * The rewritten link last passed to checkDeepLinkingUrl, forwarded to the call screen as
     * "source_url".
     */
    String mDeepLinkingUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mPresenter = new SplashPresenterImpl(this);
        mPresenter.configureCrashlytics();
        mPresenter.configureTwilio();
        mPermissionHelper = new PermissionHelper(this);

        AppLogger.debug(TAG, "FCM Token :" + FirebaseInstanceId.getInstance().getToken());

        mPreference = new PreferenceStore(this).getSharedPreferences();

        // Each launch clears this flag; checkDeepLinkingUrl sets it again only when the link names
        // a callee, and commit writes it before going on.
        if (mPreference.getBoolean("login_necessary_for_call", false)) {
            mPreference.edit().putBoolean("login_necessary_for_call", false).commit();

        }

        //remote config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSetting = new FirebaseRemoteConfigSettings.Builder();
        // No minimum interval between fetches, so each link handled in getRemoteConfigPrams can
        // fetch fresh values.
        configSetting.setMinimumFetchIntervalInSeconds(0);
        mFirebaseRemoteConfig.setConfigSettings(configSetting.build());

        // The listeners below are registered with this activity, so they are dropped when it
        // stops.
        Task<PendingDynamicLinkData> dynamicLinkDataTask = FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent());

        // Runs after onCreate returns; a launch intent with a link is routed only here, so a
        // resolved dynamic link is routed in place of the raw short link.
        dynamicLinkDataTask.addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                // A null result means the launch intent carried no dynamic link; it is routed as
                // it came, unless the direct handleIntent call already did.
                if (pendingDynamicLinkData == null) {
                    AppLogger.debug(TAG, "getInvitation: no data");
                    if (!mIsIntentHandled)
                        handleIntent(getIntent());
                    return;
                }

                // The deep link the dynamic link resolves to; its encoded path is logged as the
                // room name.
                Uri deepLinkUri = pendingDynamicLinkData.getLink();
                AppLogger.debug(TAG,
                        "onSuccess: roomname = "
                                + deepLinkUri.getEncodedPath()
                );
                // Wrapping the link in a bare intent lets handleIntent read it through getData, as
                // it does for a launch intent.
                Intent intent = new Intent();
                intent.setData(deepLinkUri);
                if (!mIsIntentHandled)
                    handleIntent(intent);
            }
        });

        // On failure the launch intent is routed as it came, unless it already was.
        dynamicLinkDataTask.addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "getDynamicLink:onFailure"
                        + e.getMessage());
                if (!mIsIntentHandled)
                    handleIntent(getIntent());
            }
        });


        // A launch without a link starts the splash timer straight away; a link waits for the
        // dynamic-link task, which may resolve it to the link it stands for.
        if (!mIsIntentHandled && getIntent().getData() == null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the first intent is routed; later intents to the same instance are ignored.
        if (!mIsIntentHandled)
            handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        mIsIntentHandled = true;

        // A null intent or one without data counts as a plain launch, and the presenter's timer
        // chooses the screen.
        if (intent == null || intent.getData() == null) {
            mPresenter.startSplashTimer();
        } else {
            // While a call is marked active, a new link is not followed: the existing call screen
            // is reopened and the splash closes.
            if (mPreference.getBoolean("is_on_call", false)) {
                Toast.makeText(SplashActivity.this, "You are already on a call", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(SplashActivity.this, VideoCallActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                finish();
            } else {
                String url = intent.getData().toString();
                AppLogger.error(TAG, "DEEP LINKING INTEGRATION : Url  " + url);
                // The URL is only rewritten and opened after the remote-config fetch completes,
                // whether or not it succeeds.
                getRemoteConfigPrams(url);
            }
        }
    }

    private void getRemoteConfigPrams(final String pURL) {
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // On failure mRemoteConfigPrams keeps its earlier value, null on a first attempt,
                // and handleURL still runs with it.
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activateFetched();
                    mRemoteConfigPrams = mFirebaseRemoteConfig.getString("android_restricted_roomname");
                    AppLogger.info(TAG, "onComplete: " + mRemoteConfigPrams);
                } else {
                    AppLogger.error(TAG, "RemoteConfigError " + task.getException().getMessage());
                }
                handleURL(pURL);
            }
        });
    }

    /**
     * Removes every configured name from the URL by replacing it with a slash, then saves the
     * result and opens it if the permission allows. For example, with the name "/join/", a path
     * "/join/room1" becomes "/room1". String.replaceAll treats each name as a regular expression.
     */
    private void handleURL(String pURL) {
        List<String> lPramsList = new com.google.gson.Gson().fromJson(mRemoteConfigPrams, new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType());
        if (lPramsList != null && !lPramsList.equals("")) {
            for (int i = 0; i < lPramsList.size(); i++) {
                String restrictedName = lPramsList.get(i);
                AppLogger.info(TAG, "lPramsList: " + restrictedName);
                if (pURL.contains(restrictedName)) {
                    pURL = pURL.replaceAll(restrictedName, "/");
                }
            }
        }

        AppLogger.info(TAG, "handleURL: " + pURL);
        // Saved so onRequestPermissionsResult can resume with this same URL after the user answers
        // the permission prompt.
        mPreference.edit().putString("deep_link_url", pURL).apply();

       // Below Android 12 the phone-state permission is not checked. Otherwise the URL is opened
       // here only if the permission is already granted, and else waits in preferences.
       if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
               mPermissionHelper.isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE,
                REQUEST_READ_PHONE_STATE )) {
            checkDeepLinkingUrl(pURL);
        }
    }

    /* PERMISSION CHECKING */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // A cancelled request delivers empty arrays and counts as a denial.
            boolean isPermissionGranted = grantResults.length > 0;

            // Any denied entry makes the whole result a denial.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    isPermissionGranted = false;
                }
            }

            if (!isPermissionGranted) {
                Log.d(TAG, "onRequestPermissionsResult: PERMISSION_DENIED");
                // A denial leaves the link unopened; the helper decides what the user sees.
                mPermissionHelper.checkPermissionDenied(android.Manifest.permission.READ_PHONE_STATE);
            } else {
                Log.d(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED");
                // The URL saved by handleURL is opened now; if none was saved, the empty string
                // fails to parse and nothing opens.
                checkDeepLinkingUrl(mPreference.getString("deep_link_url", ""));
            }
        }
    }

    private void checkDeepLinkingUrl(String pURL) {
        try {
            AppLogger.error(TAG, "checkDeepLinkingUrl : Url  " + pURL);
            mDeepLinkingUrl = pURL;
            // A string without a recognised protocol throws MalformedURLException, caught below,
            // so no screen is opened and the splash stays.
            URL url = new URL(pURL);
            // The room name is the path without its leading slash; an empty path gives "".
            String roomname = url.getPath().isEmpty() ? "" : url.getPath().substring(1);
            Log.d(TAG, "checkDeepLinkingUrl: " + roomname);
            // getQuery returns null when there is no query, and TextUtils.isEmpty handles that.
            String lCalleeId = url.getQuery();
            if (!TextUtils.isEmpty(lCalleeId) && lCalleeId.contains("calleeId")) {
                // skip past "calleeId="
                lCalleeId = lCalleeId.substring((lCalleeId.indexOf("calleeId") + 8 + 1));
                // The value ends at the next "&" if there is one: "42&y=2" gives "42".
                if (lCalleeId.contains("&")) {
                    mCalleeId = lCalleeId.substring(0, (lCalleeId.indexOf("&")));
                } else {
                    mCalleeId = lCalleeId;
                }
            }

            // Because mCalleeId is a field, a callee found by an earlier link on this instance is
            // written again here.
            if (mCalleeId != null) {
                mPreference.edit()
                        .putBoolean("login_necessary_for_call", true)
                        .putString("room_id", roomname)
                        .putString("callee_id", mCalleeId)
                        .commit();
            }
            // The staging flag is true when the URL's host contains "staging".
            gotoNextActivity(VideoCallActivity.class, roomname, url.getHost().contains("staging"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the call details into a bundle under "call_data", brings an existing instance of the
     * target activity forward instead of stacking a new one, and closes the splash. The three
     * peer-to-peer extras are added only when a callee id is known.
     */
    private void gotoNextActivity(
            Class<? extends Activity> activity,
            String roomName,
            boolean isStaging
    ) {
        Bundle bundle = new Bundle();
        bundle.putString("room_name", roomName);
        bundle.putBoolean("intent_staging", isStaging);
        if (mCalleeId != null) {
            bundle.putBoolean("intent_is_outgoing", true);
            bundle.putBoolean("is_peer_to_peer", true);
            bundle.putString("calleeId", mCalleeId);
        }
        if (mDeepLinkingUrl != null){
            bundle.putString("source_url", mDeepLinkingUrl);
        }
        startActivity(new Intent(SplashActivity.this, activity)
                .putExtra("call_data", bundle)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    @Override
    public void navigateToActivity(Class klass) {
        startActivity(new Intent(this, klass));
        finish();
    }
}
