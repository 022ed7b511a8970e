/*
 * Robolectric tests that inflate the app's layouts and check them against what the screen code
 * expects. check inflates one layout and asserts that each listed id resolves to a view of the
 * listed class, then returns the root so a test can inspect it further. clicks reads a layout's
 * compiled XML and asserts that the set of android:onClick values equals the given names. Both
 * helpers share one activity that supplies the inflater, resources and drawables.
 */
package com.dalsanix.connect;

import static org.junit.Assert.*;

import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.anywhere.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** Each layout holds the ids the code looks up, as the types it casts them to, and the onClick handlers its host defines. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own fully set-up
     * activity for inflating and reading resources.
     */
    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * The arguments alternate id and Class, for example (R.id.done_tv, TextView.class); an odd
     * count fails on the missing class. With no pairs, only the inflation itself is checked.
     */
    private View check(int layout, Object... idsAndTypes) {
        // A FrameLayout parent is passed so layout params are built for the root, but attachToRoot
        // is false, so the inflated root itself is returned rather than the parent.
        View root = mActivity.getLayoutInflater().inflate(layout, new FrameLayout(mActivity), false);
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            // A missing id gives null, and isInstance(null) is false, so the assertion fails
            // rather than throwing.
            View v = root.findViewById((Integer) idsAndTypes[i]);
            // The resource entry name makes the failure message readable, as in "done_tv is null".
            String name = mActivity.getResources().getResourceEntryName((Integer) idsAndTypes[i]);
            assertTrue(name + " is " + v, ((Class<?>) idsAndTypes[i + 1]).isInstance(v));
        }
        return root;
    }

    /**
     * The expected names are compared as a set, so both a missing and an extra handler fail, while
     * the same handler on several views counts once.
     */
    private void clicks(int layout, String... handlers) throws Exception {
        Set<String> found = new HashSet<>();
        XmlResourceParser parser = mActivity.getResources().getLayout(layout);
        // Events are walked until END_DOCUMENT, and the attribute is read only on start tags,
        // where the parser has attributes.
        for (int e = parser.next(); e != XmlResourceParser.END_DOCUMENT; e = parser.next()) {
            // The attribute is looked up by the Android namespace URI, because the parser reports
            // the local name "onClick" without its prefix.
            String onClick = e == XmlResourceParser.START_TAG
                    ? parser.getAttributeValue("http://schemas.android.com/apk/res/android", "onClick") : null;
            if (onClick != null) found.add(onClick);
        }
        // Expected comes first, so a failure shows the listed handlers before the ones the layout
        // declares.
        assertEquals(new HashSet<>(Arrays.asList(handlers)), found);
    }

    @Test
    public void screensHoldTheViewsTheCodeLooksUp() {
        // The sign-in entry is checked only as a TextView, so any TextView subclass, Button
        // included, passes.
        check(R.layout.activity_landing_page, R.id.sign_in_button, TextView.class, R.id.sign_up_button, Button.class);
        check(R.layout.activity_sign_in, R.id.sign_in_back_btn, ImageView.class,
                R.id.goto_signin_with_email, RelativeLayout.class, R.id.sign_in_with_google, RelativeLayout.class);
        check(R.layout.activity_sign_up, R.id.sign_up_back_btn, ImageView.class, R.id.goto_signup_with_email, RelativeLayout.class,
                R.id.sign_up_with_google, RelativeLayout.class, R.id.terms_of_use_tv, TextView.class);
        check(R.layout.activity_sign_in_with_email, R.id.sign_in_email_back_btn, ImageView.class, R.id.user_email_edt, EditText.class,
                R.id.user_password_edt, EditText.class, R.id.sign_in_email_button, Button.class);
        check(R.layout.activity_sign_up_with_email, R.id.sign_up_email_back_btn, ImageView.class, R.id.create_account_button, Button.class,
                R.id.sign_up_name_edt, EditText.class, R.id.sign_up_email_edt, EditText.class, R.id.sign_up_password_edt, EditText.class);
        check(R.layout.activity_loading_screen, R.id.teleport_loader, ImageView.class);
        // Both web screens share the same two ids. back_button is checked only as a View, so only
        // its presence matters.
        for (int layout : new int[] {R.layout.activity_terms_and_condition, R.layout.activity_web_view})
            check(layout, R.id.web_view, WebView.class, R.id.back_button, View.class);
        check(R.layout.activity_call, R.id.user_name_tv, TextView.class, R.id.user_image_round, ImageView.class, R.id.user_img_bg, ImageView.class);
        check(R.layout.activity_edit_profile, R.id.profile_image, ImageView.class, R.id.edit_image_btn, ImageView.class,
                R.id.number_edt, EditText.class, R.id.email_edt, EditText.class, R.id.name_edt, EditText.class,
                R.id.user_aw_url_edt, EditText.class, R.id.done_tv, TextView.class, R.id.nav_back_iv, ImageView.class);
        // Views checked as View.class only have to exist, whatever their widget type.
        check(R.layout.activity_update_password, R.id.old_password_edt, EditText.class, R.id.new_password_edt, EditText.class,
                R.id.confirm_password_edt, EditText.class, R.id.old_password_error_tv, TextView.class,
                R.id.new_password_error_tv, TextView.class, R.id.confirm_password_error_tv, TextView.class,
                R.id.nav_back_iv, View.class, R.id.done_tv, View.class);
        check(R.layout.activity_call_stats, R.id.rating_bar, RatingBar.class, R.id.confirm_rating_bar, RatingBar.class,
                R.id.home_btn, Button.class, R.id.feedback_review_btn, Button.class, R.id.rating_descp_tv, TextView.class,
                R.id.timer_container, RelativeLayout.class, R.id.rating_conf_container, RelativeLayout.class,
                R.id.rating_text_container, LinearLayout.class, R.id.rate_tv, TextView.class, R.id.total_call_time, TextView.class);
        check(R.layout.layout_feedback, R.id.feedback_edt, EditText.class);
        check(R.layout.setusername_dialog, R.id.name_edt, EditText.class, R.id.cancel_tv, View.class, R.id.set_name_tv, View.class);
        // These layouts must only inflate without error, since no ids are listed.
        for (int layout : new int[] {R.layout.activity_splash, R.layout.activity_home, R.layout.activity_team, R.layout.activity_create_account})
            check(layout);
    }

    @Test
    public void tabsAndRowsHoldTheViewsTheCodeLooksUp() {
        // An empty room name falls back to the hint.
        assertNotNull(((TextView) check(R.layout.fragment_call, R.id.room_name_edt, TextView.class, R.id.start_call_btn, Button.class)
                .findViewById(R.id.room_name_edt)).getHint());
        // Each listed view of the recents, contacts and profile tabs has to exist with the class
        // the fragment code casts it to.
        check(R.layout.fragment_recents, R.id.no_recents_container, LinearLayout.class, R.id.recent_calls_rv, RecyclerView.class,
                R.id.delete_tv, TextView.class, R.id.all_tv, TextView.class, R.id.toolbar_title, TextView.class,
                R.id.all_container, RelativeLayout.class, R.id.all_selected_iv, ImageView.class);
        check(R.layout.fragment_contacts, R.id.invite_rv, RecyclerView.class, R.id.invite_tv, TextView.class, R.id.cancel_tv, TextView.class,
                R.id.search_edt, EditText.class, R.id.awlink_contacts_rv, RecyclerView.class, R.id.awlink_contacts_tv, TextView.class,
                R.id.no_permission_container, LinearLayout.class, R.id.loading_container, LinearLayout.class, R.id.allow_access_btn, Button.class);
        check(R.layout.fragment_profile, R.id.profile_image, ImageView.class, R.id.user_name, TextView.class, R.id.awlink_url, TextView.class,
                R.id.cf_miles_count_tv, TextView.class, R.id.cf_co2_count_tv, TextView.class, R.id.version_code, TextView.class,
                R.id.edt_profile_container, View.class, R.id.change_pwd_container, View.class, R.id.teams_container, View.class,
                R.id.billing_container, View.class, R.id.logout_container, View.class, R.id.terms_container, View.class,
                R.id.feedback_container, View.class);
        // Row handlers find the row as the clicked view's parent.
        View row = check(R.layout.recent_call_row, R.id.room_name_tv, TextView.class, R.id.date_added_tv, TextView.class,
                R.id.divider, View.class, R.id.status_iv, AppCompatImageView.class, R.id.selected_iv, AppCompatImageView.class);
        assertSame(row, row.findViewById(R.id.status_iv).getParent());
        row = check(R.layout.invite_contact_row, R.id.contact_name, TextView.class, R.id.contact_number, TextView.class,
                R.id.contact_image, ImageView.class, R.id.invite_btn, Button.class, R.id.divider, View.class);
        assertSame(row, row.findViewById(R.id.invite_btn).getParent());
        row = check(R.layout.participants_row, R.id.user_image_iv, ImageView.class, R.id.user_name_tv, TextView.class,
                R.id.email_id_tv, TextView.class, R.id.mic_iv, ImageView.class);
        assertSame(row, row.findViewById(R.id.mic_iv).getParent());
        // The notification icon must load as a bitmap drawable rather than a vector or other
        // drawable type.
        assertTrue(mActivity.getDrawable(R.drawable.ic_launcher_notification) instanceof BitmapDrawable);
    }

    /**
     * Each call pins the exact set of handler names declared in that layout's XML, for example
     * both accept and deny on the incoming-call screen.
     */
    @Test
    public void onClickHandlersMatchTheHosts() throws Exception {
        clicks(R.layout.activity_navigation, "onGotItClicked");
        clicks(R.layout.fragment_call, "closeKeyboard");
        clicks(R.layout.fragment_recents, "startACallClicked");
        clicks(R.layout.recent_call_row, "onConnectToCallClicked");
        clicks(R.layout.invite_contact_row, "onInviteContactClicked");
        clicks(R.layout.activity_call, "acceptClicked", "denyButtonClicked");
        clicks(R.layout.activity_call_stats, "onRateClicked", "onHomeClick", "onRateInStoreClicked", "onReturnToCallClicked");
        clicks(R.layout.layout_feedback, "onFeedBackDoneClicked");
        clicks(R.layout.activity_video_call, "minimizeAndMaximize");
        clicks(R.layout.participants_row, "onMuteParticipantClicked");
        clicks(R.layout.setusername_dialog, "setNameDialogElementClicked");
    }
}
