/*
 * Robolectric tests that start each entry screen from its intent and check where it routes. The
 * splash chooses by login and on-call state, and turns room links, invite links and short dynamic
 * links into call data, checked against a remote-config list of restricted paths. The main screen
 * handles links delivered as new intents. The landing screen passes call data on to sign-in and
 * sign-up. The loading screen checks the stored session and either resumes a pending call or
 * returns to the landing page with a toast. Pending-call preferences written by the splash are the
 * ones the loading screen later reads and clears.
 */
package com.dalsanix.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.anywhere.link.R;
import com.crashlytics.android.Crashlytics;
import com.dalsanix.connect.mvp.home.HomeActivity;
import com.dalsanix.connect.mvp.splash.SplashActivity;
import com.dalsanix.connect.ui.activities.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The entry jobs run from their start: app start, room links, landing, session check, main screen, static pages. */
public class EntryJobsTest extends AppTest {

    private Intent launcherTap() {
        // An explicit class on a MAIN/LAUNCHER intent starts the splash as a home-screen tap
        // would, without resolving through the package manager.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
    }

    /** Launches the splash as a launcher tap, runs its 500 ms timer and returns the screen it routes to. */
    private String splashRoute() {
        Robolectric.buildActivity(SplashActivity.class, launcherTap()).setup();
        // Nothing has started right after setup, which shows the routing waits on the main looper
        // rather than running in `onCreate`.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void appStartRoutesByLoginState() throws Exception {
        // Logged out, the splash goes to the landing page, registers the crash-reporting kit and
        // sets a placeholder email as the crash user.
        assertEquals(LandingPageActivity.class.getName(), splashRoute());
        assertTrue(io.fabric.sdk.android.Fabric.getKits().stream().anyMatch(k -> k instanceof Crashlytics));
        assertEquals("notloggedin@app.example", Crashlytics.getUser().get("email"));

        String email = logIn("Ann");
        // Once logged in, the same start goes to the main screen and the crash user email becomes
        // the account's, so the splash sets it on every start.
        assertEquals(NavigationActivity.class.getName(), splashRoute());
        assertEquals(email, Crashlytics.getUser().get("email"));

        store.saveSinglePreference("is_on_call", true);
        // The on-call flag wins over the login state and sends the user back to the running call.
        assertEquals(VideoCallActivity.class.getName(), splashRoute());
    }

    @Test
    public void roomLinkOpensTheCall() throws Exception {
        // With "/join/" on the restricted list, a link under that path still yields the room name
        // after it, as the assertions below show.
        FirebaseRemoteConfig.getInstance().publish("android_restricted_roomname", "[\"/join/\"]");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/join/teamroom?calleeId=bob-7"))).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // A room link makes the splash ask for the phone-state permission, and only that one,
        // before routing.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not call the permission callback on its own, so the test grants the
        // permission and delivers the result itself.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        Bundle data = call.getBundleExtra("call_data");
        assertEquals("teamroom", data.getString("room_name"));
        // The `calleeId` query parameter becomes the callee in the call data and marks the call
        // peer-to-peer.
        assertEquals("bob-7", data.getString("calleeId"));
        assertTrue(data.getBoolean("is_peer_to_peer"));
        // The splash also stores the pending room and callee with a login-needed flag;
        // `sessionCheckGoesToMainOrThePendingCall` shows the loading screen consuming those keys.
        assertTrue(store.getSharedPreferences().getBoolean("login_necessary_for_call", false));
        assertEquals("teamroom", store.getSharedPreferences().getString("room_id", null));
        assertEquals("bob-7", store.getSharedPreferences().getString("callee_id", null));

        logIn("Ann");
        ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class).setup();
        // Drops the activities started during setup, so `nextActivity` sees only the one the link
        // starts.
        shadowOf(app).clearNextStartedActivities();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/otherroom")));
        call = nextActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("otherroom", call.getBundleExtra("call_data").getString("room_name"));
        // A link with a room path delivered to the running main screen opens the call and finishes
        // that screen.
        assertTrue(main.get().isFinishing());

