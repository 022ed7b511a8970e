/*
 * Room DAO for the recent_calls table. It offers a LiveData query ordered newest first by
 * dateAdded, inserts that replace on conflict, and deletes keyed by dateAdded, removing either one
 * exact timestamp or every row at or before one.
 */
package com.dalsanix.connect.arch_comp.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dalsanix.connect.arch_comp.entity.RecentCall;

import java.util.List;

@Dao
public interface RecentCallDao {

    @Query("SELECT * FROM recent_calls ORDER BY dateAdded DESC")
    LiveData<List<RecentCall>> getAllRecentCalls();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(RecentCall recentCall);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<RecentCall> recentCallList);

    @Query("DELETE FROM recent_calls WHERE dateAdded = :timeStampToDelete")
    void deleteRecentCall(long timeStampToDelete);

    /**
     * The cutoff is inclusive, so a row whose dateAdded equals it is removed as well.
     */
    @Query("DELETE FROM recent_calls WHERE dateAdded <= :timeStampToDelete")
    void deleteRecentsBefore(long timeStampToDelete);

}
