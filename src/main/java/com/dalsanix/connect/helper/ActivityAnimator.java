package com.dalsanix.connect.helper;

import android.app.Activity;

import com.anywhere.link.R;

/**
 * Screen transitions; called right after startActivity or finish.
 */
public class ActivityAnimator {

    private final Activity mActivity;

    public ActivityAnimator(Activity activity) {
        mActivity = activity;
    }

    /**
     * Forward: the new screen comes in from the right.
     */
    public void slideRightToLeft() {
        // Enter animation first, exit second; this works only when called right after
        // startActivity or finish.
        mActivity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Back: the new screen comes in from the left.
     */
    public void slideLeftToRight() {
        mActivity.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
