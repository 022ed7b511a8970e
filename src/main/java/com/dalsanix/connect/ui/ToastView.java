package com.dalsanix.connect.ui;

/**
 * Narrower view contract that can only show a toast message.
 */
public interface ToastView {

    void showToast(String message);



}
