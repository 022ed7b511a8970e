/*
 * Shows a room-name field and a start-call button, and launches VideoCallActivity for the chosen
 * room. The field starts from the stored "claimed_room" preference, or else from the part of the
 * stored "user_email" before the "@". RoomFetchTask then asks ConnectApi for claimed rooms in the
 * background; when the first one differs from the stored value, it saves it, broadcasts
 * "claimed_url_updated" and shows it in the field. On click the flow is: network check, then
 * READ_PHONE_STATE on Android 12 and up, then checkPhoneCallIdle and initiateCall. When the
 * permission is still pending, onRequestPermissionsResult resumes the flow.
 */
package com.dalsanix.connect.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.PermissionHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.ui.activities.VideoCallActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class CallFragment extends Fragment {
    private DeviceUtils mCommonHelper;
    private static final String TAG = "CallFragment";
    private TextView mRoomNameTV;
    /**
     * Room shown in the field. It is set from preferences in onCreateView and overwritten by
     * RoomFetchTask once a claimed room arrives.
     */
    private String mRoomName = "";
    private SharedPreferences mSP;
    private ConnectApi mConnectApi;
    private PermissionHelper mPermissionHelper;
    /**
     * Request code that onRequestPermissionsResult matches to resume the call flow after the
     * permission dialog.
     */
    private final int REQUEST_READ_PHONE_STATE =1024;
    private Button mStartCallBtn;

    /**
     * Last gate before a call, reached from the button and from a granted permission result. It
     * starts the call only when DeviceUtils reports no ongoing phone call, and otherwise shows a
     * toast.
     */
    private void checkPhoneCallIdle(){
        if (mCommonHelper.isPhoneCallIdle(getActivity())){
            // Use the hint as room name when the user has not entered one
            String room = mRoomNameTV.getText().toString().trim().equalsIgnoreCase("") ? mRoomNameTV.getHint().toString().trim() : mRoomNameTV.getText().toString().trim();

            // For example, text "  " trims to empty, so the hint text becomes the room instead.
            initiateCall(room);
        } else {
            Toast.makeText(getActivity(), R.string.phone_call_active_errormsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void closeKeyBoard() {
        if (getActivity() != null) {
            // Check if no view has focus:
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Wraps the room in a Bundle under "call_data". REORDER_TO_FRONT brings an existing
     * VideoCallActivity task entry forward instead of stacking a new one.
     */
    public void initiateCall(String room){

        Bundle call = new Bundle();
        call.putString("room_name", room);
        Intent intent = new Intent(getActivity(), VideoCallActivity.class)
                .putExtra("call_data", call)
                .putExtra("join_or_return_to_call", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // The host activity closes after the call starts, so going back does not return to this
        // screen.
        getActivity().finish();
    }

    /**
     * Returns true only if the permission is already held. Otherwise it starts an asynchronous
     * request and returns false, so the caller must continue in onRequestPermissionsResult with
     * the same permissionCode.
     */
    public boolean isPermissionGranted(String permission,int permissionCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions(new String[]{permission}, permissionCode);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_call, container, false);

        mCommonHelper = new DeviceUtils();

        mRoomNameTV = rootview.findViewById(R.id.room_name_edt);
        mStartCallBtn = rootview.findViewById(R.id.start_call_btn);
        PreferenceStore preferenceStore = new PreferenceStore(getActivity());
        mPermissionHelper = new PermissionHelper(getActivity());
        mSP = preferenceStore.getSharedPreferences();
        mConnectApi = new ConnectApi(preferenceStore);
        mRoomName = mSP.getString("claimed_room", "");
        if (mRoomName.isEmpty()) {
            mRoomName = mSP.getString("user_email", "");
            if (!mRoomName.isEmpty()) {
                mRoomName = mRoomName.substring(0, mRoomName.indexOf("@"));
            }
        }
        // Runs on the thread pool, so this fetch does not wait behind other AsyncTasks on the
        // default serial executor.
        new RoomFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This is a provisional value that onPostExecute may replace when the fetch finishes.
        mRoomNameTV.setText(mRoomName);
        mStartCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCommonHelper.isNetworkAvailable(getActivity())){
                    // Initiate Call only if the device and app permissions are granted
                    // else request permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        /*
                        The READ_PHONE_STATE permission is only needed for SDK 31 and up.
                        It allows to check whether a phone call is currently ongoing.
                         */
                        if (isPermissionGranted(Manifest.permission.READ_PHONE_STATE, REQUEST_READ_PHONE_STATE)) {
                            checkPhoneCallIdle();
                        }
                    } else {
                        checkPhoneCallIdle();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootview;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults means the request was cancelled: neither branch below runs then.
        boolean permissionRequestGranted = grantResults.length > 0;

        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permissionRequestGranted = false;
                    }
                }
                if (permissionRequestGranted){
                    Log.d(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED");
                    checkPhoneCallIdle();
                }else if (grantResults.length > 0) {
                    Log.d(TAG, "onRequestPermissionsResult: PERMISSION_DENIED");
                    // Only one permission is requested with this code, so the first entry is the
                    // one that was denied.
                    mPermissionHelper.checkPermissionDenied(permissions[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Performs the network lookup off the UI thread. mClaimedRoom carries the result from
     * doInBackground to onPostExecute, which runs on the UI thread.
     */
    private class RoomFetchTask extends AsyncTask<Void, Void, Void> {

        String mClaimedRoom = "";
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ApiResponse apiResponse = mConnectApi.getClaimedRooms();
                // A non-200 response, an empty "room_names" array or a parsing exception leaves
                // mClaimedRoom empty, so the field keeps its current text.
                if (apiResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("room_names");
                    if (jsonArray.length() > 0) {
                        mClaimedRoom = jsonArray.getString(0);
                        // Broadcasts and writes only when the room changed, so repeated fetches of
                        // the same room cause no extra broadcasts. commit() writes synchronously,
                        // which this background thread allows.
                        if (!mClaimedRoom.equalsIgnoreCase(mSP.getString("claimed_room", ""))) {
                            LocalBroadcastManager.getInstance(getContext())
                                    .sendBroadcast(new Intent("claimed_url_updated").putExtra("claimed_url", mClaimedRoom));
                            mSP.edit().putString("claimed_room", mClaimedRoom).commit();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The UI field is touched only here, on the main thread, never from doInBackground.
            if (!mClaimedRoom.isEmpty()) {
                mRoomName = mClaimedRoom;
                mRoomNameTV.setText(mRoomName);
            }
        }
    }
}
