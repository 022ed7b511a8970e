/*
 * Shows a splash screen while it checks the stored session, then routes the user. MeTask calls
 * meApi in the background and stores the returned user details. A non-empty "directLink" marks the
 * user logged in. A reply without one falls back to LoginTask, which needs a non-empty
 * "direct_link" from loginApi. Any failure returns to LandingPageActivity with an error toast. On
 * success the user goes to VideoCallActivity if a call bundle came with the intent or
 * "login_necessary_for_call" is set, and to NavigationActivity otherwise.
 */
package com.dalsanix.connect.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;
import com.bumptech.glide.Glide;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingScreenActivity extends AppCompatActivity {

    private final String TAG = LoadingScreenActivity.class.getSimpleName();

    private ConnectApi mConnectApi;
    private PreferenceStore mPreferenceHelper;
    private ImageView mTeleportLoader;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mSPEditor;

    /**
     * Set only when the launching intent has "call_data". Otherwise the tasks may build an
     * outgoing bundle from saved preferences.
     */
    private Bundle mCallData;

    /**
     * Back is ignored so the user cannot leave while the session check is still running.
     */
    @Override
    public void onBackPressed() {
        /*Disabling the back button*/
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);

        mTeleportLoader = findViewById(R.id.teleport_loader);
        mPreferenceHelper = new PreferenceStore(this);
        mPreferences = mPreferenceHelper.getSharedPreferences();
        // One editor shared by both tasks' onPostExecute, which commit the "is_logged_in" flag
        // through it.
        mSPEditor = mPreferences.edit();
        mConnectApi = new ConnectApi(mPreferenceHelper);
        DeviceUtils.setStatusBar(this);

        Glide.with(this).load(R.drawable.teleport_loader).into(mTeleportLoader);

        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("call_data")) {
                mCallData = getIntent().getBundleExtra("call_data");
            }
        }

        // MeTask always runs first; LoginTask runs only when MeTask returns NONE.
        new MeTask().execute();
    }

    private void gotoVideoCallActivity() {
        // Clears the pending-call flag with a synchronous commit before leaving, so later launches
        // without call data go to the main page.
        mPreferences.edit().putBoolean("login_necessary_for_call", false).commit();
        Intent intent = new Intent(this, VideoCallActivity.class);
        if (mCallData != null) {
            intent.putExtra("call_data", mCallData);
        }
        // Brings an existing VideoCallActivity to the front rather than stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void gotoMainPage() {
        startActivity(new Intent(this, NavigationActivity.class));
        finish();
    }

    /**
     * Reached on any FALSE result from MeTask or a failed LoginTask; it shows the sign-in error
     * and returns to the landing page.
     */
    private void backToLogin() {
        Toast.makeText(this, getResources().getString(R.string.sign_in_error_message), Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LandingPageActivity.class));
        finish();
    }

    /**
     * Second step, used when the session is valid but has no direct link. mDirectLink carries the
     * value from the background thread to onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        String mDirectLink = "";

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ApiResponse apiResponse = mConnectApi.loginApi();
                Log.i(TAG, "ClaimRoomsApiTask: " + apiResponse.getResponse());
                if (apiResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponse());
                    // Both presence and a non-empty value are required; for example
                    // {"direct_link":""} gives false and leads to backToLogin.
                    if (jsonObject.has("direct_link") && !TextUtils.isEmpty(jsonObject.getString("direct_link"))) {
                        mDirectLink = jsonObject.getString("direct_link");
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for a non-200 code, a missing or empty link, or an IO or JSON error.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The link is saved before the logged-in flag is committed, then routing follows
                // the same rules as MeTask.
                mPreferenceHelper.saveSinglePreference("direct_link", mDirectLink);
                mSPEditor.putBoolean("is_logged_in", true);
                mSPEditor.commit();

                // With no call bundle from the intent, a set "login_necessary_for_call" flag means
                // a call was waiting on login. The bundle is then rebuilt as outgoing from the
                // saved "room_id" and "callee_id", each defaulting to "".
                if (mCallData == null) {
                    if (!mPreferences.getBoolean("login_necessary_for_call", false)) {
                        gotoMainPage();
                        return;
                    }
                    mCallData = new Bundle();
                    mCallData.putBoolean("intent_is_outgoing", true);
                    mCallData.putString("room_name", mPreferences.getString("room_id", ""));
                    mCallData.putString("calleeId", mPreferences.getString("callee_id", ""));
                }
                gotoVideoCallActivity();
            } else {
                backToLogin();
            }
        }
    }

    /**
     * TRUE means the session is valid and has a direct link, and NONE means it is valid without
     * one, which triggers LoginTask. FALSE covers a non-200 reply or any IO or JSON error.
     */
    private enum MeResult {
        TRUE, FALSE, NONE
    }

    private class MeTask extends AsyncTask<Void, String, MeResult> {

        @Override
        protected MeResult doInBackground(Void... voids) {
            try {
                ApiResponse apiResponse = mConnectApi.meApi();
                Log.i(TAG, "MEApiTask: " + apiResponse.getResponse());
                if (apiResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A reply without a "data" object throws JSONException here, which ends as
                    // FALSE.
                    JSONObject dataObject = new JSONObject(apiResponse.getResponse()).getJSONObject("data");

                    // User details are saved before the link check, so they are stored for NONE as
                    // well as TRUE.
                    mPreferenceHelper.saveMeUserDetails(dataObject);

                    if (dataObject.has("directLink") && !TextUtils.isEmpty(dataObject.getString("directLink"))) {
                        return MeResult.TRUE;
                    } else {
                        return MeResult.NONE;
                    }
                } else {
                    return MeResult.FALSE;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return MeResult.FALSE;
        }

        @Override
        protected void onPostExecute(MeResult result) {
            // Same routing as LoginTask, except no direct link is saved here.
            if (result == MeResult.TRUE) {
                mSPEditor.putBoolean("is_logged_in", true);
                mSPEditor.commit();
                if (mCallData == null) {
                    if (!mPreferences.getBoolean("login_necessary_for_call", false)) {
                        gotoMainPage();
                        return;
                    }
                    mCallData = new Bundle();
                    mCallData.putBoolean("intent_is_outgoing", true);
                    mCallData.putString("room_name", mPreferences.getString("room_id", ""));
                    mCallData.putString("calleeId", mPreferences.getString("callee_id", ""));
                }
                gotoVideoCallActivity();
            } else if (result == MeResult.NONE) {
                new LoginTask().execute();
            } else {
                backToLogin();
            }
        }
    }
}
