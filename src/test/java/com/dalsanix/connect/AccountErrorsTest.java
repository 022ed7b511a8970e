/*
 * Robolectric tests of the failure paths on the sign-in, sign-up, edit-profile, change-password
 * and feedback screens. They rely on the app, store, logIn, launch, waitUntil, nextActivity and
 * pickGoogleAccount members inherited from AppTest, and on the type, text and unique helpers of
 * AccountJobsTest. Form input goes through submit, which types each value into its field, clears
 * the toast record and clicks. Each result is then read back as a toast, an EditText error or a
 * visible error label. Network loss is simulated on the shadow connectivity manager; some setup
 * calls ConnectApi directly to create accounts or read responses.
 */
package com.dalsanix.connect;

import static com.dalsanix.connect.AccountJobsTest.text;
import static com.dalsanix.connect.AccountJobsTest.type;
import static com.dalsanix.connect.AccountJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.mvp.edit_profile.EditProfileActivity;
import com.dalsanix.connect.mvp.feedback.FeedbackActivity;
import com.dalsanix.connect.mvp.update_password.UpdatePasswordActivity;
import com.dalsanix.connect.ui.activities.LoadingScreenActivity;
import com.dalsanix.connect.ui.activities.SignInActivity;
import com.dalsanix.connect.ui.activities.SignInWithEmailActivity;
import com.dalsanix.connect.ui.activities.SignUpWithEmailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountErrorsTest extends AppTest {

    /**
     * Going offline first saves the current network info and going online restores it. Calling
     * network(true) without an earlier network(false) therefore sets null and leaves the device
     * offline.
     */
    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) saved = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? saved : null);
    }

    private NetworkInfo saved;

    /** Fills the form, clicks and returns the toast it shows. */
    private String submit(Activity activity, int button, int[] fields, String... values) {
        // values[i] is typed into fields[i], so values must be at least as long as fields.
        for (int i = 0; i < fields.length; i++) type(activity, fields[i], values[i]);
        // Cleared before the click so that a toast from an earlier step is not taken for this one;
        // null means the click showed no toast.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emailFormsCheckFieldsInOrderAndWrongPasswordAsksToSignUp() throws Exception {
        String email = unique("una");
        // Registered straight through the API so the sign-in form below meets an existing account.
        new ConnectApi(store).signUpApi("Una", "Moe", email, "email", "pw-una");
        SignInWithEmailActivity signIn = Robolectric.setupActivity(SignInWithEmailActivity.class);
        int[] signInFields = {R.id.user_email_edt, R.id.user_password_edt};
        SignUpWithEmailActivity signUp = Robolectric.setupActivity(SignUpWithEmailActivity.class);
        int[] signUpFields = {R.id.sign_up_name_edt, R.id.sign_up_email_edt, R.id.sign_up_password_edt};
        // A blank field gives the credentials message and a malformed address gives the email
        // message. Both are decided without reaching the server, whose answer only comes once the
        // network is back on below.
        assertEquals("Enter valid credentials", submit(signIn, R.id.sign_in_email_button, signInFields, email, "   "));
        assertEquals("Enter valid credentials", submit(signUp, R.id.create_account_button, signUpFields, " ", email, "pw"));
        assertEquals("Enter valid email id", submit(signIn, R.id.sign_in_email_button, signInFields, "una@", "pw"));
        assertEquals("Enter valid email id", submit(signUp, R.id.create_account_button, signUpFields, "Una Moe", "una.example.com", "pw"));
        // While offline, a form that passes validation is stopped with the no-internet toast and
        // no screen is started.
        network(false);
        assertEquals(app.getString(R.string.no_internet), submit(signIn, R.id.sign_in_email_button, signInFields, email, "pw"));
        assertEquals(app.getString(R.string.no_internet), submit(signUp, R.id.create_account_button, signUpFields, "Una Moe", email, "pw"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // the wrong password: the auth server refuses, the user is asked to sign up
        network(true);
        // "pw" is not the password "pw-una" registered above, so the auth server refuses it.
        submit(signIn, R.id.sign_in_email_button, signInFields, email, "pw");
        // The answer arrives off the main thread, so the toast is polled for instead of being read
        // right after the click.
        waitUntil(() -> app.getString(R.string.sign_up_toast_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
        // The refusal leaves the screen open and stores no access token.
        assertEquals("", store.getSharedPreferences().getString("user_full_auth_access_token", ""));

        // "Una Moe" was refused above; a one-word name now signs up without the earlier last name
        submit(signUp, R.id.create_account_button, signUpFields, "Una", unique("una"), "pw");
        // Launching the screen that the form started carries the flow on until the loading screen
        // is the next one started.
        launch(nextActivity());
        assertEquals(LoadingScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Read back through meApi with the tokens that the flow stored in store.
        assertEquals("", new JSONObject(new ConnectApi(store).meApi().getResponse()).getJSONObject("data").getString("lastName"));
    }

    @Test
    public void googleSignInOfflineOrCancelledStays() {
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        network(false);
        // Offline, the Google button stops at the no-internet toast before any account picker.
        signIn.findViewById(R.id.sign_in_with_google).performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        network(true);

        ShadowToast.reset();
        // A null account is passed for the cancelled pick; idling the looper lets any follow-up
        // run before the test checks that nothing happened.
        pickGoogleAccount(signIn, R.id.sign_in_with_google, null);
        shadowOf(signIn.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void editProfileFieldErrorsAndTakenRoom() throws Exception {
        logIn("Tia");
        // Tia's room link, taken from the login response, is the one that Uma tries to claim
        // below.
        String taken = new JSONObject(new ConnectApi(store).loginApi().getResponse()).getString("direct_link");
        logIn("Uma");
        // Uma's current room, which the field should show again after the refusal.
        store.saveSinglePreference("claimed_room", "uma-room");
        EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);
        int[] fields = {R.id.user_aw_url_edt, R.id.name_edt, R.id.number_edt};
        // The checks run in order: a blank room, a blank name, a room with a space, then a
        // non-numeric phone. Each case reads the error on the field at the given index.
        assertEquals("Video Address cannot be left Empty", error(edit, fields, 0, " ", "Uma Tester", ""));
        assertEquals("Name Cannot be left Empty", error(edit, fields, 1, "uma-room", " ", ""));
        assertEquals("User Url cannot contain spaces between the text", error(edit, fields, 0, "uma room", "Uma Tester", ""));
        assertEquals("Please enter valid Phone Number", error(edit, fields, 2, "uma-room", "Uma Tester", "call me"));
        network(false);
        // Field checks pass with the taken room, so the offline check is what stops this submit.
        assertEquals(app.getString(R.string.no_internet), submit(edit, R.id.done_tv, fields, taken, "Uma Tester", ""));
        network(true);

        submit(edit, R.id.done_tv, fields, taken, "Uma Tester", "");
        waitUntil(() -> "The Url is already claimed. Please try with another one".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the field is reset to the claimed_room value saved above.
        assertEquals("uma-room", text(edit, R.id.user_aw_url_edt));

        // any other answer (here a refused session) ends the wait with a message
        store.saveSinglePreference("user_full_auth_access_token", "at-revoked");
        // A new room name, so that the claimed-room answer cannot be the one that ends this wait.
        submit(edit, R.id.done_tv, fields, "uma-room-2", "Uma Tester", "");
        waitUntil(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Submits the edit-profile form and returns the error set on the field at index. */
    private String error(Activity activity, int[] fields, int index, String... values) {
        // Errors are cleared first so that a message left by an earlier call is not read back.
        for (int field : fields) ((EditText) activity.findViewById(field)).setError(null);
        submit(activity, R.id.done_tv, fields, values);
        CharSequence error = ((EditText) activity.findViewById(fields[index])).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void changePasswordErrorsInOrderAndWrongOldPassword() throws Exception {
        logIn("Vic");
        UpdatePasswordActivity update = Robolectric.setupActivity(UpdatePasswordActivity.class);
        int[] fields = {R.id.old_password_edt, R.id.new_password_edt, R.id.confirm_password_edt};
        // The first failing rule wins: a blank old password, then a blank new one, then a
        // mismatch, then a new password equal to the old.
        submit(update, R.id.done_tv, fields, " ", "", "x");
        assertEquals(app.getString(R.string.old_pwd_not_entered), shown(update));
        submit(update, R.id.done_tv, fields, "secret-pass", " ", "x");
        assertEquals(app.getString(R.string.new_password_empty), shown(update));
        submit(update, R.id.done_tv, fields, "secret-pass", "new-1", "new-2");
        assertEquals(app.getString(R.string.passwords_dont_match), shown(update));
        submit(update, R.id.done_tv, fields, "secret-pass", "secret-pass", "secret-pass");
        assertEquals(app.getString(R.string.passwords_are_same), shown(update));

        // Passes every local rule, so the server's answer about the old password decides the
        // outcome.
        submit(update, R.id.done_tv, fields, "wrong-pass", "new-1", "new-1");
        waitUntil(() -> "Your old password was entered incorrectly".equals(ShadowToast.getTextOfLatestToast()));
        // All three fields are emptied after the wrong old password.
        assertEquals("", text(update, R.id.old_password_edt) + text(update, R.id.new_password_edt) + text(update, R.id.confirm_password_edt));

        // any other answer (here a refused session) ends the wait with a message
        store.saveSinglePreference("user_full_auth_access_token", "at-revoked");
        submit(update, R.id.done_tv, fields, "secret-pass", "new-1", "new-1");
        waitUntil(() -> "Something went wrong please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The one error label shown, as the screen shows at most one. */
    private static String shown(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int label : new int[]{R.id.old_password_error_tv, R.id.new_password_error_tv, R.id.confirm_password_error_tv}) {
            // Every visible label is appended, so two labels showing at once would fail the
            // equality checks.
            if (activity.findViewById(label).getVisibility() == View.VISIBLE) shown.append(text(activity, label));
        }
        return shown.toString();
    }

    @Test
    public void emptyFeedbackIsRefused() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        type(feedback, R.id.feedback_edt, "  ");
        ((ViewGroup) feedback.findViewById(R.id.feedback_edt).getParent()).getChildAt(1).performClick();
        assertEquals("Feedback can't be left empty !", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the screen open.
        assertFalse(feedback.isFinishing());
    }
}
