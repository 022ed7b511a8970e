/*
 * Robolectric tests that drive the four tabs of NavigationActivity through its bottom navigation
 * bar, plus one CustomSwipeLayout touch case. They rely on the AppTest base for app, store, logIn,
 * waitUntil and nextActivity, and they install fake contacts providers under the contacts
 * authority. Each test builds a fresh activity with tab, reads views with text and row, and
 * answers permission requests by hand. After every test the shared Room database is emptied on a
 * worker thread, so recent calls do not carry over between tests.
 */
package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;
import com.dalsanix.connect.api.ConnectApi;
import com.dalsanix.connect.arch_comp.ConnectDB;
import com.dalsanix.connect.arch_comp.entity.RecentCall;
import com.dalsanix.connect.ui.activities.LandingPageActivity;
import com.dalsanix.connect.ui.activities.NavigationActivity;
import com.dalsanix.connect.ui.activities.VideoCallActivity;
import com.dalsanix.connect.util.ApiConfig;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The four tabs of the main screen (J10 call, J11 recents, J12 contacts, J13 profile). */
public class TabJobsTest extends AppTest {

    /** A contacts provider with two contacts that have numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so Robolectric can serve queries from it.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Contact queries get two rows of id, display name and has-number flag in the caller's
         * projection order, so the projection must have exactly three columns. Every other URI is
         * treated as the phone lookup for the contact id in args[0].
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[]{1, "Bob Stone", 1});
                c.addRow(new Object[]{2, "Cara Diaz", 1});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The number is built from the contact id, so contact 2 gives "+15550002", the number
            // the SMS invite test searches for and expects.
            c.addRow(new Object[]{"+1555000" + args[0]});
            return c;
        }
        /**
         * The provider is read-only, so these write methods change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A contacts provider with no contacts. */
    public static class NoContacts extends Contacts {
        /**
         * Every URI, contacts or phones, returns an empty cursor with the requested columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection);
        }
    }

    /** The database outlives the test (Room keeps one instance per process): leave it empty. */
    @After
    public void clearRecentCalls() throws InterruptedException {
        // clearAllTables is run on a separate thread and joined, because Room refuses database
        // work on the main thread and the next test must start with empty tables.
        Thread clear = new Thread(ConnectDB.getDatabase(app)::clearAllTables);
        clear.start();
        clear.join();
    }

    /**
     * Each call builds and fully sets up a new activity, then switches the bottom bar to the given
     * menu item, so tests never share a screen.
     */
    private NavigationActivity tab(int menuId) {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ((BottomNavigationView) nav.findViewById(R.id.nav_bar)).setSelectedItemId(menuId);
        return nav;
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    private static View row(NavigationActivity nav, int listId, int index) {
        RecyclerView list = nav.findViewById(listId);
        // RecyclerView creates rows only after measure and layout, which Robolectric does not run
        // by itself. getChildAt then returns the laid-out row at that position, or null if the
        // list is shorter.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(index);
    }

    /** Dismisses Android's permission dialog, which answers with empty arrays. */
    private static void cancelPermissionRequest(NavigationActivity nav) {
        // The permission request appears as an activity started for result. Clearing the app's
        // queue keeps it out of later getNextStartedActivity checks, and a cancelled result is
        // then delivered to the activity.
        Intent ask = shadowOf(nav).getNextStartedActivityForResult().intent;
        shadowOf(nav.getApplication()).clearNextStartedActivities();
        shadowOf(nav).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
    }

    @Test
    public void startCallUsesClaimedRoomFromServer() throws Exception {
        logIn("Ann");
        // The expected room is the direct_link that the server's login response reports for this
        // account.
        String room = new JSONObject(new ConnectApi(store).loginApi().getResponse()).getString("direct_link");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A one-element array lets the anonymous receiver record the broadcast's extra from inside
        // its callback.
        String[] updated = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                updated[0] = intent.getStringExtra("claimed_url");
            }
        }, new IntentFilter("claimed_url_updated"));
        NavigationActivity nav = tab(R.id.calls_menu);

        // The room field is filled in only after the server answers, so the test waits for it
        // instead of reading it at once.
        waitUntil(() -> text(nav, R.id.room_name_edt).equals(room));
        assertEquals(room, store.getSharedPreferences().getString("claimed_room", ""));
        assertEquals(room, updated[0]);

