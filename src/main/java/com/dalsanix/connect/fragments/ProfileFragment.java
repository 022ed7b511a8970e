/*
 * Shows the signed-in user's profile, taken from shared preferences, and also refreshes it from
 * the server. `onCreateView` wires the views, the preference handles and `mConnectApi`, then
 * starts `FetchProfileTask`. That task copies the server's fields into preferences and re-renders
 * from them, so every screen update reads preferences and never the raw response. Taps on the
 * profile rows are routed through one `onClick` to other screens, a share chooser, a toast or the
 * logout dialog. Logout clears the stored login, signs out of Google, then reopens the landing
 * screen. A local broadcast receiver updates the claimed link text while the fragment is
 * registered.
 */
package com.dalsanix.connect.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.glide.GlideHelper;
import com.dalsanix.connect.helper.DeviceUtils;
import com.dalsanix.connect.helper.DialogHelper;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.http.ApiResponse;
import com.dalsanix.connect.http.HttpConnection;
import com.dalsanix.connect.util.ApiConfig;
import com.dalsanix.connect.util.AppLogger;
import com.dalsanix.connect.mvp.edit_profile.EditProfileActivity;
import com.dalsanix.connect.mvp.feedback.FeedbackActivity;
import com.dalsanix.connect.mvp.update_password.UpdatePasswordActivity;
import com.dalsanix.connect.ui.activities.LandingPageActivity;
import com.dalsanix.connect.ui.activities.WebViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Used for the network checks before logout, feedback and terms, and to format the two savings
     * figures as short strings.
     */
    private DeviceUtils mCommonHelper = new DeviceUtils();
    private DialogHelper mViewHelper;
    SharedPreferences.Editor mSPEditor;
    private final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Assigned in `onCreateView`, so rendering, the share link and the dialog handlers must only
     * run after the view has been created.
     */
    SharedPreferences mSP;
    TextView mUserAwURL, mUserName, mCarbonFootprintMiles, mCarbonFootprintCo2;
    ImageView mProfileIV;
    PreferenceStore mPreferenceHelper;
    private ConnectApi mConnectApi;
    /**
     * Becomes true in `onActivityCreated`; `onResume` re-renders only once it is set, after the
     * views and `mSP` have been assigned.
     */
    private boolean mActivityAttached = false;
    /**
     * Registered in `onCreateView` and unregistered in `onDestroy`. On a "claimed_url_updated"
     * action it shows the "claimed_url" extra in the link view and makes that view visible.
     */
    BroadcastReceiver mCustomBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("claimed_url_updated")) {
                mUserAwURL.setText(intent.getStringExtra("claimed_url"));
                mUserAwURL.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Builds a Google sign-in client with the default sign-in options plus email, then signs it
     * out. The completion listener runs on the `AsyncTask` thread pool, not the main thread. It
     * runs whether or not sign-out succeeded. It opens the landing screen and calls
     * `finishAffinity`, which closes this task's activities so Back cannot return to the profile.
     */
    private void googleSignOut() {
        Activity activity = getActivity();
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
        googleSignInClient.signOut()
                .addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        AppLogger.info("Google Login", "Completed");
                        // The activity is kept from before the call, since the fragment may be
                        // detached by the time sign-out completes.
                        activity.startActivity(new Intent(activity, LandingPageActivity.class));
                        activity.finishAffinity();
                    }
                });
    }

    /**
     * Asks for confirmation before logging out. The dialog cannot be dismissed by Back or an
     * outside touch, so one of its two buttons must be used.
     */
    private void promptAndLogout() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage("Are you sure you want to Logout");
        dialogBuilder.setPositiveButton("Logout", (dialog, which) -> {
            // Logout goes ahead only with a network connection. Otherwise a toast is shown and the
            // stored login is left in place.
            if (mCommonHelper.isNetworkAvailable(getActivity())) {
                dialog.dismiss();
                PreferenceStore preferenceStore = new PreferenceStore(getActivity());
                // Stored login data is removed before Google sign-out starts. The landing screen
                // is only opened when sign-out completes.
                preferenceStore.removedLoggedInPreferences();
                googleSignOut();
            } else {
                Toast.makeText(getActivity(), "No Internet available please try again", Toast.LENGTH_SHORT).show();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
            Map<String, String> hashMap = new HashMap<>();
            String accessToken = mSP.getString("user_full_auth_access_token", "");
            hashMap.put(HttpConnection.AUTHORIZATION, "BEARER " + accessToken);
            dialog.dismiss();
        });
        dialogBuilder.setCancelable(false);
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Fills the header from preferences, where a missing key reads as "" or "0". For example,
     * empty first and last names render as a single space. An empty claimed room hides the link
     * view with INVISIBLE, so the layout keeps its space.
     */
    private void updateUserDataFromPreference() {
        String firstName = mSP.getString("user_first_name", "");
        String lastName = mSP.getString("user_last_name", "");
        String claimedRoom = mSP.getString("claimed_room", "");
        String imgUrl = mSP.getString("user_img_url", "");
        if(!claimedRoom.equals("")){
            mUserAwURL.setText("meetlink.example/" + claimedRoom);
            mUserAwURL.setVisibility(View.VISIBLE);
        }else{
            mUserAwURL.setVisibility(View.INVISIBLE);
        }
        // The round placeholder drawable is shown while the image loads. The loaded image is
        // cropped to a circle.
        GlideHelper.with(getActivity()).load(imgUrl)
                .placeholder(R.drawable.placeholder_round_layer)
                .circleCrop().into(mProfileIV);
        mUserName.setText(firstName + " " + lastName);
        mUserAwURL.setText(claimedRoom);
        // The savings are stored as strings and parsed here. A missing key gives "0", which
        // becomes 0.0. A stored value that is not a decimal number makes `Double.valueOf` throw
        // `NumberFormatException`.
        Double carbonFootPrintCo2 = Double.valueOf(mSP.getString("user_carbon_emission_saved", "0"));
        Double carbonFootPrintMiles = Double.valueOf(mSP.getString("user_distance_saved", "0"));
        mCarbonFootprintCo2.setText(mCommonHelper.convertToShortValue(carbonFootPrintCo2));
        mCarbonFootprintMiles.setText(mCommonHelper.convertToShortValue(carbonFootPrintMiles));
    }

    /**
     * First render, from whatever preferences already hold. It runs before the server refresh in
     * `FetchProfileTask` has finished.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityAttached = true;
        updateUserDataFromPreference();
    }

    /**
     * One listener serves every row. Cases that build an intent break out to the shared
     * `startActivity` call. Cases that handle the tap themselves (toast, dialog, no network,
     * unknown id) return early, so `startActivity` is never reached with an unset intent.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.edt_profile_container:
                intent = new Intent(getActivity(), EditProfileActivity.class);
                break;
            case R.id.change_pwd_container:
                intent = new Intent(getActivity(), UpdatePasswordActivity.class);
                break;
            case R.id.teams_container:
            case R.id.billing_container:
                mViewHelper.displayToast("Coming Soon");
                return;
            case R.id.logout_container:
                promptAndLogout();
                return;
            case R.id.feedback_container:
                if (mCommonHelper.isNetworkAvailable(getActivity())) {
                    intent = new Intent(getActivity(), FeedbackActivity.class);
                    break;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            // The terms page URL comes from a string resource and is passed to the web view screen
            // as the "web_view_url" extra.
            case R.id.terms_container:
                if (mCommonHelper.isNetworkAvailable(getActivity())) {
                    intent = new Intent(getActivity(), WebViewActivity.class)
                            .putExtra("web_view_url", getString(R.string.terms_webpage));
                    break;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            // Shares the room link as plain text through a chooser. With no claimed room stored,
            // the shared text is just `ApiConfig.CONNECT_BASE_URL`.
            case R.id.awlink_url:
                    String roomLink = ApiConfig.CONNECT_BASE_URL + mSP.getString("claimed_room", "");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, roomLink);
                    intent = Intent.createChooser(shareIntent, "Invite Friends");
                    break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        mSP = new PreferenceStore(getActivity()).getSharedPreferences();
        mSPEditor = mSP.edit();
        mPreferenceHelper = new PreferenceStore(getActivity());
        mProfileIV = rootView.findViewById(R.id.profile_image);
        mUserName = rootView.findViewById(R.id.user_name);
        mUserAwURL = rootView.findViewById(R.id.awlink_url);
        mCarbonFootprintMiles = rootView.findViewById(R.id.cf_miles_count_tv);
        mCarbonFootprintCo2 = rootView.findViewById(R.id.cf_co2_count_tv);
        mConnectApi = new ConnectApi(new PreferenceStore(getActivity()));
        mViewHelper = new DialogHelper(getActivity());
        TextView version = rootView.findViewById(R.id.version_code);
        version.setText("1.0.20221202");
        rootView.findViewById(R.id.edt_profile_container).setOnClickListener(this);
        rootView.findViewById(R.id.change_pwd_container).setOnClickListener(this);
        rootView.findViewById(R.id.teams_container).setOnClickListener(this);
        rootView.findViewById(R.id.billing_container).setOnClickListener(this);
        rootView.findViewById(R.id.logout_container).setOnClickListener(this);
        rootView.findViewById(R.id.terms_container).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_container).setOnClickListener(this);
        rootView.findViewById(R.id.awlink_url).setOnClickListener(this);
        // Runs on the thread pool rather than `AsyncTask`'s default serial executor, so it does
        // not wait behind other serial tasks. A new fetch starts each time the view is created.
        new FetchProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCustomBroadCastReceiver, new IntentFilter("claimed_url_updated"));
        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCustomBroadCastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mActivityAttached){
            updateUserDataFromPreference();
        }

    }

    /**
     * Calls `meApi` off the main thread. On HTTP 200 it reads the "data" object and saves eight
     * fields to preferences in one call. `getString` throws on a missing key, and that throw lands
     * in the `JSONException` catch before `saveMultiplePreferences` runs. So either all eight
     * fields are saved or none are. A non-200 response, an I/O failure or a JSON error all yield
     * false.
     */
    private class FetchProfileTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ApiResponse response = mConnectApi.meApi();
                if(response.getResponseCode()==HttpURLConnection.HTTP_OK){
                    JSONObject jsonObject = new JSONObject(response.getResponse()).getJSONObject("data");
                    Map<String, Object> prefValues = new HashMap<>();
                    prefValues.put("user_first_name",jsonObject.getString("firstName"));
                    prefValues.put("user_last_name",jsonObject.getString("lastName"));
                    prefValues.put("user_img_url",jsonObject.getString("imageUrl"));
                    prefValues.put("user_id",jsonObject.getString("id"));
                    prefValues.put("user_phone_number",jsonObject.getString("phoneNumber"));
                    prefValues.put("user_email",jsonObject.getString("email"));
                    prefValues.put("direct_link",jsonObject.getString("directLink"));
                    prefValues.put("user_account_id",jsonObject.getString("accountId"));
                    mPreferenceHelper.saveMultiplePreferences(prefValues);
                    return true;
                }else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean profileSaved) {
            // Skipped when the fragment was detached before this runs, as getActivity() is then null.
            if(profileSaved && getActivity() != null){
                updateUserDataFromPreference();
            }
        }
    }
}
