// Stand-in for Google Sign-In: the chosen Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    /** The Android account of type "com.google" named by the e-mail, as AccountManager knows it. */
    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
