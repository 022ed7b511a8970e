/*
 * Presenter contract for the change-password screen; it also relays toasts to the view.
 */
package com.dalsanix.connect.mvp.update_password;

import com.dalsanix.connect.ui.ToastView;
import com.dalsanix.connect.helper.PreferenceStore;

public interface ChangePasswordPresenter extends ToastView {
    void updatePassword(String oldPwd, String newPwd, PreferenceStore mPreferenceHelper);
}
