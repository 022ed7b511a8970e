// Stand-in for Google Sign-In. The account picker's result intent carries the chosen account in the extras
// "email", "givenName" and "familyName"; a missing intent or e-mail (a cancelled picker) fails the task with an
// ApiException (status CANCELED). The account's OAuth token is Android's AccountManager's business.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (TextUtils.isEmpty(email)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra("givenName"), data.getStringExtra("familyName")));
    }
}
