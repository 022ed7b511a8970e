/*
 * Shows a list of contacts in a RecyclerView, one invite_contact_row per ContactJDO. Each row is
 * inflated once by onCreateViewHolder, and on each bind the holder is refilled from the entry at
 * that position. The adapter keeps the list reference it is given. updateContacts swaps that
 * reference for a new list and redraws every row.
 */
package com.dalsanix.connect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;
import com.dalsanix.connect.jdo.ContactJDO;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder >
{
    List<ContactJDO> mContactsList;
    Context mContext;
    LayoutInflater mLayoutInflater;

    public ContactAdapter( Context context, List<ContactJDO> list )
    {
        mContactsList = list;
        mContext = context;
        // The inflater is built once from the context, so each onCreateViewHolder reuses it
        // instead of looking it up again.
        mLayoutInflater = LayoutInflater.from( mContext );
    }

    @Override
    public int getItemCount()
    {
        return mContactsList.size();
    }

    @Override
    public void onBindViewHolder (ContactViewHolder contactViewHolder, int position)
    {
        ContactJDO pJdo = mContactsList.get( position );
        contactViewHolder.bind( pJdo );
    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        // With attachToRoot false, the RecyclerView attaches the row itself, while parent is still
        // used to resolve the row root's layout params.
        View view = mLayoutInflater.inflate( R.layout.invite_contact_row, parent, false );
        return new ContactViewHolder( view );
    }

    public void updateContacts( List<ContactJDO> pList )
    {
        // The list is replaced by reference, not copied, so later edits the caller makes to pList
        // show up on the next bind. notifyDataSetChanged rebinds every visible row because no
        // per-item change is computed.
        mContactsList = pList;
        notifyDataSetChanged();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder
    {
        TextView ContactName;
        TextView ContactNumber;
        ImageView ContactImage;
        Button InviteBTN;
        View Divider;

        public ContactViewHolder (View itemView)
        {
            super( itemView );

            ContactName = itemView.findViewById( R.id.contact_name );
            ContactNumber = itemView.findViewById( R.id.contact_number );
            ContactImage = itemView.findViewById( R.id.contact_image );
            InviteBTN = itemView.findViewById( R.id.invite_btn );
            Divider = itemView.findViewById( R.id.divider );
        }
        public void bind( ContactJDO pJdo )
        {
            ContactName.setText( pJdo.getName() );
            // Email takes priority over the number. A contact with both shows its email, and the
            // number appears only when getEmail() returns null, so even an empty-string email
            // still replaces the number.
            if( pJdo.getEmail() == null )
            {
                ContactNumber.setText( pJdo.getNumber() );
            }
            else
            {
                ContactNumber.setText( pJdo.getEmail() );
            }
        }
    }
}
