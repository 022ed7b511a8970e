/*
 * Exposes recent calls to the UI through RecentCallsRepository. The LiveData list is fetched once
 * in the constructor and kept for the ViewModel's lifetime, while inserts and deletes are passed
 * straight to the repository.
 */
package com.dalsanix.connect.arch_comp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dalsanix.connect.arch_comp.RecentCallsRepository;
import com.dalsanix.connect.arch_comp.entity.RecentCall;

import java.util.List;

/**
 * a middle man between DB and view
 * this must be lifecycle aware
 */
public class RecentCallViewModel extends AndroidViewModel {
    private RecentCallsRepository mRecentCallsRepository;

    private LiveData<List<RecentCall>> mRecentCallList;

    public RecentCallViewModel(@NonNull Application application) {
        super(application);
        mRecentCallsRepository = new RecentCallsRepository(application);
        // All observers share this single LiveData instance, which outlives configuration changes
        // along with the ViewModel.
        mRecentCallList = mRecentCallsRepository.getRecentCallList();
    }

    @SuppressWarnings("WeakerAccess")
    public LiveData<List<RecentCall>> getRecentCallList() {
        return mRecentCallList;
    }

    @SuppressWarnings("WeakerAccess")
    public void insertRecentCall(RecentCall recentCall) {
        mRecentCallsRepository.insertRecentCall(recentCall);
    }

    @SuppressWarnings("WeakerAccess")
    public void deleteRecentCalls(List<RecentCall> recentCallList) {
        mRecentCallsRepository.deleteRecentCalls(recentCallList);
    }
}
