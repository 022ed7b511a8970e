/*
 * Callbacks the edit-profile presenter uses to fill the screen's fields and ask it to reload from
 * stored preferences.
 */
package com.dalsanix.connect.mvp.edit_profile;

import com.dalsanix.connect.ui.ProgressToastView;

public interface EditProfileView  extends ProgressToastView {
    void updateUserImage(String url);
    void updateMobileNumber(String number);
    void updateEmail(String email);
    void updateName(String name);
    void updateAwUrl(String url);
    void loadDataFromPreference();
}
