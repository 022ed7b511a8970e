/*
 * Lists recent calls from `RecentCallViewModel`'s LiveData in a `RecyclerView`, or shows an
 * empty-state layout when there are none. A long press in the adapter turns on delete mode, which
 * shows the Delete button and the All toggle and retitles the toolbar. While in delete mode, the
 * adapter reports selection changes through the `SelectionListener` callbacks. Those callbacks
 * keep `mAllItemsSelected`, the All icon and the Delete button in step with the adapter. Delete
 * mode is left by deleting or through `onBackPressedHandled`. `onConnectToCallClicked` joins a
 * listed call's room.
 */
package com.dalsanix.connect.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;
import com.dalsanix.connect.adapter.RecentCallsAdapter;
import com.dalsanix.connect.arch_comp.entity.RecentCall;
import com.dalsanix.connect.arch_comp.viewmodel.RecentCallViewModel;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.DialogHelper;
import com.dalsanix.connect.ui.activities.VideoCallActivity;

import java.util.ArrayList;
import java.util.List;

public class RecentsFragment extends Fragment implements RecentCallsAdapter.SelectionListener {

    RecyclerView mRecentsRV;
    RecentCallsAdapter mRecentCallsAdapter;
    LinearLayout mNoRecentsLayout;
    TextView mDeleteTV, mAllTV, mToolbarTitleTV;
    /**
     * Mirrors whether the adapter has every item selected. It is changed by the All toggle,
     * `onItemDeselected`, `onAllItemsSelected` and every exit from delete mode.
     */
    boolean mAllItemsSelected = false;
    ImageView  mAllItemSelectedIV;
    RelativeLayout mAllContainer;
    /**
     * Starts empty for the adapter and is replaced by each non-empty list the LiveData emits.
     * `onConnectToCallClicked` uses it to turn a row position into a call.
     */
    List<RecentCall> mRecentCallList = new ArrayList<>();
    List<RecentCall> mDeleteCallsList = new ArrayList<>();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recents, container, false);
        mNoRecentsLayout = rootView.findViewById(R.id.no_recents_container);
        mRecentsRV = rootView.findViewById(R.id.recent_calls_rv);
        mDeleteTV = rootView.findViewById(R.id.delete_tv);
        mAllTV = rootView.findViewById(R.id.all_tv);
        mToolbarTitleTV = rootView.findViewById(R.id.toolbar_title);
        mAllContainer = rootView.findViewById(R.id.all_container);
        mAllItemSelectedIV = rootView.findViewById(R.id.all_selected_iv);
        mRecentCallsAdapter = new RecentCallsAdapter(getActivity(), mRecentCallList, this);
        mRecentsRV.setAdapter(mRecentCallsAdapter);
        mRecentsRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecentCallViewModel recentCallViewModel = ViewModelProviders.of(this).get(RecentCallViewModel.class);
        // Observed on the view's lifecycle, so a view rebuild replaces the observer.
        recentCallViewModel.getRecentCallList().observe(getViewLifecycleOwner(), new Observer<List<RecentCall>>() {
            @Override
            public void onChanged(List<RecentCall> recentCallItems) {
                // A null or empty emission only swaps visibility to the empty-state layout. A
                // non-empty one shows the list and hands it to the adapter.
                if (recentCallItems != null && recentCallItems.size() > 0) {
                    mRecentsRV.setVisibility(View.VISIBLE);
                    mNoRecentsLayout.setVisibility(View.GONE);
                    mRecentCallList = recentCallItems;
                    mRecentCallsAdapter.setRecentCallsList(recentCallItems);
                } else {
                    mRecentsRV.setVisibility(View.GONE);
                    mNoRecentsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // With a selection, the ViewModel deletes the selected calls. `deleteRecents` then removes
        // them from the adapter and returns how many remain; if that is zero or less, the empty
        // state is shown. Delete mode is reset either way. With no selection, only a toast is
        // shown.
        mDeleteTV.setOnClickListener(v -> {
            if(mRecentCallsAdapter.getDeleteCallsList().size() > 0) {
                recentCallViewModel.deleteRecentCalls(mRecentCallsAdapter.getDeleteCallsList());
                mDeleteTV.setVisibility(View.INVISIBLE);
                mAllContainer.setVisibility(View.INVISIBLE);
                mAllItemsSelected = false;
                mAllItemSelectedIV.setImageResource(R.drawable.ic_unselected);
                mToolbarTitleTV.setText("Recents");
                if (mRecentCallsAdapter.deleteRecents() <= 0) {
                    mRecentsRV.setVisibility(View.GONE);
                    mNoRecentsLayout.setVisibility(View.VISIBLE);
                }
            }else{
                DialogHelper dialogHelper = new DialogHelper(getActivity());
                dialogHelper.displayToast("Please select a call to delete from the list");
            }
        });

        // Toggles between selecting and deselecting every row. Delete is visible only while
        // everything is selected through this toggle.
        mAllContainer.setOnClickListener(v -> {
            if(mAllItemsSelected){
                mAllItemsSelected = false;
                mRecentCallsAdapter.deselectAllRecents();
                mDeleteTV.setVisibility(View.INVISIBLE);
                mAllItemSelectedIV.setImageResource(R.drawable.ic_unselected);
            }else{
                mAllItemsSelected = true;
                mRecentCallsAdapter.selectAllRecents();
                mDeleteTV.setVisibility(View.VISIBLE);
                mAllItemSelectedIV.setImageResource(R.drawable.ic_selected);
            }

        });
        return  rootView;
    }

    /**
     * The clicked view sits inside a row, so its parent's layout position indexes
     * `mRecentCallList`. A position outside the list, such as -1 for a view not laid out, is
     * ignored. With a network connection it opens the call screen with the room name, reordering
     * an existing instance to the front, and finishes the host activity.
     */
    public void onConnectToCallClicked(View view) {
        int callPosition = mRecentsRV.getChildLayoutPosition((View) view.getParent());
        if(callPosition >=0 && callPosition < mRecentCallList.size()){
            DeviceUtils deviceUtils = new DeviceUtils();
            if(deviceUtils.isNetworkAvailable(getActivity())){
                Bundle bundle = new Bundle();
                bundle.putString("room_name",mRecentCallList.get(callPosition).getRoomName());
                startActivity(new Intent(getActivity(), VideoCallActivity.class)
                        .putExtra("call_data", bundle)
                        .putExtra("join_or_return_to_call", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                getActivity().finish();
            }else{
                DialogHelper helper = new DialogHelper(getActivity());
                helper.displayToast(getResources().getString(R.string.no_internet));
            }
        }
    }

    @Override
    public void onItemDeselected() {
        mAllItemsSelected = false;
        mAllItemSelectedIV.setImageResource(R.drawable.ic_unselected);
    }

    @Override
    public void onAllItemsSelected() {
        mAllItemsSelected = true;
        mAllItemSelectedIV.setImageResource(R.drawable.ic_selected);
    }

    /**
     * noItemSelected is true when the selection is empty, which hides Delete.
     */
    @Override
    public void onNoItemSelected(boolean noItemSelected) {
        if(noItemSelected){
            mDeleteTV.setVisibility(View.INVISIBLE);
        }else{
            mDeleteTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enters delete mode: shows Delete and All, and changes the toolbar title.
     */
    @Override
    public void onItemLongClick() {
        mDeleteTV.setVisibility(View.VISIBLE);
        mAllContainer.setVisibility(View.VISIBLE);
        mToolbarTitleTV.setText("Delete Recents");
        mDeleteTV.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true if delete mode was active, after leaving it and clearing the adapter's pending
     * deletions. Returns false when not in delete mode, so the caller can handle Back normally.
     */
    public boolean onBackPressedHandled(){
        if(mAllContainer.getVisibility() == View.VISIBLE){
            mAllItemsSelected = false;
            mAllItemSelectedIV.setImageResource(R.drawable.ic_unselected);
            mDeleteTV.setVisibility(View.INVISIBLE);
            mAllContainer.setVisibility(View.INVISIBLE);
            mToolbarTitleTV.setText("Recents");
            mRecentCallsAdapter.clearDeleteRecentsList();
            return true;
        }
        return false;
    }
}
