/*
 * Keeps the context given at construction and uses it both to build progress dialogs and to show
 * short toasts.
 */
package com.dalsanix.connect.helper;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Progress dialog and toast for one screen.
 */
public class DialogHelper {

    private final Context mContext;

    public DialogHelper(Context context) {
        mContext = context;
    }

    public Dialog createDialog(String message) {
        // Each call builds a new dialog through a fresh ProgressDialogHelper and hands it back to
        // the caller.
        return new ProgressDialogHelper().progressDialog(mContext, message);
    }

    public void displayToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
