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

import l.b_2;
import app.annotations.a_2;
import app.annotations.e_2;
import app.annotations.i_2;
import app.annotations.l_2;
import app.annotations.m;

/**
 * Endpoint declarations for the Connect API. Paths are resolved against the base URL of the client
 * that creates this service.
 */
public interface ApiService {


    /**
     * Repeated here because annotation values must be compile-time constants.
     */
    String HTTP_CONTENT_TYPE_JSON = "application/json";

    //All Connect API's
    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @l_2("api/client/v1/rtm/subscribe")
    b_2<ChannelSubscriptionResponse> subscribeApiCall(@a_2 RtmSubscribeRequest rtmSubscribeRequest);


    //All Connect API's
    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @l_2("api/v2/user/rating")
    b_2<Map<String, Object>> postCallRating(@a_2 RatingRequest rtmSubscribeRequest);

    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @l_2("api/v2/event/webhook")
    b_2<Map<String, Object>> postCallStatus(@a_2 CallStatusRequest callStatusRequest);

    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @l_2("api/v2/device/register")
    b_2<Map<String, Object>> registerDevice(@a_2 RegisterDeviceRequest callStatusRequest);

    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @l_2("api/v2/device/unregister")
    b_2<Map<String, Object>> unRegisterDevice(@a_2 UnregisterDeviceRequest callStatusRequest);


    /**
     * Unlike the creation calls above, this and the password and profile updates use the m
     * annotation, with a JSON body.
     */
    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @m("api/v2/user/rooms")
    b_2<ClaimUrlRequest> updateAwUrl(@a_2 ClaimUrlRequest request);


    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @l_2("api/client/v1/feedback/mobile")
    b_2<Map<String, Object>> postFeedBack(@a_2 FeedbackRequest request);


    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @m("api/v2/user/password")
    b_2<HashMap<String, Object>> updatePassword(@a_2 ChangePasswordRequest request);

    @i_2("Content-Type: " + HTTP_CONTENT_TYPE_JSON)
    @m("api/client/v1/user")
    b_2<UserProfileResponse> updateUserProfile(@a_2 UserProfileRequest request);


    /**
     * The only call here with no request body and no declared content type.
     */
    @e_2("getRoomName")
    b_2<HashMap<String, Object>> getAwUrl();

}
