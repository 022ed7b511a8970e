package com.dalsanix.connect.helper;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the spinner dialog shown while a request runs; the caller shows and dismisses it.
 */
public class ProgressDialogHelper {

    public ProgressDialog progressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Back cannot close it, so every path of the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
