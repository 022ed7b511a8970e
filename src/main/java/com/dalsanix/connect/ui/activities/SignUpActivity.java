/*
 * Runs the sign-up screen: an email route hands off to the email form, and a Google route runs
 * several steps in a chain. A Google tap checks connectivity, signs out any old session, then
 * launches the sign-in intent. The account it returns is turned into an OAuth token by
 * GoogleTokenTask through AccountManager. SignUpApiTask then registers the account's name and
 * email with the backend and stores the returned user data. FullAuthTokenTask exchanges the Google
 * token for the app's own token before opening the loading screen. The tasks share the account,
 * the token, the progress dialog and any incoming call data through fields of the activity.
 */
package com.dalsanix.connect.ui.activities;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.helper.ActivityAnimator;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.DialogHelper;
import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.helper.ProgressDialogHelper;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.util.AppLogger;
import com.synorix.api.exception.TokenResponseException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {
    private final String TAG = "SignUpActivity";
    private ImageView mSignUpBack;
    private RelativeLayout mSignUpWithGoogle, mGotoSignUpEmail;
    private TextView mTermsOfUseTV;
    private GoogleSignInAccount mSignInAccount;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that ties the intent launched in googleSignUp to the matching branch in
     * onActivityResult; the Integer is unboxed for the == comparison there.
     */
    private final Integer RC_SIGN_IN = 1;
    private Context mContext;
    private PreferenceStore mPreferenceHelper;
    private ActivityAnimator mAnimationHelper;
    private ProgressDialog mProgressDialog;
    /**
     * Written by GoogleTokenTask on its worker thread and read again on SignUpApiTask's success
     * path to start FullAuthTokenTask; it stays null if the first token request throws.
     */
    private String mGoogleToken;
    /**
     * Optional bundle taken from the launching intent and forwarded to whichever screen comes
     * next, so the call data survives the sign-up steps.
     */
    private Bundle mCallData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);


        mSignUpBack = findViewById(R.id.sign_up_back_btn);
        mGotoSignUpEmail = findViewById(R.id.goto_signup_with_email);
        mSignUpWithGoogle = findViewById(R.id.sign_up_with_google);
        mTermsOfUseTV =  findViewById(R.id.terms_of_use_tv);
        mContext = this;
        mPreferenceHelper = new PreferenceStore(this);
        mAnimationHelper = new ActivityAnimator(this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // This client builds the sign-in intent later; googleSignUp makes a second client with the
        // same options only to sign out.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        mSignUpBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mGotoSignUpEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email route forwards the call data even when it is null and finishes this
                // screen, which is why the email form's back handler restarts this activity
                // instead of returning through the stack.
                startActivity(new Intent(SignUpActivity.this, SignUpWithEmailActivity.class).putExtra("call_data",mCallData));
                finish();
                mAnimationHelper.slideRightToLeft();
            }
        });

        mTermsOfUseTV.setOnClickListener(v-> {
            DeviceUtils deviceUtils = new DeviceUtils();
            // Offline taps only show a toast and never open the terms page.
            if(deviceUtils.isNetworkAvailable(this)) {
                startActivity(new Intent(SignUpActivity.this, TermsAndCondition.class));
            } else
                new DialogHelper(SignUpActivity.this).displayToast("No Internet available");
        });

        mSignUpWithGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils deviceUtils = new DeviceUtils();
                if(deviceUtils.isNetworkAvailable(SignUpActivity.this)) {
                    googleSignUp();
                } else
                    Toast.makeText(SignUpActivity.this,getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
            }
        });

        DeviceUtils.setStatusBar(this);

        // Call data is read after the listeners are set, which works because no click can run
        // before onCreate returns.
        if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra("call_data")) {
                mCallData = getIntent().getBundleExtra("call_data");
            }
        }
    }
    private void googleSignUp() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Reset the previous Google session first, then launch the sign-in flow.
        GoogleSignIn.getClient(this, gso).signOut()
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Runs whatever the sign-out outcome, since the listener ignores the task
                    // result, and launches the picker with the client built in onCreate.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in Intent.
        if (requestCode == RC_SIGN_IN) {
            // resultCode is not checked; a cancelled or failed sign-in comes back as a failed task
            // instead.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException; then only a warning is logged,
            // the token task never starts, and the user stays on this screen.
            mSignInAccount = completedTask.getResult(ApiException.class);

            new GoogleTokenTask().execute();

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getMessage());
        }
    }

    private class GoogleTokenTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Blocking token request for the signed-in Account, passing this activity so
                // AccountManager can show a prompt if one is needed; getResult below waits on the
                // worker thread.
                AccountManagerFuture<Bundle> accountManagerFuture = AccountManager.get(SignUpActivity.this).getAuthToken(mSignInAccount.getAccount(), "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, SignUpActivity.this, null, null);

                Bundle authTokenBundle = accountManagerFuture.getResult();

                // On any caught exception the field keeps its earlier value, which is null on a
                // first attempt.
                mGoogleToken = authTokenBundle.getString("authtoken");

            } catch (IOException | AuthenticatorException | OperationCanceledException e) {
                e.printStackTrace();
            }
            return mGoogleToken;
        }

        @Override
        protected void onPostExecute(String token) {
            // A null token stops the chain here with a generic error toast.
            Log.i(TAG, "GoogleAccessToken received: " + (token != null));

            if(token != null) {
                Log.i(TAG, "GoogleAccessToken received");

                // Uses the thread pool executor rather than the default serial one, so the sign-up
                // call does not queue behind other serial AsyncTasks.
                new SignUpApiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(SignUpActivity.this, getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private class SignUpApiTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Kept as a field so onPostExecute can log the body; it is read only on the success path,
         * where it has been set.
         */
        ApiResponse lResponse;

        @Override
        protected void onPreExecute() {
            // The dialog opened here stays up through FullAuthTokenTask, which dismisses it; only
            // this task's failure branch closes it earlier.
            mProgressDialog = new ProgressDialogHelper().progressDialog(SignUpActivity.this, getResources().getString(R.string.authenticating));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Sends the Google account's given name, family name and email, with the last two
                // arguments null.
                lResponse = new ConnectApi(mPreferenceHelper).signUpApi(mSignInAccount.getGivenName(), mSignInAccount.getFamilyName(),mSignInAccount.getEmail(), null, null);
                Log.i(TAG, "SignUpTask: code : " +lResponse.getResponseCode()+lResponse.getResponse() );
                // Only HTTP 200 counts as success; the body's "data" object is then stored as the
                // current user's details. Any other code, an IOException or a JSONException falls
                // through to false.
                if(lResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonData = new JSONObject(lResponse.getResponse());
                    mPreferenceHelper.saveMeUserDetails(jsonData.getJSONObject("data"));
                    return  true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                Log.i(TAG, "onPostExecute: "+lResponse.getResponse());
                // Uses the token stored by GoogleTokenTask; the progress dialog is left open here
                // and closed when this next task finishes.
                new FullAuthTokenTask(mGoogleToken).execute();
            } else {
                mProgressDialog.dismiss();
                // Every failure, whether a non-200 reply, a network error or bad JSON, shows the
                // same already-created-account message.
                Toast.makeText(SignUpActivity.this, getResources().getString(R.string.already_created_account), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class FullAuthTokenTask extends AsyncTask<String, Void, Boolean> {

        String mGoogleAuthToken, mFullAuthToken;

        FullAuthTokenTask(String token) {
            mGoogleAuthToken = token;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean fullAuthSuccessful;

            try {
                // Exchanges the Google token for the app's own token, passing two empty strings; a
                // TokenResponseException marks failure, and the returned token is kept only inside
                // this task.
                mFullAuthToken = new FullAuthHelper().getFullAuthToken(new PreferenceStore(mContext), FullAuthHelper.AuthProvider.GOOGLE, mGoogleAuthToken, "", "");
                fullAuthSuccessful = true;
            } catch (TokenResponseException e) {
                AppLogger.debug(TAG,  e.getMessage());
                fullAuthSuccessful = false;
            }

            return fullAuthSuccessful;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Relies on SignUpApiTask having created the dialog; the isShowing check skips the
            // dismiss if it was already closed.
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            if (success) {
                // Success opens the loading screen, adding call data only when present, and
                // finishes this screen so back does not lead to sign-up.
                Intent loadingIntent = new Intent(mContext, LoadingScreenActivity.class);
                if(mCallData!=null) {
                    loadingIntent.putExtra("call_data",mCallData);
                }
                startActivity(loadingIntent);
                finish();
                mAnimationHelper.slideRightToLeft();
            } else {
                // On failure the user stays on this screen and can start again.
                Toast.makeText(mContext, getResources().getString(R.string.sign_up_toast_message), Toast.LENGTH_LONG).show();
            }

        }
    }
}
