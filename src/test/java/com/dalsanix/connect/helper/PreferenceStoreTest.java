/*
 * Checks three things about PreferenceStore. It writes into the shared preferences file named
 * connect under the keys other code reads. Single values keep their Java type. Removing the
 * logged-in preferences clears login state but keeps first-launch state.
 */
package com.dalsanix.connect.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void meDetailsLandUnderTheKeysTheScreensRead() throws Exception {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // imageUrl is JSON null and directLink is absent, yet both are expected back as empty
        // strings rather than missing keys.
        store.saveMeUserDetails(new JSONObject("{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"imageUrl\":null,"
                + "\"id\":\"u1\",\"phoneNumber\":\"555\",\"email\":\"ann@example.com\",\"accountId\":\"a1\"}"));

        // the same file the services and the socket client open by name
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("connect", 0);
        assertEquals("Ann", sp.getString("user_first_name", null));
        assertEquals("Lee", sp.getString("user_last_name", null));
        assertEquals("", sp.getString("user_img_url", null));
        assertEquals("u1", sp.getString("user_id", null));
        assertEquals("555", sp.getString("user_phone_number", null));
        assertEquals("ann@example.com", sp.getString("user_email", null));
        assertEquals("a1", sp.getString("user_account_id", null));
        // no directLink yet: the loading screen then calls the login API
        assertEquals("", sp.getString("direct_link", null));
    }

    @Test
    public void valuesKeepTheirTypeAndLogoutDropsOnlyTheLogin() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // A long, a boolean and strings go through the same method and read back with their own
        // typed getters, so each value is put by its type.
        store.saveSinglePreference("token_expiry_time", 1234L);
        store.saveSinglePreference("is_logged_in", true);
        store.saveSinglePreference("user_full_auth_access_token", "tok");
        store.saveSinglePreference("claimed_room", "ann");
        store.saveSinglePreference("is_first_launch", false);
        SharedPreferences sp = store.getSharedPreferences();
        assertEquals(1234L, sp.getLong("token_expiry_time", 0));
        assertTrue(sp.getBoolean("is_logged_in", false));

        // Token, expiry, login flag and claimed room must be gone afterwards, while
        // is_first_launch stays.
        store.removedLoggedInPreferences();
        assertFalse(sp.contains("is_logged_in"));
        assertFalse(sp.contains("token_expiry_time"));
        assertFalse(sp.contains("user_full_auth_access_token"));
        assertFalse(sp.contains("claimed_room"));
        assertTrue(sp.contains("is_first_launch"));
    }
}