        nav.findViewById(R.id.start_call_btn).performClick();
        Intent call = nextActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(room, call.getBundleExtra("call_data").getString("room_name"));
        // Starting the call also finishes the navigation screen.
        assertTrue(nav.isFinishing());
    }

    @Test
    public void startCallRefusedWithoutNetworkPermissionOrDuringPhoneCall() throws Exception {
        String email = logIn("Ann");
        NavigationActivity nav = tab(R.id.calls_menu);
        // no claimed room: the e-mail's local part
        assertEquals(email.substring(0, email.indexOf('@')), text(nav, R.id.room_name_edt));
        View start = nav.findViewById(R.id.start_call_btn);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored once the no-network case has been
        // checked.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start.performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        // READ_PHONE_STATE is asked for; "don't ask again" leads to the settings dialog
        start.performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(nav).getLastRequestedPermission().requestedPermissions[0]);
        // a cancelled request starts no call
        cancelPermissionRequest(nav);
        // cancelPermissionRequest cleared the queue, so null here means the cancelled request
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        start.performClick();
        // The permission is denied at the app level before the result is delivered, so any later
        // permission check also sees it denied.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        nav.onRequestPermissionsResult(shadowOf(nav).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so that work posted by the dialog button runs before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The queue is cleared so the null check at the end sees only what the phone-call case
        // starts.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted and the phone off the hook, the only expected refusal is the
        // active-call toast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        start.performClick();
        assertEquals(app.getString(R.string.phone_call_active_errormsg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recentsListSelectDeleteAndRejoin() throws Exception {
        logIn("Ann");
        // The rows are inserted on a worker thread, since Room rejects main-thread writes. Their
        // second values, 1000, 2000 and 3000, set the order, so "newest" is expected in the first
        // row.
        Thread insert = new Thread(() -> ConnectDB.getDatabase(app).recentCallsDao().insertAll(Arrays.asList(
                new RecentCall("older", 1000, 70), new RecentCall("newer", 2000, 80), new RecentCall("newest", 3000, 90))));
        insert.start();
        insert.join();
        NavigationActivity nav = tab(R.id.recents_menu);
        RecyclerView list = nav.findViewById(R.id.recent_calls_rv);
        // The list fills asynchronously from the database, so the test waits for all three rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("newest", ((TextView) row(nav, R.id.recent_calls_rv, 0).findViewById(R.id.room_name_tv)).getText());

        // long press enters select mode, Back leaves it and stays on the screen
        assertTrue(row(nav, R.id.recent_calls_rv, 1).performLongClick());
        assertEquals("Delete Recents", text(nav, R.id.toolbar_title));
        nav.onBackPressed();
        assertEquals("Recents", text(nav, R.id.toolbar_title));
        assertFalse(nav.isFinishing());

        // select one, then all but the newest, delete: only "newest" is left
        row(nav, R.id.recent_calls_rv, 1).performLongClick();
        nav.findViewById(R.id.all_container).performClick();
        row(nav, R.id.recent_calls_rv, 0).performClick();
        nav.findViewById(R.id.delete_tv).performClick();
        // The deletion reaches the list through the database, so the test waits for the count to
        // drop.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Recents", text(nav, R.id.toolbar_title));

        // the row's call button rejoins that room
        row(nav, R.id.recent_calls_rv, 0).findViewById(R.id.status_iv).performClick();
        Intent call = nextActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("newest", call.getBundleExtra("call_data").getString("room_name"));
    }

    @Test
    public void contactsSearchAndInviteBySms() throws Exception {
        logIn("Ann");
        // The fake provider is registered under the real contacts authority, so the tab's
        // ContactsContract queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550002"));
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "sms.app.Compose";
        // An SMS app is registered for this exact smsto intent, so the invite has an activity to
        // resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(sms, smsApp);

        NavigationActivity nav = tab(R.id.contacts_menu);
        RecyclerView list = nav.findViewById(R.id.invite_rv);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // loading again (allow access while granted) lists each contact once
        nav.findViewById(R.id.allow_access_btn).performClick();
        waitUntil(() -> nav.findViewById(R.id.loading_container).getVisibility() == View.INVISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());
        EditText search = nav.findViewById(R.id.search_edt);
        // The filter runs as the text changes, so the count is checked without waiting. "cara"
        // matches one contact regardless of case.
        search.setText("cara");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getItemCount());
        // "0002" matches only the number built for contact 2, and that row becomes row 0 of the
        // filtered list.
        search.setText("0002");
        View invite = row(nav, R.id.invite_rv, 0).findViewById(R.id.invite_btn);
        assertEquals("+15550002", ((TextView) row(nav, R.id.invite_rv, 0).findViewById(R.id.contact_number)).getText());

        invite.performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:+15550002", sent.getDataString());
        String link = store.getSharedPreferences().getString("invite_url", "");
        assertTrue(link.startsWith("https://"));
        // The SMS body is the invite text, one space, then the invite link that was saved in
        // preferences.
        assertEquals(app.getString(R.string.invite_content) + " " + link, sent.getStringExtra("sms_body"));
    }

    @Test
    public void contactsDeniedAsksThenOpensSettings() throws Exception {
        logIn("Ann");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        NavigationActivity nav = tab(R.id.contacts_menu);
        // With the permission denied, the no-permission prompt is shown instead of the list.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_permission_container).getVisibility());
        nav.findViewById(R.id.allow_access_btn).performClick();
        // a cancelled request keeps the prompt
        cancelPermissionRequest(nav);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_permission_container).getVisibility());
        nav.findViewById(R.id.allow_access_btn).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(nav).getLastRequestedPermission().requestedPermissions[0]);
        nav.onRequestPermissionsResult(shadowOf(nav).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_permission_container).getVisibility());
        // denied for good (Android no longer asks, no rationale): the button opens the settings
        nav.findViewById(R.id.allow_access_btn).performClick();
        Intent forGood = shadowOf(app).getNextStartedActivity();
        // A missing intent compares as null, so the assertion fails with a message instead of a
        // NullPointerException.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, forGood == null ? null : forGood.getAction());

        // With a rationale to show, the button still has to open this app's details page in the
        // system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        nav.findViewById(R.id.allow_access_btn).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void profileRefreshesSharesAndLogsOut() throws Exception {
        logIn("Ann");
        // The saved first name is stale, so the later wait proves the profile was refreshed from
        // the server.
        store.saveSinglePreference("claimed_room", "annroom");
        store.saveSinglePreference("user_first_name", "Stale");
        NavigationActivity nav = tab(R.id.profile_menu);
        assertEquals("annroom", text(nav, R.id.awlink_url));
        assertNotNull(((ImageView) nav.findViewById(R.id.profile_image)).getDrawable());
        waitUntil(() -> text(nav, R.id.user_name).equals("Ann Tester"));

        nav.findViewById(R.id.awlink_url).performClick();
        // The started intent is a chooser, and the share intent is carried inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ApiConfig.CONNECT_BASE_URL + "annroom", share.getStringExtra(Intent.EXTRA_TEXT));
        nav.findViewById(R.id.teams_container).performClick();
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());

        nav.findViewById(R.id.logout_container).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so the logout work posted by the dialog button runs before the login
        // flag is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(store.getSharedPreferences().getBoolean("is_logged_in", false));
        assertEquals(LandingPageActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void contactsWithNoneLoadedStopLoading() throws Exception {
        logIn("Ann");
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NavigationActivity nav = tab(R.id.contacts_menu);
        waitUntil(() -> nav.findViewById(R.id.loading_container).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void profileShowsRoomClaimedLaterAndSurvivesLeaving() throws Exception {
        logIn("Ann");
        store.saveSinglePreference("user_first_name", "Stale");
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        BottomNavigationView bar = screen.get().findViewById(R.id.nav_bar);
        bar.setSelectedItemId(R.id.profile_menu);
        View link = screen.get().findViewById(R.id.awlink_url);
        // With no claimed room, the link starts hidden.
        assertEquals(View.INVISIBLE, link.getVisibility());
        // a room claimed on another screen shows on return
        store.saveSinglePreference("claimed_room", "annroom");
        // Pausing and resuming makes the tab read the preferences again, which shows the room that
        // is now saved.
        screen.pause().resume();
        assertEquals(View.VISIBLE, link.getVisibility());
        waitUntil(() -> text(screen.get(), R.id.user_name).equals("Ann Tester"));

        // the view is made again (a new profile fetch) and the screen left before the fetch completes
        bar.setSelectedItemId(R.id.calls_menu);
        store.saveSinglePreference("user_first_name", "Stale");
        bar.setSelectedItemId(R.id.profile_menu);
        screen.destroy();
        // The fetch writes the server's first name over "Stale", so the wait confirms it
        // completed. The sleep and looper idle then run any main-thread callback it posted to the
        // destroyed screen, and the test passes if nothing throws.
        waitUntil(() -> store.getSharedPreferences().getString("user_first_name", "").equals("Ann"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipePanelTapReleasedBeforeAnyDrag() {
        LandingPageActivity screen = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // The layout is inflated with the landing screen as context just to get a standalone swipe
        // panel.
        CustomSwipeLayout swipe = LayoutInflater.from(screen).inflate(R.layout.activity_video_call, null).findViewById(R.id.custom_slider_layout);
        // An ACTION_UP at (10, 10) with no prior down or move must be consumed and must not throw.
        assertTrue(swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
    }
}
