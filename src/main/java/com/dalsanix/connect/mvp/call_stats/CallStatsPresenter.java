/*
 * Sends a call's star rating and written feedback to the server through a Retrofit ApiService
 * built lazily on first use and then reused. Both posts are asynchronous and only log the outcome,
 * so the view is never told whether they succeeded; toasts are passed straight to the view.
 */
package com.dalsanix.connect.mvp.call_stats;

import android.os.Build;

import com.dalsanix.connect.api2.ApiClient;
import com.dalsanix.connect.api2.ApiService;
import com.dalsanix.connect.api.request.FeedbackRequest;
import com.dalsanix.connect.api.request.RatingRequest;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.util.AppLogger;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallStatsPresenter implements CallStatsActionListener {
    private static final String TAG = "CallStatsPresenter";

    CallStatsView mView;
    private ApiService mAwLinkService;

    public CallStatsPresenter(CallStatsView mView) {
        this.mView = mView;
    }

    /**
     * The first caller's PreferenceStore builds the client; later calls reuse the cached service
     * and ignore their argument.
     */
    public ApiService getApi(PreferenceStore preferenceHelper) {

        if (mAwLinkService == null) {
            mAwLinkService = ApiClient.getRetrofitInstance(preferenceHelper, true).create(ApiService.class);
        }

        return mAwLinkService;
    }

    @Override
    public void postCallRating(String roomId, int ratingStars, PreferenceStore preferenceHelper) {

        RatingRequest ratingRequest = new RatingRequest();
        ratingRequest.setRoomId(roomId);

        ratingRequest.setRating(ratingStars);

        // enqueue returns at once; Retrofit runs the request in the background and calls one of
        // the two callbacks.
        getApi(preferenceHelper).postCallRating(ratingRequest).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {

                AppLogger.debug(TAG, t.getMessage());
            }

            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {

                // A non-2xx reply still arrives here, not in onFailure, so the code is logged
                // alongside the body or an empty string when there is none.
                AppLogger.debug(TAG, "Call Rating Response code:" + response.code() + "\nresp: " + (response.body() != null ? response.body().toString() : ""));
            }
        });

    }

    @Override
    public void postFeedback(String roomId, String text, PreferenceStore preferenceHelper) {

        FeedbackRequest feedbackRequest = new FeedbackRequest();
        feedbackRequest.setRoomId(roomId);

        feedbackRequest.setFeedBackMessage(text);

        // Builds a device description like "Android API:<sdk>, <maker>:<model>, " followed by a
        // fixed app version label.
        feedbackRequest.setUserAgent("Android API:" + Build.VERSION.SDK_INT +
                ", " + Build.MANUFACTURER +
                ":" + Build.MODEL +
                ", App Version Name and code:1.0.20221202 , 35");

        getApi(preferenceHelper).postFeedBack(feedbackRequest).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {

                // Network errors and failed conversions land here; only the message is logged.
                AppLogger.debug(TAG, t.getMessage());
            }

            @Override
            public void onResponse(Call<Map<String, Object>> call,
                                   Response<Map<String, Object>> response) {

                AppLogger.debug(TAG, "Post FeedBack Response code:" + response.code() + "\nresp: " + (response.body() != null ? response.body().toString() : ""));
            }
        });

    }

    @Override
    public void showToast(String message) {
        mView.showToast(message);
    }
}
