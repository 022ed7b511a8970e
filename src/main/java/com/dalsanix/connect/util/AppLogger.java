/*
 * Thin wrappers over android.util.Log at four levels. Each prefixes the caller's tag with a fixed
 * marker, so the app's messages can be filtered together in logcat.
 */
package com.dalsanix.connect.util;

import android.util.Log;

public class AppLogger {
    
    public static void error(String tag, String text) {
        Log.e("TW Logger :::: --- >> " + tag, text);
    }

    public static void debug(String tag, String text) {
        Log.d("TW Logger :::: --- >> " + tag, text);
    }

    public static void info(String tag, String text) {
        Log.i("TW Logger :::: --- >> " + tag, text);
    }

    public static void verbose(String tag, String text) {
        Log.v("TW Logger :::: --- >> " + tag, text);
    }
}