        // the invite link the app builds opens the app, as the phone resolves it; a link without a path does not,
        // and given to the splash it names no room
        Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/invitedroom?token=x")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable intent as the system would proves the manifest claims the invite
        // host. The splash is then started through the resolved handler.
        String handler = app.getPackageManager().resolveActivity(invite, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        Robolectric.buildActivity(SplashActivity.class, invite.setClassName(app, handler)).setup();
        assertEquals("invitedroom", nextActivity().getBundleExtra("call_data").getString("room_name"));
        // A link with no path matches no activity; given to the splash directly, it still routes
        // with an empty room name.
        assertTrue(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example")), 0).isEmpty());
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example"))).setup();
        assertEquals("", nextActivity().getBundleExtra("call_data").getString("room_name"));

        // a short link opens the room it stands for, once
        Uri shortLink = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse("https://invite.example/linkedroom?token=x"))
                .setDomainUriPrefix("links.example").buildShortDynamicLink().getResult().getShortLink();
        // The short link is built through the dynamic-links API and resolves to the room in its
        // long link.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, shortLink)).setup();
        assertEquals("linkedroom", nextActivity().getBundleExtra("call_data").getString("room_name"));
        ShadowLooper.idleMainLooper();
        // Running the looper to idle starts nothing more, so the short link opens its room only
        // once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void landingCarriesTheCallOn() throws Exception {
        Bundle callData = new Bundle();
        callData.putString("room_name", "teamroom");
        // Both landing buttons are checked the same way: each forwards the call data to its screen
        // and finishes the landing page.
        for (int button : new int[]{R.id.sign_in_button, R.id.sign_up_button}) {
            LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class,
                    new Intent(app, LandingPageActivity.class).putExtra("call_data", callData)).setup().get();
            landing.findViewById(button).performClick();
            Intent next = nextActivity();
            assertEquals(button == R.id.sign_in_button ? SignInActivity.class.getName() : SignUpActivity.class.getName(),
                    next.getComponent().getClassName());
            assertEquals("teamroom", next.getBundleExtra("call_data").getString("room_name"));
            assertTrue(landing.isFinishing());
        }
    }

    @Test
    public void sessionCheckGoesToMainOrThePendingCall() throws Exception {
        String email = logIn("Ann");
        // Removing these keys forces the loading screen to fetch the profile again before it
        // writes them back.
        store.getSharedPreferences().edit().remove("is_logged_in").remove("user_first_name").commit();
        launch(new Intent(app, LoadingScreenActivity.class));
        assertEquals(NavigationActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("Ann", store.getSharedPreferences().getString("user_first_name", null));
        // The direct link is the email's local part with hyphens removed; for example, an email
        // "a-b@host" gives "ab".
        assertEquals(email.substring(0, email.indexOf('@')).replace("-", ""),
                store.getSharedPreferences().getString("direct_link", null));
        assertTrue(store.getSharedPreferences().getBoolean("is_logged_in", false));

        // These are the pending-call keys the splash writes for a link opened while logged out.
        store.getSharedPreferences().edit().putBoolean("login_necessary_for_call", true)
                .putString("room_id", "teamroom").putString("callee_id", "bob-7").commit();
        launch(new Intent(app, LoadingScreenActivity.class));
        Intent call = nextActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("teamroom", call.getBundleExtra("call_data").getString("room_name"));
        assertEquals("bob-7", call.getBundleExtra("call_data").getString("calleeId"));
        // The default `true` makes this pass only if the flag is stored as `false`, not if it is
        // merely absent.
        assertFalse(store.getSharedPreferences().getBoolean("login_necessary_for_call", true));
    }

    @Test
    public void mainScreenTabsWalkthroughAndInviteLink() throws Exception {
        logIn("Ann");
        store.saveSinglePreference("claimed_room", "annroom");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The invite URL is written asynchronously after the main screen opens, so the test waits
        // for it.
        waitUntil(() -> store.getSharedPreferences().contains("invite_url"));
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(store.getSharedPreferences().getString("invite_url", "")));
        // The stored URL is a dynamic link, decoded back to its long link here.
        Uri invite = FirebaseDynamicLinks.getInstance().getDynamicLink(opened).getResult().getLink();
        assertEquals("/annroom", invite.getPath());

        BottomNavigationView bar = main.findViewById(R.id.nav_bar);
        ViewPager pager = main.findViewById(R.id.view_pager);
        int[] tabs = {R.id.calls_menu, R.id.recents_menu, R.id.contacts_menu, R.id.profile_menu};
        // The tabs are clicked from last to first, so each click must move the pager away from
        // where it stands. Starting at the first tab would pass even if clicks did nothing, since
        // the pager starts at page 0.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        View walkthrough = main.findViewById(R.id.walkthrough_container);
        // The walkthrough overlay shows on this first open; clicking its second child hides it
        // completely.
        assertEquals(View.VISIBLE, walkthrough.getVisibility());
        ((ViewGroup) walkthrough).getChildAt(1).performClick();
        assertEquals(View.GONE, walkthrough.getVisibility());
        assertNotNull(bar);
    }

    @Test
    public void termsPagesLoadAndGoBack() throws Exception {
        TermsAndCondition terms = Robolectric.buildActivity(TermsAndCondition.class).setup().get();
        // Without extras, this screen loads the privacy policy page.
        assertEquals("https://app.example/w/privacypolicy",
                shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
        terms.findViewById(R.id.back_button).performClick();
        assertTrue(terms.isFinishing());

        // The web page screen loads whatever URL arrives in `web_view_url`.
        WebViewActivity page = launch(new Intent(app, WebViewActivity.class).putExtra("web_view_url", "https://app.example/w/terms"));
        assertEquals("https://app.example/w/terms", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        page.findViewById(R.id.back_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void staticScreensOpenTheirLayouts() {
        // Both screens only inflate a layout whose first text is checked through `shownText`.
        assertEquals("Team", shownText(Robolectric.buildActivity(TeamActivity.class).setup().get()));
        assertEquals("Home", shownText(Robolectric.buildActivity(HomeActivity.class).setup().get()));
    }

    @Test
    public void sessionCheckFailureGoesToLandingWithToast() throws Exception {
        // An unknown access token that expires an hour from now (3,600,000 ms) is sent as is. The
        // server's rejection leads to the landing page and the sign-in error toast.
        store.getSharedPreferences().edit().putString("user_full_auth_access_token", "bogus")
                .putLong("token_expiry_time", System.currentTimeMillis() + 3600000).commit();
        launch(new Intent(app, LoadingScreenActivity.class));
        assertEquals(LandingPageActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.sign_in_error_message), ShadowToast.getTextOfLatestToast());

        logIn("Ann");
        ShadowToast.reset();
        // An expiry of 0 makes the token count as expired, so the check goes through the refresh
        // token. A rejected refresh fails the same way.
        store.getSharedPreferences().edit().putLong("token_expiry_time", 0)
                .putString("user_full_auth_refresh_token", "revoked").commit();
        launch(new Intent(app, LoadingScreenActivity.class));
        assertEquals(LandingPageActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.sign_in_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomLinkWhileOnACallOrToARestrictedName() throws Exception {
        FirebaseRemoteConfig.getInstance().publish("android_restricted_roomname", "[\"/dashboard\"]");
        // Granting the permission up front lets the splash route at once, without asking first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/dashboard"))).setup();
        // A link whose path is on the restricted list routes with an empty room name, so that path
        // is not taken as a room.
        assertEquals("", nextActivity().getBundleExtra("call_data").getString("room_name"));

        logIn("Ann");
        ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class).setup();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example")));
        // A link without a room path leaves the main screen open.
        assertFalse(main.get().isFinishing());
        store.saveSinglePreference("is_on_call", true);
        Uri link = Uri.parse("https://app.example/teamroom");
        // The splash is started before the main screen's new intent, so the loop below reads their
        // started activities in that order.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        main.newIntent(new Intent(Intent.ACTION_VIEW, link));
        for (android.app.Activity screen : new android.app.Activity[]{splash, main.get()}) {
            Intent back = nextActivity();
            assertEquals(VideoCallActivity.class.getName(), back.getComponent().getClassName());
            // While on a call, both screens return to the call screen without new call data and
            // finish, so the running call is not replaced.
            assertFalse(back.hasExtra("call_data"));
            assertTrue(screen.isFinishing());
        }
        assertEquals("You are already on a call", ShadowToast.getTextOfLatestToast());
        // Each of the two screens shows the same toast once.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static CharSequence shownText(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Reads the first text view inside the first child of the layout root, which is what the
        // static screens show.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText();
    }
}
