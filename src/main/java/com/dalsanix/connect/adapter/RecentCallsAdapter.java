/*
 * Lists recent calls and supports selecting several of them for deletion. A long press enters
 * selection mode and selects the pressed row. After that, taps toggle rows in and out of
 * mDeleteCallsList, which is the only record of what is selected. onBindViewHolder redraws the
 * check and status icons from that list so recycled rows stay correct. The flags mLongClicked and
 * mAllSelected are shared by the holders and the bulk methods. Changes are reported through
 * SelectionListener. deleteRecents removes the selected calls from the shown list.
 */
package com.dalsanix.connect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;
import com.dalsanix.connect.arch_comp.entity.RecentCall;
import com.dalsanix.connect.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * when you long press on recents list item then the long press event is handled. after that an instance variable is set to true called
 * mLongClicked which will keep track of the activity after long click press. then when we click on other recents item the click is handled.
 * now mLongClick variable is true, so the click event works and toggles the selection of the item.
 **
 */

public class RecentCallsAdapter extends RecyclerView.Adapter<RecentCallsAdapter.RecentCallViewHolder >
{
    /**
     * True while selection mode is on. onClick ignores taps until onLongClick sets it, and only
     * clearDeleteRecentsList and deleteRecents set it back to false.
     */
    private boolean mLongClicked = false;
    /**
     * Tracks whether every row is selected, so a later deselection can fire onItemDeselected
     * exactly once.
     */
    private boolean mAllSelected = false;
    private List<RecentCall> mRecentCallsList;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds the selected calls. contains, remove and removeAll all match entries through
     * RecentCall.equals.
     */
    private List<RecentCall> mDeleteCallsList;
    private SelectionListener mSelectListener;

    public interface SelectionListener
    {
        public void onAllItemsSelected();
        public void onItemLongClick();
        public void onItemDeselected();
        public void onNoItemSelected( boolean noItemSelected );
    }

    public RecentCallsAdapter( Context context, List<RecentCall> pList, SelectionListener pSelectionListener )
    {
        mRecentCallsList = pList;
        mLayoutInflater = LayoutInflater.from( context );
        mSelectListener = pSelectionListener;
        mDeleteCallsList = new ArrayList<>();
    }


    public void clearDeleteRecentsList()
    {
        // Leaves selection mode as well as clearing the selection. In contrast, deselectAllRecents
        // keeps the mode on so that taps still toggle rows.
        mLongClicked = false;
        mAllSelected = false;
        mDeleteCallsList.clear();
        notifyDataSetChanged();
    }

    public int deleteRecents()
    {
        mLongClicked = false;
        mAllSelected = false;
        // This mutates the list passed to the constructor or setRecentCallsList. mDeleteCallsList
        // is left as it is, so getDeleteCallsList still returns the removed calls afterwards. For
        // example, with 5 calls and 2 selected, the method returns 3.
        mRecentCallsList.removeAll( mDeleteCallsList );
        notifyDataSetChanged();
        return mRecentCallsList.size();
    }

    public void deselectAllRecents()
    {
        mAllSelected = false;
        mDeleteCallsList.clear();
        notifyDataSetChanged();
    }

    public List<RecentCall> getDeleteCallsList()
    {
        // Returns the live selection list, not a copy, so later toggles change what the caller
        // holds.
        return mDeleteCallsList;
    }

    @Override
    public int getItemCount()
    {
        return mRecentCallsList.size();
    }

