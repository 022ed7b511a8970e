// Stand-in for Google Sign-In: the client an activity signs in and out with.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The action of the account picker's intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The account picker; its result intent carries the chosen account (see GoogleSignIn). */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("requestEmail", options.requestEmail);
    }

    /** No account is kept between sign-ins here, so signing out has nothing to clear. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
