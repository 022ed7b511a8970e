package com.synorix.api.utils;

public class Preconditions {

    /**
     * Throws when the condition holds, so callers state the invalid case, e.g. check(x == null, "invalid x").
     */
    public static void check(boolean condition, String message) {
        // IllegalArgumentException is unchecked, so callers need no throws clause.
        if (condition) throw new IllegalArgumentException(message);
    }
}
