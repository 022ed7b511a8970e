/*
 * Runs two background tasks in sequence from onCreate: the first registers the account and saves
 * the returned profile, and only when it succeeds does it start the second, which fetches tokens.
 * The fields read from the intent are shared by both tasks and by onBackPressed, which is also the
 * failure path of both tasks. mProgressDialog is shared as well: it is created before the first
 * task runs and dismissed either when that task fails or in the second task's onPostExecute.
 */
package com.dalsanix.connect.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.helper.ActivityAnimator;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.helper.ProgressDialogHelper;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.util.AppLogger;
import com.synorix.api.exception.TokenResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the account for the details handed over by SignInActivity (an unknown Google user,
 * signinType "gmail" with the Google token) or SignUpWithEmailActivity (signinType "email" with
 * the password): sign-up API, then the FullAuth token, then the loading screen. On a failure the
 * user is taken back to the screen that sent them here.
 */
public class CreateAccountActivity extends AppCompatActivity {
    private final String TAG = "CreateAccountActivity";
    private PreferenceStore mPreferenceHelper;
    private ActivityAnimator mAnimationHelper;
    private ProgressDialog mProgressDialog;
    private String mCallerActivity, mEmail, mFirstName, mLastName, mSignInType, mGoogleToken, mPassword;
    /**
     * Handed on unchanged to whichever screen comes next or back; null when the intent had none.
     */
    private Bundle mCallData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        mPreferenceHelper = new PreferenceStore(this);
        mAnimationHelper = new ActivityAnimator(this);
        DeviceUtils.setStatusBar(this);

        Intent intent = getIntent();
        mCallerActivity = intent.getStringExtra("activity");
        mEmail = intent.getStringExtra("emailID");
        mFirstName = intent.getStringExtra("userFirstName");
        mLastName = intent.getStringExtra("userLastName");
        mSignInType = intent.getStringExtra("signinType");
        mGoogleToken = intent.getStringExtra("googleAccessToken");
        mPassword = intent.getStringExtra("password");
        mCallData = intent.getBundleExtra("call_data");

        // Started only after every field above is set, since doInBackground reads those fields on
        // another thread.
        new SignUpApiTask().execute();
    }

    /**
     * Back rebuilds the screen that sent the user here, as the screens of this flow finish
     * themselves when they move on.
     */
    @Override
    public void onBackPressed() {
        // Any caller other than "SignInActivity", including a missing extra, leads back to
        // SignUpWithEmailActivity.
        Class<?> previous = "SignInActivity".equals(mCallerActivity) ? SignInActivity.class : SignUpWithEmailActivity.class;
        startActivity(new Intent(this, previous).putExtra("call_data", mCallData));
        finish();
        // Runs after finish(); the move forward to the loading screen uses slideRightToLeft
        // instead.
        mAnimationHelper.slideLeftToRight();
    }

    /**
     * Registers the account and stores the returned user details. The progress dialog opened here
     * stays up through FullAuthTokenTask, which dismisses it.
     */
    private class SignUpApiTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onPreExecute() {
            // ProgressDialogHelper makes the dialog non-cancelable, so the user cannot dismiss it
            // while both tasks run.
            mProgressDialog = new ProgressDialogHelper().progressDialog(CreateAccountActivity.this, getResources().getString(R.string.authenticating));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The password goes in the body only for signinType "email".
                ApiResponse response = new ConnectApi(mPreferenceHelper).signUpApi(mFirstName, mLastName, mEmail, mSignInType, mPassword);
                Log.i(TAG, "SignUpTask: code : " + response.getResponseCode());
                // Any status other than 200 falls through to false without the body being read.
                if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A body that is not JSON or has no "data" object throws JSONException and
                    // also gives false. The details are saved before FullAuthTokenTask runs, so a
                    // later token failure still leaves them in preferences.
                    mPreferenceHelper.saveMeUserDetails(new JSONObject(response.getResponse()).getJSONObject("data"));
                    return true;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                new FullAuthTokenTask().execute();
            } else {
                mProgressDialog.dismiss();
                // Every sign-up failure shows this same message, including network errors and
                // unexpected statuses.
                Toast.makeText(CreateAccountActivity.this, getResources().getString(R.string.already_created_account), Toast.LENGTH_LONG).show();
                // Reused as the failure path: it reopens the sending screen and finishes this one.
                onBackPressed();
            }
        }
    }

    /**
     * Google token grant for "gmail", password grant for "email".
     */
    private class FullAuthTokenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any other value, null included, takes the email and password branch.
                if ("gmail".equals(mSignInType)) {
                    // Empty email and password strings go with the Google token, while the NORMAL
                    // branch passes a null token instead.
                    new FullAuthHelper().getFullAuthToken(mPreferenceHelper, FullAuthHelper.AuthProvider.GOOGLE, mGoogleToken, "", "");
                } else {
                    new FullAuthHelper().getFullAuthToken(mPreferenceHelper, FullAuthHelper.AuthProvider.NORMAL, null, mEmail, mPassword);
                }
                // Success only means that no TokenResponseException escaped; other runtime
                // exceptions are not caught here.
                return true;
            } catch (TokenResponseException e) {
                AppLogger.debug(TAG, e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On this path the dialog is still open from SignUpApiTask, because that task's
            // success branch leaves it showing.
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            if (success) {
                Intent loadingIntent = new Intent(CreateAccountActivity.this, LoadingScreenActivity.class);
                // Added only when present, whereas onBackPressed always puts the extra.
                if (mCallData != null) {
                    loadingIntent.putExtra("call_data", mCallData);
                }
                startActivity(loadingIntent);
                finish();
                mAnimationHelper.slideRightToLeft();
            } else {
                // Sign-up already returned 200 here, so the account exists, but no token was
                // obtained; the user is still sent back.
                Toast.makeText(CreateAccountActivity.this, getResources().getString(R.string.sign_up_toast_message), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
    }
}
