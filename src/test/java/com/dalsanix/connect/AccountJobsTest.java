/*
 * Drives the account screens end to end in Robolectric against the stub server. Each test signs up
 * or logs in a fresh user, fills fields with type, clicks the screen's button, then waits for the
 * next started activity or a toast through AppTest's nextActivity and waitUntil. Results are
 * checked twice: in the local PreferenceStore, and by asking the server for the current user
 * through ConnectApi.meApi. Google flows first register a device account and a matching token at
 * the stub server with googleAccount, then answer the account picker with pickGoogleAccount.
 */
package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.helper.FullAuthHelper;
import com.dalsanix.connect.mvp.edit_profile.EditProfileActivity;
import com.dalsanix.connect.mvp.feedback.FeedbackActivity;
import com.dalsanix.connect.mvp.update_password.UpdatePasswordActivity;
import com.dalsanix.connect.ui.activities.CreateAccountActivity;
import com.dalsanix.connect.ui.activities.LoadingScreenActivity;
import com.dalsanix.connect.ui.activities.SignInActivity;
import com.dalsanix.connect.ui.activities.SignInWithEmailActivity;
import com.dalsanix.connect.ui.activities.SignUpActivity;
import com.dalsanix.connect.ui.activities.SignUpWithEmailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import stubserver.StubServer;

public class AccountJobsTest extends AppTest {

