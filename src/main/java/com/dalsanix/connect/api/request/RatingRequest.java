/*
 * Rating body for a room. The rating is a primitive, so it is sent as 0 when never set.
 */
package com.dalsanix.connect.api.request;

import com.google.gson.annotations.SerializedName;

public class RatingRequest {

    @SerializedName("rating")
    int rating;

    @SerializedName("room_id")
    String roomId;

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
