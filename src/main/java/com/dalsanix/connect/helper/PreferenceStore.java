package com.dalsanix.connect.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's preferences, all kept in the one file "connect" that the services and the socket
 * client also open by name.
 */
public class PreferenceStore {

    private final SharedPreferences mSharedPreferences;

    public PreferenceStore(Context context) {
        // Android returns one instance per file name in a process, so every opener of "connect"
        // shares the same values.
        mSharedPreferences = context.getSharedPreferences("connect", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Goes through the same type dispatch and single commit as a batch.
     */
    public void saveSinglePreference(String key, Object value) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, value);
        saveMultiplePreferences(values);
    }

    /**
     * Each value is stored by its runtime type (String, Boolean, Integer, Long or Float) and all
     * of them in one commit.
     */
    public void saveMultiplePreferences(Map<String, Object> values) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            } else {
                // Null is passed to putString, which removes the key. A value of any other type
                // throws ClassCastException here.
                editor.putString(entry.getKey(), (String) value);
            }
        }
        // commit writes to disk before returning, so it blocks the caller. The sign-up task calls
        // it off the main thread.
        editor.commit();
    }

    /**
     * Stores the "data" object of the me and sign-up responses under the keys the screens read.
     * A missing or null field is stored as "", so a user without a direct link still gets the
     * rest of the profile saved.
     */
    public void saveMeUserDetails(JSONObject data) {
        Map<String, Object> values = new HashMap<>();
        values.put("user_first_name", optString(data, "firstName"));
        values.put("user_last_name", optString(data, "lastName"));
        values.put("user_img_url", optString(data, "imageUrl"));
        values.put("user_id", optString(data, "id"));
        values.put("user_phone_number", optString(data, "phoneNumber"));
        values.put("user_email", optString(data, "email"));
        values.put("direct_link", optString(data, "directLink"));
        values.put("user_account_id", optString(data, "accountId"));
        saveMultiplePreferences(values);
    }

    private static String optString(JSONObject data, String name) {
        // isNull covers a missing field and a JSON null; optString alone would store the text
        // "null" for the latter. Numbers are kept as text, e.g. an id of 42 is stored as "42".
        return data.isNull(name) ? "" : data.optString(name);
    }

    /**
     * Logout: drops the login flag, the tokens and their expiry, and the stored user details and
     * room; app-wide values such as the first-launch flag stay.
     */
    public void removedLoggedInPreferences() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Removals are only staged in the editor until commit, so the loop doesn't change the keys
        // it walks.
        for (String key : mSharedPreferences.getAll().keySet()) {
            // The prefix takes the saved profile and token keys such as
            // user_full_auth_access_token. direct_link has no prefix, so it is removed by name
            // below.
            if (key.startsWith("user_")) {
                editor.remove(key);
            }
        }
        editor.remove("is_logged_in")
                .remove("token_expiry_time")
                .remove("direct_link")
                .remove("claimed_room")
                .commit();
    }
}
