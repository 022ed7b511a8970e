/*
 * Runs the sign-in choice screen, which offers three paths: back to the landing page, email
 * sign-in, or Google sign-in. The Google path first checks the network and signs out any earlier
 * session, then opens the account picker, and onActivityResult hands the picked account to
 * handleSignInResult. From there GoogleTokenTask fetches a Google OAuth token in the background,
 * and FullAuthTokenTask trades it for the app's own token through FullAuthHelper. Success opens
 * the loading screen, and a failed exchange opens account creation with the Google profile
 * details. The "call_data" bundle from the incoming intent is passed on to every screen this
 * activity starts.
 */
package com.dalsanix.connect.ui.activities;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class SignInActivity extends AppCompatActivity {
    private final String TAG = "SignInActivity";
    /**
     * Request code for the Google account picker, matched again in onActivityResult.
     */
    private final Integer RC_SIGN_IN = 1;
    /**
     * Built in onCreate with the email scope and used only to create the picker intent.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private ImageView mSignInBack;
    private RelativeLayout mGotoSignInEmail,mSignInWithGoogle;
    /**
     * Written on GoogleTokenTask's background thread and read later by createAccountIntent, which
     * forwards it to account creation.
     */
    private String mGoogleToken;
    /**
     * Set by handleSignInResult before any token task starts; createAccountIntent reads the email
     * and names from it.
     */
    private GoogleSignInAccount mSignInAccount;
    /**
     * Created in FullAuthTokenTask.onPreExecute; onPostExecute acts only while this dialog is
     * still showing.
     */
    private ProgressDialog mProgressDialog;
    private ActivityAnimator mAnimationHelper;
    /**
     * Null unless the launching intent carried "call_data", in which case a null bundle is
     * forwarded onward.
     */
    private Bundle mCallData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mSignInBack=findViewById(R.id.sign_in_back_btn);
        mGotoSignInEmail=findViewById(R.id.goto_signin_with_email);
        mSignInWithGoogle=findViewById(R.id.sign_in_with_google);
        mAnimationHelper=new ActivityAnimator(this);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
         .requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mSignInBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mGotoSignInEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing removes this screen from the back stack, and the slide animation is
                // applied after the switch.
                startActivity(new Intent(SignInActivity.this,SignInWithEmailActivity.class).putExtra("call_data",mCallData));
                finish();
                mAnimationHelper.slideRightToLeft();
            }
        });
        mSignInWithGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils deviceUtils= new DeviceUtils();
                // Without a connection only a toast is shown and the Google flow never starts.
                if (deviceUtils.isNetworkAvailable(SignInActivity.this))
                    googleSignIn();
                else
                    Toast.makeText(SignInActivity.this,getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
            }
        });
        DeviceUtils.setStatusBar(SignInActivity.this);
        if(getIntent().getExtras()!=null && getIntent().hasExtra("call_data"))
        {
            mCallData=getIntent().getBundleExtra("call_data");
        }
    }
    // Signs out any previous Google session before showing the account picker
    private void googleSignIn(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The picker opens only after sign-out completes, so the user picks an account instead of
        // silently reusing the last one; the result of the sign-out task is not checked.
        GoogleSignIn.getClient(this,gso).signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // This listener runs on the main thread, which starts the picker.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
      try {
        // getResult throws ApiException when the picker failed or was cancelled; that case is only
        // logged, and no token task or message follows.
        mSignInAccount = task.getResult(ApiException.class);
        // Started after mSignInAccount is assigned because the task's background step reads that
        // account.
        new GoogleTokenTask().execute();
      } catch (ApiException e) {
          Log.w(TAG, "signInResult:failed code=" + e.getMessage());
      }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are left to the superclass.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
    private class GoogleTokenTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // With the "oauth2:" prefix, the token type asks AccountManager for an OAuth2 access
            // token covering the profile scope.
            String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
            try {
                // getResult blocks until the token is ready, which is why this runs off the main
                // thread; passing the activity lets AccountManager show a consent prompt if one is
                // needed.
                Bundle result = AccountManager.get(SignInActivity.this).getAuthToken(
                        mSignInAccount.getAccount(), scopes, null, SignInActivity.this, null, null).getResult();
                // "authtoken" is the key AccountManager uses for the token in its result bundle.
                mGoogleToken = result.getString("authtoken");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            }
            // Each caught exception is only printed, so this returns whatever mGoogleToken already
            // held, which is null on a first failed attempt.
            return mGoogleToken;
        }

        @Override
        protected void onPostExecute(String token) {
            // A null token shows an error toast and ends the flow here, before any full-auth
            // exchange.
            if (token != null) {
                Log.i(TAG, "GoogleAccessToken obtained");
                new FullAuthTokenTask(token).execute();
            } else {
                Toast.makeText(SignInActivity.this,getResources().getString(R.string.error_occured),Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onBackPressed() {
      // Back always opens the landing page as a new activity, keeping call_data, instead of
      // returning to whatever screen came before.
      startActivity(new Intent(SignInActivity.this, LandingPageActivity.class).putExtra("call_data",mCallData));
      finish();
      mAnimationHelper.slideLeftToRight();
    }
    /**
     * Exchanges the Google token for the app's own token using the GOOGLE provider, with empty
     * email and password arguments.
     */
    private class FullAuthTokenTask extends AsyncTask<String, Void, Boolean> {
        String mGoogleAuthToken, mFullAuthToken;
        FullAuthTokenTask(String googleAuthToken) {
            this.mGoogleAuthToken = googleAuthToken;
        }
        @Override
        protected Boolean doInBackground(String... params) {
            boolean status = true;
            try {
                // Any TokenResponseException from the exchange is logged and turns the result into
                // false.
                mFullAuthToken = new FullAuthHelper().getFullAuthToken(
                        new PreferenceStore(SignInActivity.this), FullAuthHelper.AuthProvider.GOOGLE, mGoogleAuthToken, "", "");

            } catch (TokenResponseException e) {
                AppLogger.debug(TAG, e.getMessage());
                status = false;
            }
            return status;
        }
        @Override
        protected void onPostExecute(Boolean status) {
            // If the dialog has already been dismissed, neither branch runs and the activity stays
            // on this screen.
            if (status && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                Log.i(TAG, "FullAuthToken obtained");
                startActivity(new Intent(SignInActivity.this, LoadingScreenActivity.class).putExtra("call_data",mCallData));
                finish();
                mAnimationHelper.slideRightToLeft();
            } else if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                createAccountIntent();
            }
        }
        @Override
        protected void onPreExecute() {
            // Shown before the background work starts so that onPostExecute can check and dismiss
            // it.
            mProgressDialog = new ProgressDialogHelper().progressDialog(SignInActivity.this,getResources().getString(R.string.authenticating));
            mProgressDialog.show();
        }
    }
    //If Full auth api failed, then user details and access token will be passed to create account page
    private void createAccountIntent()
    {
        Intent createIntent=new Intent(SignInActivity.this,CreateAccountActivity.class);
        // The "activity" extra tells the create-account screen which screen sent the user, and
        // "signinType" marks the data as coming from Google.
        createIntent.putExtra("activity","SignInActivity")
                .putExtra("emailID",mSignInAccount.getEmail())
                .putExtra("userFirstName",mSignInAccount.getGivenName())
                .putExtra("userLastName",mSignInAccount.getFamilyName())
                .putExtra("signinType","gmail")
                .putExtra("googleAccessToken",mGoogleToken)
                .putExtra("call_data",mCallData);
        startActivity(createIntent);
        finish();
        mAnimationHelper.slideRightToLeft();
    }
}
