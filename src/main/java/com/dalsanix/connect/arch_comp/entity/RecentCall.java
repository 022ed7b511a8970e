package com.dalsanix.connect.arch_comp.entity;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * <p>
 * By default room creates a col for each filed and required additional properties
 * have to be annotated
 */
@Entity(tableName = "recent_calls")
public class RecentCall {

    /**
     * May be null; it is stored as SQL NULL.
     */
    @ColumnInfo(name = "room_name")
    public String RoomName;

    /**
     * Acts as both timestamp and identity; callers must keep it unique per call or rows overwrite
     * each other.
     */
    @PrimaryKey
    @ColumnInfo(name = "dateAdded")
    public long DateAdded;


    @ColumnInfo(name = "call_duration")
    public long CallDuration;

    public RecentCall() {

    }

    public RecentCall(String RoomName, long DateAdded, long CallDuration) {
        this.RoomName = RoomName;
        this.DateAdded = DateAdded;
        this.CallDuration = CallDuration;
    }


    /**
     * Equality looks only at dateAdded, matching the primary key, and so does hashCode.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // Casts without a type or null check, so a null or non-RecentCall argument throws.
        long dateAdded = ((RecentCall) obj).getDateAdded();
        return this.getDateAdded() == dateAdded;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(DateAdded);
    }

    public long getCallDuration() {
        return CallDuration;
    }

    public long getDateAdded() {
        return DateAdded;
    }

    public String getRoomName() {
        return RoomName;
    }

}