    static String unique(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** A Google account on the phone whose profile-scope OAuth token the stub auth server knows. */
    Intent googleAccount(String email, String given, String family) {
        Account account = new Account(email, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The token text is built from the email, so the device token and the one StubServer
        // learns below match without being passed around.
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "google-token-" + email);
        StubServer.addGoogleAccount("google-token-" + email, email, given, family);
        // The returned intent is the picker's result data: pickGoogleAccount hands it to the
        // activity with RESULT_OK.
        return new Intent().putExtra("email", email).putExtra("givenName", given).putExtra("familyName", family);
    }

    /**
     * Replaces the field's whole text; the id must name an EditText or the cast fails.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void emailSignIn() throws Exception {
        String email = unique("sid");
        // The user is created directly through the API, so only the sign-in screen is exercised
        // here.
        new ConnectApi(store).signUpApi("Sid", "Vale", email, "email", "pw-sid");
        SignInWithEmailActivity activity = Robolectric.setupActivity(SignInWithEmailActivity.class);
        // The padding around the address and after the password checks that the screen trims both
        // before signing in, since the account was created with pw-sid and no space.
        type(activity, R.id.user_email_edt, "  " + email + " ");
        type(activity, R.id.user_password_edt, "pw-sid ");
        activity.findViewById(R.id.sign_in_email_button).performClick();
        // nextActivity polls for up to 15 s, so the sign-in request may finish on a background
        // thread first.
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String token = store.getSharedPreferences().getString("user_full_auth_access_token", "");
        // The test expects access tokens issued by the stub server to begin with at-.
        assertTrue(token.startsWith("at-"));
        // meApi sends the stored token, so getting this email back shows the token belongs to the
        // user who just signed in.
        assertEquals(email, new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data").getString("email"));
    }

    @Test
    public void googleSignInCreatesAnUnknownUser() throws Exception {
        String email = unique("cara");
        Intent chosen = googleAccount(email, "Cara", "Dunn");
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        // Clicks the Google button, waits for the picker and returns the chosen account as a
        // successful result.
        pickGoogleAccount(signIn, R.id.sign_in_with_google, chosen);
        Intent create = nextActivity();
        // An address the server doesn't know goes to CreateAccountActivity, carrying the picker's
        // names and sign-in type gmail, instead of straight in.
        assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("Dunn", create.getStringExtra("userLastName"));
        assertEquals("gmail", create.getStringExtra("signinType"));
        // launch runs the create screen through create, start and resume; its account creation
        // then opens the loading screen.
        launch(create);
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("Cara", store.getSharedPreferences().getString("user_first_name", ""));

        // known now: straight to the loading screen
        store.getSharedPreferences().edit().clear().commit();
        // With preferences cleared there is no token or profile on the device, but the server
        // account from the first pass still exists.
        signIn = Robolectric.setupActivity(SignInActivity.class);
        pickGoogleAccount(signIn, R.id.sign_in_with_google, chosen);
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(email, new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data").getString("email"));
    }

    @Test
    public void googleSignUp() throws Exception {
        String email = unique("dora");
        Intent chosen = googleAccount(email, "Dora", "Finch");
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        // On the sign-up screen an unknown Google account is created at once, with no
        // CreateAccountActivity in between.
        pickGoogleAccount(signUp, R.id.sign_up_with_google, chosen);
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("Finch", store.getSharedPreferences().getString("user_last_name", ""));
        assertEquals(email, new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data").getString("email"));

        // the same account again: it exists
        signUp = Robolectric.setupActivity(SignUpActivity.class);
        // The same device account and server user are picked again, so sign-up has to refuse.
        pickGoogleAccount(signUp, R.id.sign_up_with_google, chosen);
        // The refusal is visible only as a toast, so the latest toast text is polled against the
        // string resource.
        waitUntil(() -> app.getString(R.string.already_created_account).equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open, leaving the user on sign-up.
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void emailSignUp() throws Exception {
        String email = unique("ned");
        SignUpWithEmailActivity signUp = Robolectric.setupActivity(SignUpWithEmailActivity.class);
        // After trimming, the name splits at its first space: " Ned Van Berg " gives first name
        // Ned and last name Van Berg, as the extras below check.
        type(signUp, R.id.sign_up_name_edt, " Ned Van Berg ");
        type(signUp, R.id.sign_up_email_edt, email);
        type(signUp, R.id.sign_up_password_edt, "pw-ned");
        signUp.findViewById(R.id.create_account_button).performClick();
        // The next screen receives the split name as extras; launching it finishes the sign-up.
        Intent create = nextActivity();
        assertEquals("Ned", create.getStringExtra("userFirstName"));
        assertEquals("Van Berg", create.getStringExtra("userLastName"));
        launch(create);
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        JSONObject me = new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data");
        assertEquals(email, me.getString("email"));
        // The last name with its inner space reaches the server unchanged.
        assertEquals("Van Berg", me.getString("lastName"));
        assertEquals("Ned", store.getSharedPreferences().getString("user_first_name", ""));
    }

    @Test
    public void editProfile() throws Exception {
        String email = logIn("Edie");
        // The login response carries the user's room link under direct_link; saved as
        // claimed_room, it becomes what the edit screen shows in its URL field.
        String room = new JSONObject(new ConnectApi(store).loginApi().getResponse()).getString("direct_link");
        store.saveSinglePreference("claimed_room", room);
        EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);
        // logIn always uses the last name Tester, and the field shows first and last name joined
        // by a space.
        assertEquals("Edie Tester", text(edit, R.id.name_edt));
        assertEquals(email, text(edit, R.id.email_edt));
        assertEquals(room, text(edit, R.id.user_aw_url_edt));

        // a new name (phone left empty) and a free room
        type(edit, R.id.name_edt, "Edie Mae Stone");
        // Appending -new gives a room name not claimed yet, so the claim can succeed.
        type(edit, R.id.user_aw_url_edt, room + "-new");
        edit.findViewById(R.id.done_tv).performClick();
        // The profile update and the URL claim each raise their own toast; showedToast searches
        // every toast shown, not only the latest, so both can be checked together.
        waitUntil(() -> ShadowToast.showedToast("Updated Successfully") && ShadowToast.showedToast("Url Claimed Successfully"));
        // "Edie Mae Stone" splits at the first space into first name Edie and last name Mae Stone.
        assertEquals("Mae Stone", store.getSharedPreferences().getString("user_last_name", ""));
        assertEquals(room + "-new", store.getSharedPreferences().getString("claimed_room", ""));
        assertEquals(room + "-new", text(edit, R.id.user_aw_url_edt));
        assertEquals("Edie Mae Stone", text(edit, R.id.name_edt));
        JSONObject me = new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data");
        assertEquals("Mae Stone", me.getString("lastName"));
        assertEquals(room + "-new", me.getString("directLink"));

        // The fields now match the saved profile; the toast is checked without waitUntil, so it
        // must appear during the click itself.
        edit.findViewById(R.id.done_tv).performClick();
        assertEquals("No Changes to be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePassword() throws Exception {
        List<String> logged = new ArrayList<>();
        Handler logHandler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // Every record published to the root java.util.logging logger from here on is collected,
        // to be searched together with the Android log at the end.
        Logger.getLogger("").addHandler(logHandler);
        String email = logIn("Pat");
        UpdatePasswordActivity update = Robolectric.setupActivity(UpdatePasswordActivity.class);
        // The old password has to be the one logIn signed up with.
        type(update, R.id.old_password_edt, "secret-pass");
        type(update, R.id.new_password_edt, "new-pass-2");
        type(update, R.id.confirm_password_edt, "new-pass-2");
        update.findViewById(R.id.done_tv).performClick();
        waitUntil(() -> "Password Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Joining the three fields and comparing with the empty string checks that all of them are
        // cleared after success.
        assertEquals("", text(update, R.id.old_password_edt) + text(update, R.id.new_password_edt) + text(update, R.id.confirm_password_edt));
        // Requests a token with the new password, which the test expects to succeed after the
        // change.
        new FullAuthHelper().getFullAuthToken(store, FullAuthHelper.AuthProvider.NORMAL, null, email, "new-pass-2");

        // neither password reaches the device log
        Logger.getLogger("").removeHandler(logHandler);
        // ShadowLog holds what was written through android.util.Log; its messages join the
        // collected ones so a single search covers both logs.
        ShadowLog.getLogs().forEach(log -> logged.add(log.msg));
        assertFalse(logged.stream().anyMatch(line -> line.contains("secret-pass") || line.contains("new-pass-2")));
    }

    @Test
    public void feedback() throws Exception {
        logIn("Fay");
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        // The spaces check that the comment is trimmed before it is sent.
        type(feedback, R.id.feedback_edt, " Calls drop after a minute ");
        ((ViewGroup) feedback.findViewById(R.id.feedback_edt).getParent()).getChildAt(1).performClick();
        waitUntil(() -> "Thank you for your valuable feedback".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feedback.isFinishing());
        // received returns the bodies posted to /createTask; the last one is taken as the ticket
        // from this test.
        List<String> tickets = StubServer.received("/createTask");
        JSONObject ticket = new JSONObject(tickets.get(tickets.size() - 1));
        assertEquals("Calls drop after a minute", ticket.getString("comments"));
        // The ticket is linked to the account id that logIn stored in preferences.
        assertEquals(store.getSharedPreferences().getString("user_account_id", ""),
                ticket.getJSONObject("searchRelationships").getString("accountsID"));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheCall() throws Exception {
        logIn("Rex");
        SharedPreferences prefs = store.getSharedPreferences();
        String first = prefs.getString("user_full_auth_access_token", "");
        // An expiry of 0 lies in the past, so the next authorised call must refresh the token
        // first.
        store.saveSinglePreference("token_expiry_time", 0L);
        assertEquals(200, new ConnectApi(store).meApi().getResponseCode());
        String second = prefs.getString("user_full_auth_access_token", "");
        // A different token shows a refresh took place instead of the old token being sent again.
        assertNotEquals(first, second);
        // The new expiry is stored in epoch milliseconds and lies in the future.
        assertTrue(prefs.getLong("token_expiry_time", 0) > System.currentTimeMillis());

        // the same in the Retrofit client's token interceptor
        store.saveSinglePreference("token_expiry_time", 0L);
        // AppTest dropped the static clients before this test, so this client is built around this
        // test's store and sees the expiry just reset to 0.
        assertEquals(200, ApiClient.getRetrofitInstance(store, true).create(ApiService.class).getAwUrl().execute().code());
        assertNotEquals(second, prefs.getString("user_full_auth_access_token", ""));
    }

    /**
     * Reads any TextView's current text; EditText fields are TextViews too.
     */
    static String text(Activity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }
}
