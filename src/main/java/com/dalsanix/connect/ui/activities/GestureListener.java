/*
 * Extends the no-op gesture listener, overriding no callbacks and only holding its
 * VideoCallActivity reference.
 */
package com.dalsanix.connect.ui.activities;

import android.view.GestureDetector;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final VideoCallActivity activity;

    GestureListener(VideoCallActivity activity) {
        this.activity = activity;
    }
}
