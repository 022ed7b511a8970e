/*
 * Hosts the signed-in main screen: four fragments in a pager, switched by the bottom navigation
 * bar, with layout click handlers forwarded to the fragments that own them. On first launch it
 * asks Firebase Dynamic Links for a short invite link to the claimed room and stores it as
 * "invite_url". Each launch or new intent with a data URI goes through handleIntent. That either
 * returns the user to an ongoing call or opens VideoCallActivity for the room named by the link
 * path.
 */
package com.dalsanix.connect.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.anywhere.link.R;
import com.dalsanix.connect.adapter.FragmentsAdapter;
import com.dalsanix.connect.customviews.CustomViewPager;
import com.dalsanix.connect.fragments.CallFragment;
import com.dalsanix.connect.fragments.ContactsFragment;
import com.dalsanix.connect.fragments.ProfileFragment;
import com.dalsanix.connect.fragments.RecentsFragment;
import com.dalsanix.connect.helper.PreferenceStore;
import com.dalsanix.connect.util.AppLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends AppCompatActivity {

    private static final String TAG = NavigationActivity.class.getSimpleName();

    private RecentsFragment mRecentsFragment;
    private CallFragment mCallFragment;
    private ProfileFragment mProfileFragment;
    private ContactsFragment mContactsFragment;
    /**
     * Holds the pages in the order call, recents, contacts, profile. Nav handling looks positions
     * up with indexOf, so reordering these adds keeps the tabs mapped correctly.
     */
    private List<Fragment> mFragments;

    private CustomViewPager mViewPager;
    private FragmentsAdapter mViewPagerAdapter;
    private BottomNavigationView mNavigationView;

    /**
     * Set from the last deep link's path; empty until a link is handled.
     */
    private String mRoomName = "";

    private boolean mIsIntentHandled = false;

    private SharedPreferences mSP;
    private SharedPreferences.Editor mSPEditor;

    private RelativeLayout mWalkThroughContainer;

    /**
     * Layout click handler that closes the keyboard through the call fragment.
     */
    public void closeKeyboard(View view) {
        mCallFragment.closeKeyBoard();
    }

    /**
     * Only intents with a data URI do anything; plain launches leave the user on this screen.
     */
    public void handleIntent(Intent intent) {
        mIsIntentHandled = true;
        if (intent != null && intent.getData() != null) {
            // While "is_on_call" is set, a new link is not followed; the user goes back to
            // VideoCallActivity, with no call data.
            if (mSP.getBoolean("is_on_call", false)) {
                Toast.makeText(this, "You are already on a call", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, VideoCallActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                finish();
            } else {
                AppLogger.error(TAG, "Intent : " + intent.getData());
                String deepLink = intent.getData().toString();
                try {
                    URL url = new URL(deepLink);
                    // The path minus its leading slash names the room. For example ".../abc" gives
                    // "abc", ".../a/b" gives "a/b", and an empty path gives "".
                    mRoomName = url.getPath().isEmpty() ? "" : url.getPath().substring(1);

                    // An empty room name leaves the user on this screen.
                    if (!TextUtils.isEmpty(mRoomName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("room_name", mRoomName);
                        // A link whose host contains "staging" is flagged for the staging setup.
                        bundle.putBoolean("intent_staging", url.getHost().contains("staging"));

                        // The room is passed as "call_data", and REORDER_TO_FRONT reuses an
                        // existing VideoCallActivity.
                        startActivity(new Intent(NavigationActivity.this, VideoCallActivity.class).putExtra("call_data", bundle).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        finish();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the recents tab, the recents fragment may consume Back first; on any other tab, or if
        // it declines, the default behaviour runs.
        if (mNavigationView.getSelectedItemId() != R.id.recents_menu ||
                !mRecentsFragment.onBackPressedHandled())
            super.onBackPressed();
    }

    /**
     * Layout click handler forwarded to the recents fragment.
     */
    public void onConnectToCallClicked(View view) {
        mRecentsFragment.onConnectToCallClicked(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        mSP = new PreferenceStore(this).getSharedPreferences();
        mSPEditor = mSP.edit();

        mNavigationView = findViewById(R.id.nav_bar);
        mViewPager = findViewById(R.id.view_pager);

        mWalkThroughContainer = findViewById(R.id.walkthrough_container);
        mWalkThroughContainer.setOnClickListener(v -> {
            // Consumes clicks so the screen behind the walkthrough is not interactive
        });

        mFragments = new ArrayList<>();

        mCallFragment = new CallFragment();
        mRecentsFragment = new RecentsFragment();
        mContactsFragment = new ContactsFragment();
        mProfileFragment = new ProfileFragment();

        // Defaults to true, so a fresh install takes this branch once. The flag is committed
        // before the link request, so a failed request is not retried on later launches.
        if (mSP.getBoolean("is_first_launch", true)) {
            mSPEditor.putBoolean("is_first_launch", false);
            mSPEditor.commit();

            // Room used in the invite link, defaulting to "Invitation" when none has been claimed.
            String room_name = mSP.getString("claimed_room", "Invitation");

            DynamicLink.Builder dLink = FirebaseDynamicLinks.getInstance().createDynamicLink();
            dLink.setLink(Uri.parse("https://invite.example/" + room_name + "?token=" + FirebaseInstanceId.getInstance().getToken()));
            dLink.setDomainUriPrefix("links.example");
            dLink.setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build());
            // The short link is built in the background; only a successful result is stored, and a
            // failure just logs its message.
            Task<ShortDynamicLink> task = dLink.buildShortDynamicLink();
            task.addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                @Override
                public void onComplete(Task<ShortDynamicLink> task) {
                    if (task.isSuccessful()) {
                        Uri shortLink = task.getResult().getShortLink();
                        mSPEditor.putString("invite_url", shortLink.toString());
                        mSPEditor.commit();
                    }
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    AppLogger.info(TAG, e.getMessage());
                }
            });
        }

        mFragments.add(mCallFragment);
        mFragments.add(mRecentsFragment);
        mFragments.add(mContactsFragment);
        mFragments.add(mProfileFragment);

        mViewPager.setOffscreenPageLimit(2);
        mViewPagerAdapter = new FragmentsAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mViewPagerAdapter);

        // A null tint list draws the nav icons in their own colours rather than a tint.
        mNavigationView.setItemIconTintList(null);
        mNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Stays 0, the call page, for any item id not listed.
                int position = 0;
                switch (menuItem.getItemId()) {
                    case R.id.calls_menu:
                        position = mFragments.indexOf(mCallFragment);
                        break;
                    case R.id.recents_menu:
                        position = mFragments.indexOf(mRecentsFragment);
                        break;
                    case R.id.contacts_menu:
                        position = mFragments.indexOf(mContactsFragment);
                        break;
                    case R.id.profile_menu:
                        position = mFragments.indexOf(mProfileFragment);
                        break;
                }
                // false switches pages without the scroll animation.
                mViewPager.setCurrentItem(position, false);
                return true;
            }
        });

        // Handles the launch intent; onNewIntent handles later ones while this activity is alive.
        handleIntent(getIntent());
    }

    /**
     * Hides the walkthrough overlay for this screen instance; nothing is saved here.
     */
    public void onGotItClicked(View view) {
        mWalkThroughContainer.setVisibility(View.GONE);
    }

    /**
     * Layout click handler forwarded to the contacts fragment.
     */
    public void onInviteContactClicked(View view) {
        mContactsFragment.onInviteContactClicked(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Scrolls to the call page, then selects the matching nav item so the bar stays in step with
     * the pager.
     */
    public void startACallClicked(View view) {
        mViewPager.setCurrentItem(mFragments.indexOf(mCallFragment), true);
        mNavigationView.setSelectedItemId(R.id.calls_menu);
    }
}
