/*
 * Sends user feedback by one of two paths and reports the result to the view. postFeedback posts a
 * FeedbackRequest through the Retrofit service, and only a 200 reply counts as success.
 * postFeedbackApi runs FeedbackSendTask, which shows progress on the UI thread and builds a JSON
 * ticket from stored user data and ApiConfig constants in the background. The task sends it
 * through ConnectApi, counts 200 or 201 as success, and hides progress before reporting. Both
 * paths end in showResultAndNavigateBack.
 */
package com.dalsanix.connect.mvp.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.request.FeedbackRequest;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.util.ApiConfig;
import com.dalsanix.connect.util.AppLogger;

import java.net.HttpURLConnection;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackPresenterImpl implements FeedbackPresenter {

    private static final String TAG = "FeedbackPresenter";
    FeedbackView mView;
    private ApiService mAwLinkService;

    public FeedbackPresenterImpl(FeedbackView view) {
        this.mView = view;
    }

    /**
     * Creates the service once per presenter. Later calls reuse it and ignore the store passed in.
     */
    public ApiService getApi(PreferenceStore preferenceHelper) {
        if (mAwLinkService == null) {

            mAwLinkService = ApiClient.getRetrofitInstance(preferenceHelper, true).create(ApiService.class);
        }

        return mAwLinkService;
    }


    @Override
    public void postFeedback(String Feedback, PreferenceStore preferenceHelper) {


        mView.showProgressDialog();

        FeedbackRequest feedbackRequest = new FeedbackRequest();

        // Every request from this path is filed under the fixed room id "General Feedback".
        feedbackRequest.setRoomId("General Feedback");
        feedbackRequest.setFeedBackMessage(Feedback);

        // Device description: SDK level, manufacturer and model, followed by fixed version text.
        String userAgent = "Android API:" + Build.VERSION.SDK_INT + ", "
                + Build.MANUFACTURER + ":" + Build.MODEL + ", App Version Name and code:1.0.20221202 , 35";

        feedbackRequest.setUserAgent(userAgent);

        getApi(preferenceHelper).postFeedBack(feedbackRequest).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                // The body is logged only when it is non-null, so an empty reply logs just the
                // code.
                AppLogger.debug(TAG, "Post FeedBack Response code:" + response.code() + "\nresp: " + ((response.body() != null) ? response.body().toString() : ""));
                mView.hideProgressDialog();
                if (response.code() == HttpURLConnection.HTTP_OK) {

                    mView.showResultAndNavigateBack(true);
                } else {

                    mView.showResultAndNavigateBack(false);
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                AppLogger.debug(TAG, t.getMessage());
                mView.hideProgressDialog();
                mView.showResultAndNavigateBack(false);
            }
        });
    }

    @Override
    public void postFeedbackApi(Context context, String feedback, PreferenceStore preferenceHelper) {
        new FeedbackSendTask(context,feedback,preferenceHelper).execute();
    }

    @Override
    public void showToast(String text) {
        mView.showToast(text);
    }

    /**
     * Inner, not static, so the task can reach the presenter's mView from its callbacks.
     */
    private class FeedbackSendTask extends AsyncTask<Void,Void,Boolean> {

        PreferenceStore mPreferenceHelper;
        Context mContext;
        String mFeedback;


        public FeedbackSendTask(Context context, String feedback, PreferenceStore preferenceHelper) {
            this.mContext = context;
            this.mFeedback = feedback;
            this.mPreferenceHelper = preferenceHelper;
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground starts.
            mView.showProgressDialog();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Starts as false, so an exception thrown anywhere below makes the task report
            // failure.
            boolean isSuccess = false;
            SharedPreferences sharedPreferences = mPreferenceHelper.getSharedPreferences();
            String firstName = sharedPreferences.getString("user_first_name", "");
            String email = mPreferenceHelper.getSharedPreferences().getString("user_email", "");
            String accountId = mPreferenceHelper.getSharedPreferences().getString("user_account_id", "");
        

            try {
                JSONObject searchRelationshipsObj = new JSONObject();
                searchRelationshipsObj.put("accountsID", accountId);

                JSONObject history = new JSONObject();

                JSONArray historyArray = new JSONArray();
                // ownerName combines name and email as "<first name><email>". The history comments
                // repeat the feedback followed by the device description.
                history.put("ownerName", "<" + firstName + "><" + email + ">")
                        .put("type", "inboundemail")
                        .put("departmentID", ApiConfig.DS_DEPARTMENT_ID)
                        .put("historyComments",mFeedback + "  Android API:" + Build.VERSION.SDK_INT + ", "
                                + Build.MANUFACTURER + ":" + Build.MODEL + ", App Version Name and code:1.0.20221202 , 35");

                historyArray.put(history);

                JSONObject params = new JSONObject();
                params.put("brandID", ApiConfig.DS_BRAND_ID)
                        .put("departmentID", ApiConfig.DS_DEPARTMENT_ID)
                        .put("comments", mFeedback)
                        .put("history", historyArray)
                        .put("department", ApiConfig.DS_DEPARTMENT)
                        .put("type", ApiConfig.DS_TYPE)
                        .put("source", ApiConfig.DS_SOURCE);

                // The account link is added only when the stored account id is non-empty and is
                // not the literal "SEN42".
                if (!accountId.isEmpty() && !accountId.equals("SEN42")) {
                    params.put("searchRelationships", searchRelationshipsObj);
                }

                ConnectApi api = new ConnectApi(mPreferenceHelper);
                // Runs on the task's background thread rather than the UI thread.
                ApiResponse response = api.sendFeedbackApi(params.toString());

                AppLogger.debug(TAG, "Post FeedBack Response code:" + response.getResponseCode() + "\nresp: " + ((response.getResponse() != null) ? response.getResponse().toString() : ""));

                // Both 200 and 201 count as success, unlike postFeedback, which accepts only 200.
                if (response.getResponseCode() == HttpURLConnection.HTTP_OK || response.getResponseCode() == HttpURLConnection.HTTP_CREATED) {

                    isSuccess = true;
                } else {
                    isSuccess = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mView.hideProgressDialog();
            // result always holds a value here because doInBackground returns a boxed primitive.
            if (result) {
                mView.showResultAndNavigateBack(true);
            } else {
                mView.showResultAndNavigateBack(false);
            }

        }

    }
}
