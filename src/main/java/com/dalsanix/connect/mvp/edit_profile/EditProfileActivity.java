/*
 * Shows the saved profile (photo, phone number, email, name and video address) and sends the
 * user's edits to the presenter. onCreate binds the views and creates the preference store and
 * presenter. It then asks the presenter to fill the fields, which it does by calling back the
 * update methods below. Tapping Done checks connectivity, validates the fields and hands the
 * trimmed values to validateAndUpdate. After each network reply the presenter calls
 * loadDataFromPreference, so the fields are refilled from what was stored.
 */
package com.dalsanix.connect.mvp.edit_profile;

import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.anywhere.link.R;
import com.dalsanix.connect.glide.GlideHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.BaseActivity;

public class EditProfileActivity extends BaseActivity implements EditProfileView {

    private ImageView mProfileIV;
    private ImageView mEditProfileImgBtn;
    private EditText mNumberEDT;
    private EditText mEmailEDT;
    private EditText mNameEDT;
    private EditText mUserAwUrlEDT;
    private ImageView mBackIv;
    private TextView mDoneTv;
    private EditProfilePresenter mPresenter;
    private PreferenceStore mPreferenceHelper;

    @Override
    public void updateUserImage(String url) {
        // Loads the URL into the profile image, cropped to a circle, with the round placeholder
        // drawn until the image arrives.
        GlideHelper.with(this).load(url).placeholder(R.drawable.placeholder_round_layer).circleCrop().into(mProfileIV);
    }

    @Override
    public void updateMobileNumber(String number) {
        mNumberEDT.setText(number);
    }

    @Override
    public void updateEmail(String email) {
        mEmailEDT.setText(email);
    }

    @Override
    public void updateName(String name) {
        mNameEDT.setText(name);
    }

    @Override
    public void updateAwUrl(String url) {
        mUserAwUrlEDT.setText(url);
    }

    @Override
    public void loadDataFromPreference() {
        // Re-reads the stored values, which replaces anything typed but not saved. It also resets
        // the presenter's copy of the values that the next save is compared against.
        mPresenter.loadUserDataFromPreference(mPreferenceHelper);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_edit_profile);


        // Views must be found before the presenter loads data, because the update callbacks write
        // into these fields during that call.
        mProfileIV = findViewById(R.id.profile_image);
        mEditProfileImgBtn = findViewById(R.id.edit_image_btn);
        mNumberEDT = findViewById(R.id.number_edt);
        mEmailEDT = findViewById(R.id.email_edt);
        mNameEDT = findViewById(R.id.name_edt);
        mUserAwUrlEDT = findViewById(R.id.user_aw_url_edt);
        mDoneTv = findViewById(R.id.done_tv);
        mBackIv = findViewById(R.id.nav_back_iv);

        // The video address is shown read-only
        mUserAwUrlEDT.setEnabled(false);


        mPreferenceHelper = new PreferenceStore(this);

        mPresenter = new EditProfilePresenterImpl(this);

        // Runs after the store and presenter exist. The values it reads become the baseline that
        // validateAndUpdate compares against to decide what changed.
        mPresenter.loadUserDataFromPreference(mPreferenceHelper);

        mEditProfileImgBtn.setOnClickListener(v -> {
        });

        mDoneTv.setOnClickListener(v -> {
            // With no connection, only a toast is shown and nothing is validated or sent.
            if (isInternetAvailable()) {
                validateInputs();
            } else {
                mPresenter.showToast(getString(R.string.no_internet));
            }
        });


        mBackIv.setOnClickListener(v -> onBackPressed());

    }

    /**
     * Runs the checks in order, and the first one that fails puts its error on that field and
     * stops. The number is optional: an empty number passes, and any other number must match
     * Patterns.PHONE. For example, name "Ann" and address "my room" stop at the spaces check with
     * an error on the address field.
     */
    private void validateInputs() {

        // Trimming means outer spaces do not count, so " room1 " becomes "room1" and passes the
        // spaces check.
        String awUrl = mUserAwUrlEDT.getText().toString().trim();
        String name = mNameEDT.getText().toString().trim();
        String number = mNumberEDT.getText().toString().trim();

        if (awUrl.equalsIgnoreCase("")) {
            mUserAwUrlEDT.setError("Video Address cannot be left Empty");
        } else if (name.equalsIgnoreCase("")) {
            mNameEDT.setError("Name Cannot be left Empty");
        } else if (awUrl.contains(" ")) {
            mUserAwUrlEDT.setError("User Url cannot contain spaces between the text");
        } else if (!number.equalsIgnoreCase("") && !Patterns.PHONE.matcher(number).matches()) {
            mNumberEDT.setError("Please enter valid Phone Number");
        } else if (number.isEmpty() || Patterns.PHONE.matcher(number).matches()) {
            // Reached only when every check above has passed.
            mPresenter.validateAndUpdate(mPreferenceHelper, name, number, awUrl);
        } else {
            mNumberEDT.setError("Please enter valid Phone Number");
        }

    }

}
