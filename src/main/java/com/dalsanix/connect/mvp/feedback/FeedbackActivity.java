/*
 * Feedback screen with one text field. Non-empty trimmed text goes to the presenter's
 * background-task path. The presenter reports back through showResultAndNavigateBack, which shows
 * a toast and closes the screen.
 */
package com.dalsanix.connect.mvp.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.anywhere.link.R;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.BaseActivity;

public class FeedbackActivity extends BaseActivity implements FeedbackView {

    FeedbackPresenter mUserActionListener;
    PreferenceStore mPreferenceHelper;

    EditText mFeedBackEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_feedback);



        mFeedBackEdt = findViewById(R.id.feedback_edt);

        mUserActionListener = new FeedbackPresenterImpl(this);
        mPreferenceHelper = new PreferenceStore(this);
    }




    /**
     * Takes the clicked View as its parameter. Text that is empty after trimming only shows a
     * toast, and nothing is sent.
     */
    public void onFeedBackDoneClicked(View view) {
        String Feedback = mFeedBackEdt.getText().toString().trim();

        if (!TextUtils.isEmpty(Feedback)) {
            mUserActionListener.postFeedbackApi(this, Feedback, mPreferenceHelper);
        } else {
            mUserActionListener.showToast("Feedback can't be left empty !");
        }

    }


    @Override
    public void showResultAndNavigateBack(boolean result) {
        if (result) {
            mUserActionListener.showToast("Thank you for your valuable feedback");
        } else {
            mUserActionListener.showToast("Something went wrong please try again");
        }

        // The screen closes whether the send succeeded or failed.
        finish();
    }
}
