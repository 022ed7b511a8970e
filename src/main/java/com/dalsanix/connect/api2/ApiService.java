/*
 * Retrofit interface for the Connect endpoints. Retrofit resolves each relative path against the
 * base URL of the instance that creates it, and each body is written by that instance's converter,
 * which is Gson in ApiClient. Under Gson's defaults, endpoints that answer with a Map or HashMap
 * hold JSON numbers as Double.
 */
package com.dalsanix.connect.api2;

import com.dalsanix.connect.api.model.ClaimUrlRequest;
import com.dalsanix.connect.api.request.CallStatusRequest;
import com.dalsanix.connect.api.request.ChangePasswordRequest;
import com.dalsanix.connect.api.request.FeedbackRequest;
import com.dalsanix.connect.api.request.RatingRequest;
import com.dalsanix.connect.api.model.request.RegisterDeviceRequest;
import com.dalsanix.connect.api.request.RtmSubscribeRequest;
import com.dalsanix.connect.api.request.UnregisterDeviceRequest;
import com.dalsanix.connect.api.request.UserProfileRequest;
import com.dalsanix.connect.api.model.ChannelSubscriptionResponse;
import com.dalsanix.connect.api.model.UserProfileResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface ApiService {


    /**
     * A compile-time constant, so it can be joined into the Headers annotations below.
     */
    String HTTP_CONTENT_TYPE_JSON = "application/json";

    //All Connect API's
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @POST("api/client/v1/rtm/subscribe")
    Call<ChannelSubscriptionResponse> subscribeApiCall(@Body RtmSubscribeRequest rtmSubscribeRequest);


    //All Connect API's
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @POST("api/v2/user/rating")
    Call<Map<String, Object>> postCallRating(@Body RatingRequest ratingRequest);

    /**
     * Sends a call answered or rejected event for a room.
     */
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @POST("api/v2/event/webhook")
    Call<Map<String, Object>> postCallStatus(@Body CallStatusRequest callStatusRequest);

    /**
     * Register and unregister post to sibling paths, and both reply with a raw JSON map.
     */
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @POST("api/v2/device/register")
    Call<Map<String, Object>> registerDevice(@Body RegisterDeviceRequest registerDeviceRequest);

    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @POST("api/v2/device/unregister")
    Call<Map<String, Object>> unRegisterDevice(@Body UnregisterDeviceRequest unregisterDeviceRequest);


    /**
     * Unlike the creation calls above, this and the password and profile updates use the PUT
     * annotation, with a JSON body.
     */
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @PUT("api/v2/user/rooms")
    Call<ClaimUrlRequest> updateAwUrl(@Body ClaimUrlRequest request);


    /**
     * Unlike the v2 paths, feedback, subscription and profile calls sit under api/client/v1.
     */
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @POST("api/client/v1/feedback/mobile")
    Call<Map<String, Object>> postFeedBack(@Body FeedbackRequest request);


    /**
     * Declared with HashMap rather than Map, so the converter must build a HashMap for the reply.
     */
    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @PUT("api/v2/user/password")
    Call<HashMap<String, Object>> updatePassword(@Body ChangePasswordRequest request);

    @Headers("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @PUT("api/client/v1/user")
    Call<UserProfileResponse> updateUserProfile(@Body UserProfileRequest request);


    /**
     * A GET with no body and no Content-Type header, on a path outside the api prefix that the
     * other calls use.
     */
    @GET("getRoomName")
    Call<HashMap<String, Object>> getAwUrl();

}
