/*
 * Two ways to send feedback: a Context-based one and a Retrofit-based one. FeedbackActivity uses
 * postFeedbackApi.
 */
package com.dalsanix.connect.mvp.feedback;

import android.content.Context;

import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.ToastView;

interface FeedbackPresenter extends ToastView {
    void postFeedbackApi(Context context, String feedback, PreferenceStore preferenceHelper);

    void postFeedback(String feedback, PreferenceStore preferenceHelper);
}
