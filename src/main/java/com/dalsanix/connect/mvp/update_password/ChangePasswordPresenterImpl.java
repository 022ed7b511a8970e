/*
 * Bridges the change-password screen and the password API. updatePassword builds the request,
 * shows progress and sends it through a Retrofit service created on first use. The response is
 * mapped to a message: 200 means success, 403 means the old password was wrong, and any other
 * status or a network failure gets a generic error. updateView then resets the form and shows the
 * message.
 */
package com.dalsanix.connect.mvp.update_password;

import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.request.ChangePasswordRequest;
import com.dalsanix.connect.helper.PreferenceStore;

import java.net.HttpURLConnection;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the change request and resets the form after any response.
 */
public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private ChangePasswordView mView;

    public ChangePasswordPresenterImpl(ChangePasswordView pView) {
        this.mView = pView;
    }

    /**
     * Created lazily by getApi and reused for every later request.
     */
    private ApiService mAwLinkService;

    /**
     * Only the first call's preference store is used to build the client; later calls return the
     * cached service and ignore their argument.
     */
    public ApiService getApi(PreferenceStore preferenceHelper) {
        if (mAwLinkService == null) {
            mAwLinkService = ApiClient.getRetrofitInstance(preferenceHelper, true).create(ApiService.class);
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
        // Progress is shown before the request is queued; updateView hides it on every response
        // and failure path.
        mView.showProgressDialog();
        Call<HashMap<String, Object>> changePasswordResponseCall = getApi(preferenceHelper).updatePassword(passwordRequest);
        changePasswordResponseCall.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                // 200 and 403 have their own messages; any other status code gets the failure one.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    updateView("Password Updated Successfully");
                } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    updateView("Your old password was entered incorrectly");
                } else {
                    updateView("Something went wrong please try again");
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                updateView("Something went wrong please try again");
            }

            // Hides progress, clears errors and empties the fields before showing the toast, so
            // the form is reset whatever the outcome.
            public void updateView(String msg) {
                mView.hideProgressDialog();
                mView.hideAllErrors();
                mView.clearAllPasswords();
                mView.showToast(msg);
            }
        });
    }
}
