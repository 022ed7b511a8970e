/*
 * Performs the splash screen's startup work using the stored login state. It configures crash
 * reporting, tagging each report with the logged-in user or with placeholders, and sets video SDK
 * logging to its most verbose level. startSplashTimer waits briefly, then tells the view which
 * screen to open. Logged-out users go to the landing page. Logged-in users go to the call screen
 * if a call is marked active, otherwise to navigation.
 */
package com.dalsanix.connect.mvp.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.activities.LandingPageActivity;
import com.dalsanix.connect.ui.activities.NavigationActivity;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.dalsanix.connect.util.AppLogger;
import com.twilio.video.LogLevel;
import com.twilio.video.Video;

import io.fabric.sdk.android.Fabric;

public class SplashPresenterImpl implements SplashPresenter {

    private static final String TAG = "SplashPresenter";

    private SplashView mView;
    private SharedPreferences mSP;
    private Context mContext;

    /**
     * The view is cast to Context, so it must be an Android context such as the splash activity
     * itself, or the cast throws ClassCastException.
     */
    public SplashPresenterImpl(SplashView pView) {
        mView = pView;
        mContext = (Context) pView;
        mSP = new PreferenceStore(mContext).getSharedPreferences();
    }

    @Override
    public void configureCrashlytics() {
        Fabric.with(mContext, new Crashlytics());

        logUser();
    }

    private void logUser() {
        // Stored profile fields default to "" when absent; logged-out sessions get fixed
        // placeholder values.
        if (mSP.getBoolean("is_logged_in", false)) {
            Crashlytics.setUserEmail(mSP.getString("user_email", ""));
            Crashlytics.setUserName(mSP.getString("user_first_name", ""));
            Crashlytics.setUserIdentifier(mSP.getString("user_id", ""));
        } else {
            Crashlytics.setUserEmail("notloggedin@app.example");
            Crashlytics.setUserName("User Not logged in");
            Crashlytics.setUserIdentifier("User Not logged in");
        }
    }

    @Override
    public void configureTwilio() {
        Video.setLogLevel(LogLevel.ALL);
    }

    @Override
    public void startSplashTimer() {
        // A Handler built without a looper uses the calling thread's looper, so this must run on a
        // looper thread such as the main thread. The preferences are read when the 500 ms delay
        // ends, not when the timer starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug(TAG, "Is on Call preference " + mSP.getBoolean("is_on_call", false));
                if (mSP.getBoolean("is_logged_in", false)) {
                    if (mSP.getBoolean("is_on_call", false)) {
                        mView.navigateToActivity(VideoCallActivity.class);
                    } else {
                        mView.navigateToActivity(NavigationActivity.class);
                    }
                } else {
                    mView.navigateToActivity(LandingPageActivity.class);
                }
            }
        }, 500);
    }
}
