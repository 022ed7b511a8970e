/*
 * Holds a snapshot of the stored profile and pushes it to the view. On save it compares the edited
 * values with that snapshot and starts up to two independent Retrofit requests: one for name and
 * phone, one to claim the video address. Each reply path saves any server values, hides progress,
 * has the view reload from preferences and shows a toast. Reloading calls
 * loadUserDataFromPreference again, so the snapshot follows what was stored. If nothing differs,
 * no request is made.
 */
package com.dalsanix.connect.mvp.edit_profile;

import android.content.SharedPreferences;

import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.model.ClaimUrlRequest;
import com.dalsanix.connect.api.request.UserProfileRequest;
import com.dalsanix.connect.api.model.UserProfileResponse;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.util.AppLogger;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfilePresenterImpl implements EditProfilePresenter {

    private static final String TAG = "EditProfilePresenter";
    /**
     * The fields below are the last values read from preferences. They are the baseline for change
     * detection in validateAndUpdate.
     */
    private EditProfileView mView;
    private String mPhoneNumber;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mUrl;
    private String mImageUrl;
    private ApiService mAwLinkService;

    public EditProfilePresenterImpl(EditProfileView view) {
        this.mView = view;

    }

    /**
     * Builds the service once per presenter. Later calls return the same instance and ignore the
     * store passed in.
     */
    public ApiService getApi(PreferenceStore preferenceHelper) {
        if (mAwLinkService == null) {

            mAwLinkService = ApiClient.getRetrofitInstance(preferenceHelper, true).create(ApiService.class);

        }
        return mAwLinkService;
    }

    @Override
    public void showToast(String text) {
        mView.showToast(text);
    }

    @Override
    public void loadUserDataFromPreference(PreferenceStore store) {

        SharedPreferences sharedPreferences = store.getSharedPreferences();

        mFirstName = sharedPreferences.getString("user_first_name", "");
        mLastName = sharedPreferences.getString("user_last_name", "");
        mUrl = sharedPreferences.getString("claimed_room", "");
        mPhoneNumber = sharedPreferences.getString("user_phone_number", "");
        mImageUrl = sharedPreferences.getString("user_img_url", "");
        mEmail = sharedPreferences.getString("user_email", "");

        mView.updateAwUrl(mUrl);
        // A stored last name of "" shows as "Ann ". The activity trims this back to "Ann" on save,
        // so the split gives first "Ann" and last "", and no change is detected.
        mView.updateName(mFirstName + " " + mLastName);
        mView.updateEmail(mEmail);
        mView.updateMobileNumber(mPhoneNumber);
        mView.updateUserImage(mImageUrl);

    }

    @Override
    public void validateAndUpdate(PreferenceStore store, String name, String number, String awUrl) {

        String firstName;
        String lastName = "";

        boolean anyUpDate = false;

        // Split the full name at the first space into first and last name
        if (name.contains(" ")) {
            firstName = name.substring(0, name.indexOf(' '));
            if ((name.indexOf(' ') + 1) < name.length()) {
                lastName = name.substring(name.indexOf(' ') + 1);
            }
        } else {
            firstName = name;
        }

        UserProfileRequest profile = null;

        // A profile request is built only when first name, last name or number differs from the
        // snapshot. The number is compared ignoring case.
        if (!firstName.equals(mFirstName) || !lastName.equals(mLastName) || !(number.equalsIgnoreCase(mPhoneNumber))) {
            anyUpDate = true;

            profile = new UserProfileRequest();
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            profile.setPhoneNumber(number);
        }

        // When both the profile and the address changed, both requests run at once. Each one shows
        // the progress dialog, and each reply hides it, reloads the fields and toasts.
        if (profile != null) {
            final PreferenceStore preferenceStore = store;
            mView.showProgressDialog();
            Call<UserProfileResponse> call = getApi(preferenceStore).updateUserProfile(profile);
            call.enqueue(new Callback<UserProfileResponse>() {
                @Override
                public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
                    if (response.isSuccessful()) {

                        UserProfileResponse respon = response.body();
                        Map<String, Object> editMap = new HashMap<>();
                        // Preferences are saved only for a 200 reply with a body. Any other
                        // successful code falls through to the failure message, and nothing is
                        // stored.
                        if (response.code() == HttpURLConnection.HTTP_OK && respon != null) {
                            editMap.put("user_first_name", respon.getData().getFirstName());
                            editMap.put("user_last_name", respon.getData().getLastName());
                            editMap.put("user_img_url", respon.getData().getImageUrl());
                            editMap.put("user_email", respon.getData().getEmailId());
                            editMap.put("user_account_id", respon.getData().getAccountId());
                            editMap.put("user_phone_number", respon.getData().getPhoneNumber());

                            // The claimed address is not part of this map, so the address
                            // request's result stays as it is.
                            preferenceStore.saveMultiplePreferences(editMap);
                            update("Updated Successfully");
                        } else {
                            update("Something went wrong");
                        }
                    } else {
                        update("Something went wrong");
                    }

                }

                // Progress is hidden first, then the fields are reloaded so they show the stored
                // values, then the message is shown.
                private void update(String msg) {
                    mView.hideProgressDialog();
                    mView.loadDataFromPreference();
                    mView.showToast(msg);
                }

                @Override
                public void onFailure(Call<UserProfileResponse> call, Throwable t) {
                    update("Something went wrong");
                    AppLogger.debug(TAG, t.getMessage());
                }

            });

        }


        // The address update is compared against the loaded "claimed_room" value, and the response
        // is stored under that name.
        if (!awUrl.equals(mUrl)) {
            anyUpDate = true;
            final PreferenceStore preferenceStore = store;
            ClaimUrlRequest bodyRequest = new ClaimUrlRequest();
            // The new address is sent as the room id of the claim request.
            bodyRequest.setRoomId(awUrl);

            Call<ClaimUrlRequest> call = getApi(preferenceStore).updateAwUrl(bodyRequest);

            mView.showProgressDialog();
            call.enqueue(new Callback<ClaimUrlRequest>() {
                @Override
                public void onResponse(Call<ClaimUrlRequest> call, Response<ClaimUrlRequest> response) {
                    String responseMsg = "";
                    // 200 and 403 have their own messages; any other status gets the failure one.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        responseMsg = "Url Claimed Successfully";
                        ClaimUrlRequest responseLink = response.body();
                        // Stores the room id returned by the server, so the reload shows the
                        // server's value rather than the typed one.
                        preferenceStore.saveSinglePreference("claimed_room", responseLink.getRoomId());
                        update(responseMsg);

                    } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                        // Nothing is stored, so the reload puts the previously claimed address
                        // back in the field.
                        responseMsg = "The Url is already claimed. Please try with another one";
                        update(responseMsg);

                    } else {
                        update("Something went wrong");
                    }
                }

                private void update(String msg) {
                    mView.hideProgressDialog();
                    mView.loadDataFromPreference();
                    mView.showToast(msg);
                }

                @Override
                public void onFailure(Call<ClaimUrlRequest> call, Throwable t) {
                    update("Something went wrong");
                }
            });
        }

        // Reached synchronously, before any reply, whenever neither comparison found a difference.
        if (!anyUpDate) {
            mView.showToast("No Changes to be saved");
        }
    }

}
