package com.dalsanix.connect.ui;

/**
 * View contract for toasts, a progress dialog and a network check.
 */
public interface ProgressToastView {

    void showToast(String message);

    void showProgressDialog();

    void hideProgressDialog();

    boolean isInternetAvailable();

}
