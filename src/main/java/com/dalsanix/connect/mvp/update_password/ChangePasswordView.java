/*
 * View operations the change-password presenter calls to reset the form.
 */
package com.dalsanix.connect.mvp.update_password;

import com.dalsanix.connect.ui.ProgressToastView;

public interface ChangePasswordView extends ProgressToastView {
    void hideAllErrors();

    void clearAllPasswords();
}