    @Override
    public void onBindViewHolder (RecentCallViewHolder recentCallViewHolder, int position)
    {
        RecentCall pRecentCall = mRecentCallsList.get( position );
        recentCallViewHolder.DateTV.setText( TimeFormatter.getDateStringFromLong( pRecentCall.getDateAdded() ) );
        recentCallViewHolder.RoomNameTV.setText( pRecentCall.getRoomName() );
        // Only the last row hides its divider. INVISIBLE keeps the divider's space so that every
        // row has the same height.
        if( position == mRecentCallsList.size() - 1 )
        {
            recentCallViewHolder.Divider.setVisibility( View.INVISIBLE );
        }
        else
        {
            recentCallViewHolder.Divider.setVisibility( View.VISIBLE );
        }

        // The icons are set from the selection list on every bind, not from the holder's earlier
        // state, so a recycled view never shows another call's selection.
        if( mDeleteCallsList.contains( mRecentCallsList.get( position ) ) )
        {
            recentCallViewHolder.mSelectedIV.setVisibility( View.VISIBLE );
            recentCallViewHolder.mStatusIV.setVisibility( View.INVISIBLE );
        }
        else
        {
            recentCallViewHolder.mSelectedIV.setVisibility( View.INVISIBLE );
            recentCallViewHolder.mStatusIV.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public RecentCallViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType)
    {
        View pView = mLayoutInflater.inflate( R.layout.recent_call_row, viewGroup, false );
        return new RecentCallViewHolder( pView );
    }

    public void selectAllRecents()
    {
        mAllSelected = true;
        // The list is cleared before addAll so that selecting all twice does not duplicate entries
        // and break the size comparison in onClick.
        mDeleteCallsList.clear();
        mDeleteCallsList.addAll( mRecentCallsList );
        notifyDataSetChanged();
    }

    public void setRecentCallsList( List<RecentCall> pList )
    {
        // Replacing the list does not clear the selection. Calls that are still equal to selected
        // ones stay checked.
        mRecentCallsList = pList;
        notifyDataSetChanged();
    }

    public class RecentCallViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener
    {
        TextView RoomNameTV;
        TextView DateTV;
        View Divider;
        AppCompatImageView mStatusIV;
        AppCompatImageView mSelectedIV;

        public RecentCallViewHolder (View view)
        {
            super( view );

            RoomNameTV = view.findViewById( R.id.room_name_tv );
            DateTV = view.findViewById( R.id.date_added_tv );
            Divider = view.findViewById( R.id.divider );
            mStatusIV = view.findViewById( R.id.status_iv );
            mSelectedIV = view.findViewById( R.id.selected_iv );
            // The holder handles both gestures, because the same row acts as a long-press trigger
            // and, once selection mode is on, as a toggle.
            view.setOnLongClickListener( this );
            view.setOnClickListener( this );
        }

        @Override
        public void onClick (View view)
        {
            // Guarding against NO_POSITION (-1) avoids calling get(-1) while a rebind after
            // notifyDataSetChanged is still pending.
            if( mLongClicked == true && getAdapterPosition() != RecyclerView.NO_POSITION )
            {
                int pPos = getAdapterPosition();
                // The visible check icon is read as the current state. bind keeps it in step with
                // mDeleteCallsList, so it matches the list.
                if( mSelectedIV.getVisibility() == View.VISIBLE )
                {
                    if( mAllSelected == true )
                    {
                        mAllSelected = false;
                        mSelectListener.onItemDeselected();
                    }
                    mSelectedIV.setVisibility( View.INVISIBLE );
                    mStatusIV.setVisibility( View.VISIBLE );
                    mDeleteCallsList.remove( mRecentCallsList.get( pPos ) );
                }
                else
                {
                    mSelectedIV.setVisibility( View.VISIBLE );
                    mStatusIV.setVisibility( View.INVISIBLE );
                    mDeleteCallsList.add( mRecentCallsList.get( pPos ) );
                }

                // The comparison counts entries, so it relies on the selection holding no
                // duplicates. For example, with 3 calls, a long press on row 0 and taps on rows 1
                // and 2 reach 3 == 3 and fire onAllItemsSelected. A further tap on row 0 then
                // clears mAllSelected, fires onItemDeselected and leaves a selection of 2.
                if( mDeleteCallsList.size() == mRecentCallsList.size() )
                {
                    mAllSelected = true;
                    mSelectListener.onAllItemsSelected();
                }

                // This fires after every toggle, so the listener always learns whether the
                // selection has just become empty.
                if( mDeleteCallsList.size() == 0 )
                {
                    mSelectListener.onNoItemSelected( true );
                }
                else
                {
                    mSelectListener.onNoItemSelected( false );
                }
            }
        }

        @Override
        public boolean onLongClick (View view)
        {
            boolean pIsLong = false;
            // Only the first long press enters selection mode. Later ones return false, and the
            // framework then treats the press as an ordinary click, which toggles the row.
            if( mLongClicked == false && getAdapterPosition() != RecyclerView.NO_POSITION )
            {
                // Starting a new mode drops any selection left over from before, such as the calls
                // kept after deleteRecents.
                mDeleteCallsList.clear();
                int pPos = getAdapterPosition();
                mLongClicked = true;
                // The icons are changed directly, without a notify, because only this row changes.
                mSelectedIV.setVisibility( View.VISIBLE );
                mStatusIV.setVisibility( View.INVISIBLE );
                mDeleteCallsList.add( mRecentCallsList.get( pPos ) );
                if( mSelectListener != null )
                {
                    mSelectListener.onItemLongClick();
                }

                // For a list with a single call, the long press alone already selects everything.
                if( mDeleteCallsList.size() == mRecentCallsList.size() )
                {
                    mAllSelected = true;
                    mSelectListener.onAllItemsSelected();
                }
                pIsLong = true;
            }
            // Returning true consumes the gesture, so no click follows the long press that entered
            // selection mode.
            return pIsLong;
        }
    }
}
