/*
 * Base activity that implements ProgressToastView with one shared progress dialog and a toast
 * helper.
 */
package com.dalsanix.connect.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.DialogHelper;

public class BaseActivity extends AppCompatActivity implements ProgressToastView {

    DeviceUtils mCommonHelper;
    DialogHelper mViewHelper;
    Dialog mProgressDialog;


    @Override
    public boolean isInternetAvailable() {
        return mCommonHelper.isNetworkAvailable(this);
    }

    /**
     * The helpers and the dialog are created here, so the view methods below must not run before
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommonHelper = new DeviceUtils();
        mViewHelper = new DialogHelper(this);
        mProgressDialog = mViewHelper.createDialog("Please Wait");
    }

    @Override
    public void showProgressDialog() {
        mProgressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        // The check keeps hiding harmless when the dialog was never shown or is already dismissed.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }


    @Override
    public void showToast(String message) {
        mViewHelper.displayToast(message);
    }
}
