package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.ui.activities.CreateAccountActivity;
import com.dalsanix.connect.ui.activities.LoadingScreenActivity;
import com.dalsanix.connect.ui.activities.SignInActivity;
import com.dalsanix.connect.ui.activities.SignInWithEmailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.UUID;

import stubserver.StubServer;

public class AccountJobsTest extends AppTest {

    static String unique(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** A Google account on the phone whose profile-scope OAuth token the stub auth server knows. */
    Intent googleAccount(String email, String given, String family) {
        Account account = new Account(email, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "google-token-" + email);
        StubServer.addGoogleAccount("google-token-" + email, email, given, family);
        return new Intent().putExtra("email", email).putExtra("givenName", given).putExtra("familyName", family);
    }

    /** Clicks the Google button and answers the account picker with the chosen account. */
    void pickGoogleAccount(Activity activity, int button, Intent chosen) {
        activity.findViewById(button).performClick();
        Intent picker = nextActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.getAction());
        shadowOf(activity).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void emailSignIn() throws Exception {
        String email = unique("sid");
        new ConnectApi(store).signUpApi("Sid", "Vale", email, "email", "pw-sid");
        SignInWithEmailActivity activity = Robolectric.setupActivity(SignInWithEmailActivity.class);
        type(activity, R.id.user_email_edt, "  " + email + " ");
        type(activity, R.id.user_password_edt, "pw-sid ");
        activity.findViewById(R.id.sign_in_email_button).performClick();
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String token = store.getSharedPreferences().getString("user_full_auth_access_token", "");
        assertTrue(token.startsWith("at-"));
        assertEquals(email, new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data").getString("email"));
    }

    @Test
    public void googleSignInCreatesAnUnknownUser() throws Exception {
        String email = unique("cara");
        Intent chosen = googleAccount(email, "Cara", "Dunn");
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        pickGoogleAccount(signIn, R.id.sign_in_with_google, chosen);
        Intent create = nextActivity();
        assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("Dunn", create.getStringExtra("userLastName"));
        assertEquals("gmail", create.getStringExtra("signinType"));
        launch(create);
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("Cara", store.getSharedPreferences().getString("user_first_name", ""));

        // known now: straight to the loading screen
        store.getSharedPreferences().edit().clear().commit();
        signIn = Robolectric.setupActivity(SignInActivity.class);
        pickGoogleAccount(signIn, R.id.sign_in_with_google, chosen);
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(email, new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data").getString("email"));
    }
}
