/*
 * Collects a name, email and password, checks them locally, and passes them to account creation
 * without calling any server itself. A create click reads and trims the three fields and splits
 * the name into first and last parts. It then requires all fields non-empty, a valid email and a
 * network connection before createAccountIntent hands everything, with any call data, to
 * CreateAccountActivity. Back returns to the sign-up chooser.
 */
package com.dalsanix.connect.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;
import com.dalsanix.connect.helper.ActivityAnimator;
import com.dalsanix.connect.helper.DeviceUtils;

public class SignUpWithEmailActivity extends AppCompatActivity {

    private final String TAG = "SignUpWithEmailActivity";
    private ActivityAnimator mAnimationHelper;
    private ImageView mBackButton;
    private Button mCreateAccountButton;
    private EditText mNameText,mEmailText,mPasswordText;
    private Bundle mCallData;

    /**
     * Refilled on each create click; the first and last names hold only after splitFullName has
     * run on the current full name.
     */
    private String mFullName, mEmail, mPassword, mFirstName, mLastName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_with_email);

        mBackButton = findViewById(R.id.sign_up_email_back_btn);
        mCreateAccountButton = findViewById(R.id.create_account_button);
        mNameText = findViewById(R.id.sign_up_name_edt);
        mEmailText = findViewById(R.id.sign_up_email_edt);
        mPasswordText = findViewById(R.id.sign_up_password_edt);

        mAnimationHelper = new ActivityAnimator(this);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFullName = mNameText.getText().toString().trim();
                mEmail = mEmailText.getText().toString().trim();
                // The password is trimmed like the other fields, so leading and trailing spaces
                // are dropped before the emptiness check and the hand-off.
                mPassword = mPasswordText.getText().toString().trim();

                // Runs before validation, so an empty name is split as well, giving an empty first
                // and last name; the check below then rejects it.
                splitFullName();

                if(!mFullName.isEmpty() && !mEmail.isEmpty() && !mPassword.isEmpty()) {

                    // The order of checks decides the message: empty fields first, then email
                    // format, then connectivity.
                    if(DeviceUtils.isValidEmail(mEmail)) {
                        DeviceUtils deviceUtils = new DeviceUtils();
                        if(deviceUtils.isNetworkAvailable(SignUpWithEmailActivity.this))
                            createAccountIntent();
                        else
                            Toast.makeText(SignUpWithEmailActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignUpWithEmailActivity.this, "Enter valid email id", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SignUpWithEmailActivity.this, "Enter valid credentials", Toast.LENGTH_SHORT).show();
                }
            }
        });

        DeviceUtils.setStatusBar(this);

        if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra("call_data")) {
                mCallData = getIntent().getBundleExtra("call_data");
            }
        }
    }

    /**
     * Splits at the first space: "Ann Marie Lee" gives first "Ann", last "Marie Lee".
     */
    private void splitFullName() {
        // Both conditions need a space inside the trimmed name; a single word such as "Ann" takes
        // the else branch, giving first name "Ann" and an empty last name.
        if (mFullName.split("\\w+").length > 1 && mFullName.indexOf(" ")!=-1) {
            mFirstName = mFullName.substring(0, mFullName.indexOf(" "));
            // The substring from the first space keeps every later word, and trim drops the
            // leading space and any repeats.
            mLastName = mFullName.substring(mFullName.indexOf(" ")).trim();
        } else {
            mFirstName = mFullName;
            mLastName = "";
        }
    }

    private void createAccountIntent() {
        Intent createAccountIntent = new Intent(this, CreateAccountActivity.class);
        // Besides the user details, the receiving screen gets the source activity name and an
        // "email" sign-in type.
        createAccountIntent.putExtra("activity", "SignUpWithEmailActivity");
        createAccountIntent.putExtra("emailID", mEmail);
        createAccountIntent.putExtra("userFirstName", mFirstName);
        createAccountIntent.putExtra("userLastName", mLastName == null ? "" : mLastName);
        createAccountIntent.putExtra("signinType", "email");
        createAccountIntent.putExtra("password", mPassword);
        createAccountIntent.putExtra("call_data", mCallData);
        startActivity(createAccountIntent);
        finish();
        mAnimationHelper.slideRightToLeft();
    }

    @Override
    public void onBackPressed() {
        // Starts a fresh SignUpActivity instead of popping the stack, because that screen finished
        // itself when opening this one; the left-to-right slide mirrors the forward transition.
        startActivity(new Intent(SignUpWithEmailActivity.this, SignUpActivity.class));
        finish();
        mAnimationHelper.slideLeftToRight();
    }
}
