// Stand-in for the Crashlytics kit: nothing is sent, the user details given are recorded.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> USER = new HashMap<>();

    /** Sets the user's e-mail. */
    public static synchronized void setUserEmail(String email) {
        USER.put("email", email);
    }

    /** Sets the user's identifier. */
    public static synchronized void setUserIdentifier(String identifier) {
        USER.put("identifier", identifier);
    }

    /** Sets the user's name. */
    public static synchronized void setUserName(String name) {
        USER.put("name", name);
    }

    /**
     * Not part of Crashlytics; returns a copy.
     */
    public static synchronized Map<String, String> getUser() {
        return new HashMap<>(USER);
    }
}
