/*
 * Static wrappers around Glide's singleton, its cache directory, its setup and teardown, and its
 * with(...) entry points. Each with method casts Glide's request manager to CustomRequestManager
 * so callers get the app's type. That cast works only while Glide hands back a
 * CustomRequestManager; any other type makes it throw ClassCastException. get, init and tearDown
 * work on the same shared Glide instance that with uses.
 */
package com.dalsanix.connect.glide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static entry points that forward to {@link Glide} and return the app's request manager type.
 */
public final class GlideHelper {
    private GlideHelper() {
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static File getPhotoCacheDir(Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    /**
     * Glide marks these methods as visible for tests, which is why the lint check is suppressed.
     */
    @SuppressLint("VisibleForTests")
    public static void init(
            Context context, GlideBuilder builder) {
        Glide.init(context, builder);
    }

    @Deprecated
    @SuppressLint("VisibleForTests")
    public static void init(Glide glide) {
        Glide.init(glide);
    }

    @SuppressLint("VisibleForTests")
    public static void tearDown() {
        Glide.tearDown();
    }

    /**
     * Requests bound here follow the activity's lifecycle, pausing and clearing with it.
     */
    public static CustomRequestManager with(Activity activity) {
        return (CustomRequestManager)
                Glide.with(activity);
    }

    /**
     * Takes the platform Fragment, whose API is deprecated; prefer the androidx overload.
     */
    @Deprecated
    public static CustomRequestManager with(Fragment fragment) {
        return (CustomRequestManager)
                Glide.with(fragment);
    }

    /**
     * With an application context, requests follow the application's lifecycle rather than that of
     * a screen.
     */
    public static CustomRequestManager with(Context context) {
        return (CustomRequestManager)
                Glide.with(context);
    }

    public static CustomRequestManager with(FragmentActivity activity) {
        return (CustomRequestManager)
                Glide.with(activity);
    }

    public static CustomRequestManager with(androidx.fragment.app.Fragment appFragment) {
        return (CustomRequestManager)
                Glide.with(appFragment);
    }

    /**
     * Glide finds the fragment or activity that hosts the view and binds the requests to its
     * lifecycle.
     */
    public static CustomRequestManager with(View view) {
        return (CustomRequestManager)
                Glide.with(view);
    }
}
