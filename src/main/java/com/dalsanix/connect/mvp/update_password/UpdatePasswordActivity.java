/*
 * Lets the user change their password with three fields: old, new and confirmation. On Done it
 * checks for a connection, validates the fields locally and hands valid input to the presenter,
 * which calls the API. Inline error labels appear for the first failed check only. Any edit in any
 * field hides all the labels again. The presenter resets the form through hideAllErrors and
 * clearAllPasswords after each server response.
 */
package com.dalsanix.connect.mvp.update_password;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.anywhere.link.R;
import com.dalsanix.connect.ui.BaseActivity;
import com.dalsanix.connect.helper.PreferenceStore;

public class UpdatePasswordActivity extends BaseActivity implements ChangePasswordView {

    private EditText mOldPwdEDT;
    private TextView mOldPwdErrorTV;

    private EditText mNewPwdEDT;
    private TextView mNewPwdErrorTV;

    private EditText mConfirmNewPwdEDT;
    private TextView mConfirmPwdErrorTV;

    private PreferenceStore mPreferenceHelper;

    private ChangePasswordPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);

        mOldPwdEDT = findViewById(R.id.old_password_edt);
        mNewPwdEDT = findViewById(R.id.new_password_edt);
        mConfirmNewPwdEDT = findViewById(R.id.confirm_password_edt);

        mOldPwdErrorTV = findViewById(R.id.old_password_error_tv);
        mNewPwdErrorTV = findViewById(R.id.new_password_error_tv);
        mConfirmPwdErrorTV = findViewById(R.id.confirm_password_error_tv);

        findViewById(R.id.nav_back_iv).setOnClickListener(v -> onBackPressed());

        // Without a connection, no validation runs and only a toast is shown.
        findViewById(R.id.done_tv).setOnClickListener(v -> {
            if (isInternetAvailable()) {
                validatePasswordsAndUpdate();
            } else {
                // The toast goes through the presenter, which passes it straight back to this
                // view.
                mPresenter.showToast(getString(R.string.no_internet));
            }
        });

        // The watcher field is assigned by its initializer before onCreate runs, so it is already
        // set here.
        mOldPwdEDT.addTextChangedListener(lTextWatcher);
        mNewPwdEDT.addTextChangedListener(lTextWatcher);
        mConfirmNewPwdEDT.addTextChangedListener(lTextWatcher);

        mPreferenceHelper = new PreferenceStore(this);

        // The presenter is created last; Done cannot be clicked before onCreate returns, so it is
        // set by then.
        mPresenter = new ChangePasswordPresenterImpl(this);
    }

    private TextWatcher lTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the fields in clearAllPasswords also fires this, which hides the errors
            // again.
            hideAllErrors();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The checks run in order and stop at the first failure: old empty, new empty, confirmation
     * different, new equal to old. Only the first failure's label is shown. Values are trimmed
     * first, so a field of spaces counts as empty.
     */
    private void validatePasswordsAndUpdate() {
        hideAllErrors();
        String newPwd = mNewPwdEDT.getText().toString().trim();
        String oldPwd = mOldPwdEDT.getText().toString().trim();
        String confirmNewPwd = mConfirmNewPwdEDT.getText().toString().trim();

        if (oldPwd.equalsIgnoreCase("")) {
            mOldPwdErrorTV.setVisibility(View.VISIBLE);
            mOldPwdErrorTV.setText(getString(R.string.old_pwd_not_entered));
        } else if (newPwd.equalsIgnoreCase("")) {
            mNewPwdErrorTV.setVisibility(View.VISIBLE);
            mNewPwdErrorTV.setText(getString(R.string.new_password_empty));
        } else if (!confirmNewPwd.equals(newPwd)) {
            mConfirmPwdErrorTV.setVisibility(View.VISIBLE);
            mConfirmPwdErrorTV.setText(getString(R.string.passwords_dont_match));
        } else if (oldPwd.equals(newPwd)) {
            mNewPwdErrorTV.setVisibility(View.VISIBLE);
            mNewPwdErrorTV.setText(getString(R.string.passwords_are_same));
        } else {
            mPresenter.updatePassword(oldPwd, newPwd, mPreferenceHelper);
        }
    }

    @Override
    public void hideAllErrors() {
        mOldPwdErrorTV.setVisibility(View.GONE);
        mNewPwdErrorTV.setVisibility(View.GONE);
        mConfirmPwdErrorTV.setVisibility(View.GONE);
    }

    @Override
    public void clearAllPasswords() {
        mOldPwdEDT.setText("");
        mNewPwdEDT.setText("");
        mConfirmNewPwdEDT.setText("");
    }
}
