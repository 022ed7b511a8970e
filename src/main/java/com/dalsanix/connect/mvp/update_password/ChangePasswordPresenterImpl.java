package com.dalsanix.connect.mvp.update_password;

import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.request.ChangePasswordRequest;
import com.dalsanix.connect.helper.PreferenceStore;

import java.util.HashMap;

import l.b_2;
import l.d_2;
import l.l_2;

/**
 * Sends the change request and resets the form after any response except unhandled status codes.
 */
public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private ChangePasswordView mView;

    public ChangePasswordPresenterImpl(ChangePasswordView pView) {
        this.mView = pView;
    }

    private ApiService mAwLinkService;

    /**
     * Builds the API service once and reuses it, so later PreferenceStore arguments are ignored.
     */
    public ApiService getApi(PreferenceStore preferenceHelper) {
        if (mAwLinkService == null) {
            mAwLinkService = ApiClient.getRetrofitInstance(preferenceHelper, true).a(ApiService.class);
        }
        return mAwLinkService;
    }

    @Override
    public void showToast(String message) {
        mView.showToast(message);
    }

    @Override
    public void updatePassword(String oldPwd, String newPwd, PreferenceStore preferenceHelper) {
        ChangePasswordRequest passwordRequest = new ChangePasswordRequest();
        passwordRequest.setOldPassword(oldPwd);
        passwordRequest.setNewPassword(newPwd);
        mView.showProgressDialog();
        b_2<HashMap<String, Object>> changePasswordResponseCall = getApi(preferenceHelper).updatePassword(passwordRequest);
        changePasswordResponseCall.a(new d_2<HashMap<String, Object>>() {
            @Override
            public void onResponse(b_2<HashMap<String, Object>> call, l_2<HashMap<String, Object>> response) {
                // Only 200 and 403 are handled; any other status code leaves the progress dialog
                // shown and the fields filled.
                if (response.b() == 200) {
                    updateView("Password Updated Successfully");
                } else if (response.b() == 403) {
                    updateView("Your old password was entered incorrectly");
                }
            }

            @Override
            public void onFailure(b_2<HashMap<String, Object>> call, Throwable t) {
                updateView("Something went wrong please try again");
            }

            // Fields are cleared on success and on failure alike, so the user retypes everything
            // after an error.
            public void updateView(String msg) {
                mView.hideProgressDialog();
                mView.hideAllErrors();
                mView.clearAllPasswords();
                mView.showToast(msg);
            }
        });
    }
}
