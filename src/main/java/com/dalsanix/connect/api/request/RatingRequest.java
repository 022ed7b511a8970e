package com.dalsanix.connect.api.request;

import c.c.b.v.c_2;

/**
 * Body for the call rating endpoint. The room id is sent as room_id, and rating defaults to 0 if
 * it is never set.
 */
public class RatingRequest {

    @c_2("rating")
    int rating;

    @c_2("room_id")
    String roomId;

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
