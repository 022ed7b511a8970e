/*
 * Shows the summary after a call ends: total time, a star rating for calls long enough, and a
 * follow-up step. On create it records the call as a recent call when a room name is present and
 * builds a CallStatsPresenter that sends ratings and feedback to the server. After rating, high
 * scores lead to the store listing and lower ones to a feedback dialog, with mRateInStore carrying
 * that choice between the two clicks. The home and return-to-call handlers leave the screen, the
 * latter handing the saved call bundle back.
 */
package com.dalsanix.connect.mvp.call_stats;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.anywhere.link.R;
import com.dalsanix.connect.arch_comp.entity.RecentCall;
import com.dalsanix.connect.arch_comp.viewmodel.RecentCallViewModel;
import com.dalsanix.connect.ui.BaseActivity;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.activities.LandingPageActivity;
import com.dalsanix.connect.ui.activities.NavigationActivity;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.dalsanix.connect.util.AppLogger;
import com.dalsanix.connect.util.TimeFormatter;

public class CallStatsActivity extends BaseActivity implements CallStatsView {

    CallStatsActionListener mUserActionListener;

    private RatingBar mRatingBar;
    private RatingBar mConfirmRatingBar;
    private Button mHomeBtn;
    private Button mFeedbackReviewBtn;
    private TextView mRatingDescriptionTV;
    private RelativeLayout mTimerContainer;
    private RelativeLayout mRatingConfContainer;
    private LinearLayout mRatingTextContainer;
    private String mRoomName;
    /**
     * Set by onRateClicked and read by onRateInStoreClicked to pick store review or the feedback
     * dialog.
     */
    private boolean mRateInStore = false;
    private PreferenceStore mPreferenceHelper;
    /**
     * Created only when the feedback branch of onRateInStoreClicked runs; onFeedBackDoneClicked
     * relies on that having happened first.
     */
    private Dialog mFeedbackDialog;
    private Bundle mCallData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_stats);
        mRatingBar = findViewById(R.id.rating_bar);
        mConfirmRatingBar = findViewById(R.id.confirm_rating_bar);
        mHomeBtn = findViewById(R.id.home_btn);
        mFeedbackReviewBtn = findViewById(R.id.feedback_review_btn);
        mRatingDescriptionTV = findViewById(R.id.rating_descp_tv);
        mTimerContainer = findViewById(R.id.timer_container);
        mRatingConfContainer = findViewById(R.id.rating_conf_container);
        mRatingTextContainer = findViewById(R.id.rating_text_container);
        mPreferenceHelper = new PreferenceStore(this);

        TextView tv = findViewById(R.id.rate_tv);

        // Any rating change reveals the description text; a return to zero hides it again.
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            mRatingTextContainer.setVisibility(View.VISIBLE);
            AppLogger.debug("Stats", "rating: " + rating);
            if (rating == 0) {
                mRatingTextContainer.setVisibility(View.GONE);
            }
        });

        // Absent long extras fall back to 0, so a missing duration shows as zero time and hides
        // the rating.
        long callTime = getIntent().getLongExtra("intent_call_time", 0L);
        mRoomName = getIntent().getStringExtra("room_name");
        long callStartTime = getIntent().getLongExtra("intent_call_start_time", 0L);
        mCallData = getIntent().getBundleExtra("call_data");
        ((TextView) findViewById(R.id.total_call_time)).setText(TimeFormatter.getStatsTime(callTime));

        // Only non-blank room names are saved, e.g. null or "   " skips the insert.
        if (mRoomName != null && !mRoomName.trim().equalsIgnoreCase("")) {
            ViewModelProviders.of(this)
                    .get(RecentCallViewModel.class)
                    .insertRecentCall(new RecentCall(mRoomName, callStartTime, callTime));
        }

        // Rating is only offered for calls of at least a minute
        int visibility = callTime >= 60 ? View.VISIBLE : View.INVISIBLE;
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        mRatingBar.setVisibility(visibility);
        tv.setVisibility(visibility);
        this.mUserActionListener = new CallStatsPresenter(this);
    }


    public void onFeedBackDoneClicked(View view) {
        // Trimmed text must be non-empty: blank input sets an error on the field and leaves the
        // dialog open; otherwise the feedback is posted, the dialog closed and the buttons
        // switched to a thank-you state.
        if (!((EditText) mFeedbackDialog.findViewById(R.id.feedback_edt)).getText().toString().trim().equalsIgnoreCase("")) {
            String text = ((EditText) mFeedbackDialog.findViewById(R.id.feedback_edt)).getText().toString().trim();
            mUserActionListener.postFeedback(mRoomName, text, mPreferenceHelper);
            if (mFeedbackDialog != null && mFeedbackDialog.isShowing()) {
                mFeedbackDialog.dismiss();
            }
            mHomeBtn.setText("Return Home");
            mFeedbackReviewBtn.setVisibility(View.INVISIBLE);
            mRatingDescriptionTV.setText("Thank you for your valuable feedback");
        } else {
            ((EditText) mFeedbackDialog.findViewById(R.id.feedback_edt)).setError("Feedback can't be left empty !");
        }
    }

    public void onHomeClick(View view) {
        // A logged-in user returns to navigation and only this screen closes; anyone else goes to
        // the landing page and finishAffinity also closes the activities below this one in the
        // task that share its affinity.
        if (mPreferenceHelper.getSharedPreferences().getBoolean("is_logged_in", false)) {
            startActivity(new Intent(this, NavigationActivity.class));
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            finish();
        } else {
            startActivity(new Intent(this, LandingPageActivity.class));
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            finishAffinity();
        }
    }

    public void onRateClicked(View view) {
        mTimerContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_to_left));
        mTimerContainer.setVisibility(View.GONE);
        // The bar's float is truncated for the API, e.g. 3.5 posts 3, while the confirm bar shows
        // the exact 3.5.
        float rating = mRatingBar.getRating();
        mUserActionListener.postCallRating(mRoomName, (int) rating, mPreferenceHelper);
        mConfirmRatingBar.setRating(rating);
        Resources res = getResources();
        // Strictly above 4 counts as store-worthy: 4.5 or 5 offers the store review, 4 offers
        // feedback.
        if (rating > 4) {
            mRatingDescriptionTV.setText(res.getString(R.string.rating_store));
            mFeedbackReviewBtn.setText("Review in Play Store");
            mHomeBtn.setText("Not now");
            mRateInStore = true;
        } else {
            mRatingDescriptionTV.setText(res.getString(R.string.rating_feedback));
            mFeedbackReviewBtn.setText("Give Feedback");
            mHomeBtn.setText("No thanks");
            mRateInStore = false;
        }
        mRatingConfContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_right));
        mRatingConfContainer.setVisibility(View.VISIBLE);
    }

    public void onRateInStoreClicked(View view) {
        if (mRateInStore) {
            final String appPackageName = getPackageName();
            try {
                // The market URI opens the Play Store app; if no app handles it,
                // ActivityNotFoundException falls through to the web listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        } else {
            mFeedbackDialog = new Dialog(this);
            mFeedbackDialog.setContentView(R.layout.layout_feedback);
            // Not cancelable, so back presses and outside taps don't close it.
            mFeedbackDialog.setCancelable(false);
            mFeedbackDialog.show();
        }
    }

    public void onReturnToCallClicked(View view) {
        // mCallData comes from getBundleExtra and must be non-null here; when the outgoing marker
        // is present, it and calleeId are removed before the bundle is sent back.
        if (mCallData.containsKey("intent_is_outgoing")) {
            mCallData.remove("calleeId");
            mCallData.remove("intent_is_outgoing");
        }
        // REORDER_TO_FRONT brings an existing VideoCallActivity in this task forward instead of
        // stacking a new one.
        Intent intent = new Intent(this, VideoCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).
                        putExtra("join_or_return_to_call", true).
                        putExtra("call_data", mCallData);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }
}
