/*
 * Shows the first screen for users who are not signed in, with buttons that open sign-up or
 * sign-in. If the launching intent carried a "call_data" bundle, it is passed on to whichever
 * screen is chosen. This screen then closes, with a right-to-left slide.
 */
package com.dalsanix.connect.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;
import com.dalsanix.connect.helper.ActivityAnimator;
import com.dalsanix.connect.helper.DeviceUtils;

public class LandingPageActivity extends AppCompatActivity {
    private final String TAG = LandingPageActivity.class.getSimpleName();

    private Button mSignUpButton;
    private TextView mSignInButton;

    private Bundle mBundle;

    private ActivityAnimator mAnimationHelper;

    /**
     * mBundle is null when no call bundle arrived, so the next screen then gets a null "call_data"
     * extra. finish() comes before the slide so the transition plays as this screen leaves.
     */
    private void gotoNextActivity(Class<? extends Activity> activityClass) {
        startActivity(new Intent(this, activityClass).putExtra("call_data", mBundle));
        finish();
        mAnimationHelper.slideRightToLeft();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        mSignInButton = findViewById(R.id.sign_in_button);
        mSignUpButton = findViewById(R.id.sign_up_button);
        mAnimationHelper = new ActivityAnimator(this);


        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextActivity(SignUpActivity.class);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextActivity(SignInActivity.class);
            }
        });

        DeviceUtils.setStatusBar(this);

        // Read after the listeners are set; this is fine because clicks can only arrive once
        // onCreate has returned.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("call_data")) {
                mBundle = getIntent().getBundleExtra("call_data");
            }
        }
    }
}
