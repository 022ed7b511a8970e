/*
 * Operations the edit-profile screen calls on its presenter, plus a toast passthrough.
 */
package com.dalsanix.connect.mvp.edit_profile;

import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.ui.ToastView;

public interface EditProfilePresenter extends ToastView {
    void loadUserDataFromPreference(PreferenceStore store);
    void validateAndUpdate(PreferenceStore store,String name,String number,String awUrl);
}
