/*
 * Actions the call summary screen hands off: posting a star rating or text feedback for a room,
 * plus toasts.
 */
package com.dalsanix.connect.mvp.call_stats;

import com.dalsanix.connect.ui.ToastView;
import com.dalsanix.connect.helper.PreferenceStore;

public interface CallStatsActionListener extends ToastView {

    void postCallRating(String roomName, int ratingStars, PreferenceStore preferenceStore);

    void postFeedback(String roomName, String feedback, PreferenceStore preferenceStore);
}
