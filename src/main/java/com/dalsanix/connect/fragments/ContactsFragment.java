/*
 * Lists the device's contacts that have a phone number and lets the user invite one by SMS or
 * email, with the invite link from preferences. checkPermission runs when the view is created and
 * either starts ContactLoadTask or shows the permission prompt. The allow button and
 * onRequestPermissionsResult also lead back into ContactLoadTask. Loaded contacts fill both
 * mAllContactsList and mContactsSearchList. The search watcher narrows mContactsSearchList and
 * hands it to the adapter, and onInviteContactClicked looks up clicked rows by position in that
 * same list. A refused permission is remembered in the "contacts_permission_denied" preference,
 * which later sends the allow button to the app settings screen.
 */
package com.dalsanix.connect.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;
import com.dalsanix.connect.adapter.ContactAdapter;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.DialogHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.jdo.ContactJDO;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {
    private ContactAdapter mAdapter;
    /**
     * The complete loaded list that every search filters from. The adapter is built on it.
     */
    private List<ContactJDO> mAllContactsList = new ArrayList<>();
    /**
     * The list currently shown after filtering. Row positions from clicks index into it, so it
     * must match the adapter's order.
     */
    private List<ContactJDO> mContactsSearchList = new ArrayList<>();
    private RecyclerView mInviteContactsRV;
    private TextView mInviteContactTV;
    private EditText mSearchEDT;
    private SharedPreferences mSP;
    private LinearLayout mLoadingLayout;
    private LinearLayout mContactPermissionLayout;
    private Button mAllowAccessButton;
    /**
     * Request code that onRequestPermissionsResult matches for the contacts permission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1050;
    private RecyclerView mExistingContactsRV;
    private TextView mContactsOnAWTV;
    private TextView mCancelTV;

    public ContactsFragment() {

    }

    /**
     * Chooses between the loading view and the permission prompt. Exactly one of the two is
     * visible afterwards.
     */
    private void checkPermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED){
            mLoadingLayout.setVisibility(View.VISIBLE);
            mContactPermissionLayout.setVisibility(View.INVISIBLE);
            new ContactLoadTask(getActivity()).execute();
        } else {
            mLoadingLayout.setVisibility(View.INVISIBLE);
            mContactPermissionLayout.setVisibility(View.VISIBLE);
        }
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before contacts have loaded does nothing, so the adapter keeps its
                // initial list.
                if (mAdapter != null && mAllContactsList.size() > 0) {
                    List<ContactJDO> filteredList = new ArrayList<>();
                    // An empty field restores the full list instead of filtering.
                    if (!"".equalsIgnoreCase(mSearchEDT.getText().toString().toLowerCase())) {
                        for (ContactJDO contact : mAllContactsList) {
                            // The name matches case-insensitively. The number and email are
                            // compared as stored against the lowercased query. For example, "Ann"
                            // becomes "ann" and matches the name "Joanne".
                            if (contact.getName().toLowerCase().contains(s.toString().toLowerCase()) ||
                                    (contact.getNumber() != null && contact.getNumber().contains(s.toString().toLowerCase())) ||
                                    (contact.getEmail() != null && contact.getEmail().contains(s.toString().toLowerCase()))) {
                                filteredList.add(contact);
                            }
                        }
                        // The filtered result is collected first, so mContactsSearchList changes
                        // only after the scan completes.
                        mContactsSearchList.clear();
                        mContactsSearchList.addAll(filteredList);
                    } else {
                        mContactsSearchList.clear();
                        mContactsSearchList.addAll(mAllContactsList);
                    }
                    mAdapter.updateContacts(mContactsSearchList);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        mInviteContactsRV = rootView.findViewById(R.id.invite_rv);
        mInviteContactTV = rootView.findViewById(R.id.invite_tv);
        mCancelTV = rootView.findViewById(R.id.cancel_tv);
        mSearchEDT = rootView.findViewById(R.id.search_edt);
        mExistingContactsRV = rootView.findViewById(R.id.awlink_contacts_rv);
        mContactsOnAWTV = rootView.findViewById(R.id.awlink_contacts_tv);
        mContactPermissionLayout = rootView.findViewById(R.id.no_permission_container);
        mLoadingLayout = rootView.findViewById(R.id.loading_container);
        mAllowAccessButton = rootView.findViewById(R.id.allow_access_btn);
        mInviteContactsRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter starts on mAllContactsList, which is still empty until ContactLoadTask
        // finishes.
        mAdapter = new ContactAdapter(getActivity(), mAllContactsList);
        mInviteContactsRV.setAdapter(mAdapter);
        mSP = new PreferenceStore(getActivity()).getSharedPreferences();
        mSearchEDT.addTextChangedListener(getTextWatcher());
        // Runs on every view creation, so returning to this screen after granting access in
        // settings starts a load.
        checkPermission();

        // After an earlier denial (with rationale, or for good, when Android no longer asks) the
        // button goes to the app settings screen; otherwise the permission is requested.
        mAllowAccessButton.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                mLoadingLayout.setVisibility(View.VISIBLE);
                mContactPermissionLayout.setVisibility(View.INVISIBLE);
                new ContactLoadTask(getActivity()).execute();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)
                    || mSP.getBoolean("contacts_permission_denied", false)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package",
                        getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
            }
        });
        return rootView;
    }

    /**
     * Expects a view placed directly inside a row of the invite list. The view's parent is the
     * row, whose layout position selects the contact in mContactsSearchList.
     */
    public void onInviteContactClicked(View view) {
        DeviceUtils deviceUtils = new DeviceUtils();
        if(deviceUtils.isNetworkAvailable(getActivity())){
            if (view.getParent() != null) {
                int childPos = mInviteContactsRV.getChildLayoutPosition((View) view.getParent());
                // A negative position means the parent is not a laid-out row, and then nothing is
                // sent.
                if (childPos >= 0) {
                    ContactJDO contact = mContactsSearchList.get(childPos);
                    String number = contact.getNumber();
                    String email = contact.getEmail();
                    // Prefers "invite_url_after_login", then falls back to "invite_url", then to
                    // an empty link.
                    String inviteLink = mSP.getString("invite_url_after_login", mSP.getString("invite_url", ""));
                    // Email takes precedence. Contacts from ContactLoadTask are built with a null
                    // email, so they go to the SMS branch.
                    if (email != null) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Inviting for using Meetspace.example");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_content) + " " + inviteLink);
                        // If no app can handle the intent, the tap does nothing and shows no
                        // message.
                        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(emailIntent);
                        }
                    } else {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + number));  // This ensures only SMS apps respond
                        sendIntent.putExtra("sms_body", getString(R.string.invite_content) + " " + inviteLink);
                        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
            }
        } else {
            new DialogHelper(getActivity()).displayToast(getString(R.string.no_internet));
        }
    }

    /**
     * Reads contacts with the context captured at creation. Sorting by display name in the query
     * sets the list order that the adapter and click positions rely on.
     */
    private class ContactLoadTask extends AsyncTask<Void, Void, List<ContactJDO>> {
        Context mContext;

        public ContactLoadTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected List<ContactJDO> doInBackground(Void... params) {
            List<ContactJDO> contactList = new ArrayList<>();
            ContentResolver cr = mContext.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0", null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            // Each contact row triggers a second query on the phone data for that contact id, so
            // the cost grows with the number of contacts.
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Cursor pCur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Contacts with an empty name, or with no non-empty number, are left out.
                        if (name != null && !name.equalsIgnoreCase("") && phoneNo != null && !phoneNo.equalsIgnoreCase("")) {
                            ContactJDO contact = new ContactJDO(name, phoneNo, null, false);
                            contactList.add(contact);
                            // Only the first usable number is kept, giving one entry per contact.
                            break;
                        }
                    }
                    // The per-contact cursor is closed inside the loop, so only one phone cursor
                    // is open at a time.
                    pCur.close();
                }
            }
            cur.close();
            return contactList;
        }

        @Override
        protected void onPostExecute(List<ContactJDO> contactResponse) {
            super.onPostExecute(contactResponse);
            // The loading view hides in every case, even when no contacts were found.
            mLoadingLayout.setVisibility(View.INVISIBLE);
            // With no contacts, the list remains hidden and search stays off.
            if (contactResponse.size() > 0) {
                mContactPermissionLayout.setVisibility(View.INVISIBLE);
                mSearchEDT.setEnabled(true);
                mInviteContactsRV.setVisibility(View.VISIBLE);
                mInviteContactTV.setVisibility(View.VISIBLE);
                // Rows replace the old ones, so running the load a second time lists each
                // contact once.
                mAllContactsList.clear();
                mContactsSearchList.clear();
                mAllContactsList.addAll(contactResponse);
                mContactsSearchList.addAll(contactResponse);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults means the request was cancelled, and the prompt stays.
                boolean isGranted = grantResults.length > 0;
                // Any non-granted entry marks the request as refused.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        // The persisted flag makes later taps on the allow button open the app
                        // settings screen instead of requesting again.
                        mSP.edit().putBoolean("contacts_permission_denied", true).apply();
                    }
                }
                if (isGranted) {
                    // The load starts before the views switch, but its results reach the UI only
                    // in onPostExecute, after these visibility changes.
                    new ContactLoadTask(getActivity()).execute();
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mContactPermissionLayout.setVisibility(View.INVISIBLE);
                } else {
                    mLoadingLayout.setVisibility(View.INVISIBLE);
                    mContactPermissionLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
