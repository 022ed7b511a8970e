/*
 * View callback that reports the feedback result and leaves the screen.
 */
package com.dalsanix.connect.mvp.feedback;

import com.dalsanix.connect.ui.ProgressToastView;

public interface FeedbackView extends ProgressToastView {
    void showResultAndNavigateBack(boolean result);
}
