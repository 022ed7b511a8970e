/*
 * View contract for the call summary screen, adding nothing to ProgressToastView.
 */
package com.dalsanix.connect.mvp.call_stats;

import com.dalsanix.connect.ui.ProgressToastView;

public interface CallStatsView extends ProgressToastView {

}
