/*
 * Runs email-and-password sign-in. A click on the button trims both fields and then checks three
 * things in turn: that neither is empty, that the email is well formed, and that the network is
 * up. The first check that fails shows its own toast. Once all pass, EmailSignInTask calls
 * FullAuthHelper with the NORMAL provider off the main thread while a progress dialog is shown.
 * Success opens the loading screen with the "call_data" bundle; failure shows a toast and keeps
 * the user here to try again.
 */
package com.dalsanix.connect.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;
import com.dalsanix.connect.helper.ActivityAnimator;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.helper.ProgressDialogHelper;
import com.dalsanix.connect.util.AppLogger;
import com.synorix.api.exception.TokenResponseException;

public class SignInWithEmailActivity extends AppCompatActivity {
    private final String TAG="SignInWithEmailActivity";
    private ImageView mBackButton;
    private Button mSignInButton;
    private EditText mUserEmail,mUserPassword;
    /**
     * Captured on each button click from the text fields and handed to a new EmailSignInTask.
     */
    private String mEmail,mPassword;
    private ProgressDialog mProgressDialog;
    private ActivityAnimator mAnimationHelper;
    private Bundle mCallData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_with_email);
        mBackButton=findViewById(R.id.sign_in_email_back_btn);
        mUserEmail=findViewById(R.id.user_email_edt);
        mUserPassword=findViewById(R.id.user_password_edt);
        mSignInButton=findViewById(R.id.sign_in_email_button);
        mAnimationHelper=new ActivityAnimator(this);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmail=mUserEmail.getText().toString().trim();
                // Because both values are trimmed, a whitespace-only entry counts as empty, and
                // leading or trailing spaces in the password are never sent.
                mPassword=mUserPassword.getText().toString().trim();
                if(!mEmail.isEmpty() && !mPassword.isEmpty()) {
                    if (DeviceUtils.isValidEmail(mEmail)) {
                        DeviceUtils deviceUtils= new DeviceUtils();
                        if (deviceUtils.isNetworkAvailable(SignInWithEmailActivity.this)) {
                            // The task gets its own copies of the trimmed values, so edits made
                            // while it runs do not change the request.
                            new EmailSignInTask(mEmail, mPassword).execute();
                        } else
                            Toast.makeText(SignInWithEmailActivity.this,getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(SignInWithEmailActivity.this,"Enter valid email id", Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(SignInWithEmailActivity.this,"Enter valid credentials", Toast.LENGTH_SHORT).show();
            }
        });
        DeviceUtils.setStatusBar(SignInWithEmailActivity.this);
        // mCallData stays null when the intent lacks "call_data", and null is then forwarded to
        // the loading screen.
        if(getIntent().getExtras()!=null && getIntent().hasExtra("call_data"))
        {
            mCallData=getIntent().getBundleExtra("call_data");
        }
    }
    private class EmailSignInTask extends AsyncTask<String, Void, Boolean> {
        /**
         * These fields hide the activity's fields of the same names, so the task body reads only
         * the values passed to its constructor.
         */
        String mEmail, mPassword, mFullAuthToken;
        EmailSignInTask(String email, String password) {
            this.mEmail = email;
            this.mPassword = password;
        }
        @Override
        protected Boolean doInBackground(String... params) {
            boolean status = true;
            try {
                // The NORMAL provider is used with a null Google token plus the typed email and
                // password.
                mFullAuthToken = new FullAuthHelper().getFullAuthToken(
                        new PreferenceStore(SignInWithEmailActivity.this), FullAuthHelper.AuthProvider.NORMAL, null, mEmail, mPassword);

            } catch (TokenResponseException e) {
                // An auth failure is logged at debug level and reported as false to onPostExecute.
                AppLogger.debug(TAG, e.getMessage());
                status = false;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Navigation happens only while the dialog is still showing; if it was dismissed
            // first, nothing further happens.
            if (status && mProgressDialog.isShowing()) {
                Log.i(TAG, "FullAuthToken obtained");
                mProgressDialog.dismiss();
                startActivity(new Intent(SignInWithEmailActivity.this,
                        LoadingScreenActivity.class).putExtra("call_data",mCallData));
                finish();
                mAnimationHelper.slideRightToLeft();
            } else if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                // The activity is not finished on failure, so the typed credentials stay on screen
                // for another attempt.
                Toast.makeText(SignInWithEmailActivity.this, getResources().getString(R.string.sign_up_toast_message), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Created before the background work so onPostExecute has a dialog to check and
            // dismiss.
            mProgressDialog = new ProgressDialogHelper().progressDialog(SignInWithEmailActivity.this, getResources().getString(R.string.authenticating));
            mProgressDialog.show();
        }
    }
    @Override
    public void onBackPressed() {
       // This intent carries no "call_data" extra, so the restarted SignInActivity leaves its
       // mCallData null.
       startActivity(new Intent(SignInWithEmailActivity.this,SignInActivity.class));
       finish();
       mAnimationHelper.slideLeftToRight();
    }
}
