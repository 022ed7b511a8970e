/*
 * Robolectric tests of the screen shown after a call. The `stats` helper builds that screen from a
 * room name, a duration in seconds, a start time and a call-data bundle. The tests then check the
 * shown duration, the row saved in the Room database, the rating and feedback bodies the stub
 * server receives, the feedback dialog, and the screen each button opens. A 125-second call gets a
 * rating bar and goes home to the main screen; a 59-second call hides the rating and can rejoin
 * its room. After each test the database is emptied so saved rows do not carry over.
 */
package com.dalsanix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.anywhere.link.R;
import com.dalsanix.connect.arch_comp.ConnectDB;
import com.dalsanix.connect.arch_comp.entity.RecentCall;
import com.dalsanix.connect.mvp.call_stats.CallStatsActivity;
import com.dalsanix.connect.ui.activities.LandingPageActivity;
import com.dalsanix.connect.ui.activities.NavigationActivity;
import com.dalsanix.connect.ui.activities.VideoCallActivity;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/** J29: the screen after a call. */
public class CallStatsJobTest extends AppTest {

    /** The database outlives the test (Room keeps one instance per process): leave it empty. */
    @After
    public void clearRecentCalls() throws InterruptedException {
        // Room rejects `clearAllTables` on the main thread, so it runs on its own thread, and
        // `join` makes the next test start only once the tables are empty.
        Thread clear = new Thread(ConnectDB.getDatabase(app)::clearAllTables);
        clear.start();
        clear.join();
    }

    /**
     * The extra keys are the ones the activity reads. `setup()` runs create, start and resume, so
     * views and their texts are ready when the activity is returned.
     */
    private CallStatsActivity stats(String room, long seconds, Bundle callData) {
        Intent intent = new Intent(app, CallStatsActivity.class).putExtra("room_name", room)
                .putExtra("intent_call_time", seconds).putExtra("intent_call_start_time", System.currentTimeMillis())
                .putExtra("call_data", callData);
        return Robolectric.buildActivity(CallStatsActivity.class, intent).setup().get();
    }

    /**
     * True when any JSON body received at `path` has `key` with a string form equal to
     * `value.toString()`. The integer 5 therefore matches a JSON 5 or "5". Bodies lacking the key
     * are skipped by the null check.
     */
    private static boolean posted(String path, String key, Object value) {
        return StubServer.received(path).stream().map(body -> JsonParser.parseString(body).getAsJsonObject().get(key))
                .anyMatch(v -> v != null && v.getAsString().equals(value.toString()));
    }

    /**
     * Sets the stars, then clicks the first child of the rating text container, which these tests
     * use to submit the chosen rating.
     */
    private static void rate(CallStatsActivity activity, float stars) {
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(stars);
        ((ViewGroup) activity.findViewById(R.id.rating_text_container)).getChildAt(0).performClick();
    }

    @Test
    public void longCallSavedRatedAndFeedbackPosted() throws Exception {
        logIn("Ann");
        // A random eight-character suffix gives each run its own room, so `posted` matches only
        // this test's requests and not bodies the stub server kept from earlier ones.
        String room = "stats" + UUID.randomUUID().toString().substring(0, 8);
        CallStatsActivity activity = stats(room, 125, new Bundle());
        // 125 seconds is 2 × 60 + 5, shown as minutes and seconds.
        assertEquals("2 minutes 5 seconds", ((TextView) activity.findViewById(R.id.total_call_time)).getText().toString());

        List<List<RecentCall>> saved = new ArrayList<>();
        // `observeForever` needs no lifecycle owner, and each emission is appended. The wait
        // checks the latest list, since the first emission can come before the insert. Row 0 is
        // this call because the table was emptied after the previous test.
        ConnectDB.getDatabase(app).recentCallsDao().getAllRecentCalls().observeForever(saved::add);
        waitUntil(() -> !saved.isEmpty() && room.equals(saved.get(saved.size() - 1).get(0).getRoomName()));
        assertEquals(125, saved.get(saved.size() - 1).get(0).getCallDuration());

        // five stars: posted, then the store
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rating_bar).getVisibility());
        rate(activity, 5);
        // The rating is sent asynchronously, so the test first waits for this room's body, then
        // checks its rating.
        waitUntil(() -> posted("/api/v2/user/rating", "room_id", room));
        assertTrue(posted("/api/v2/user/rating", "rating", 5));
        assertEquals(app.getString(R.string.rating_store), ((TextView) activity.findViewById(R.id.rating_descp_tv)).getText().toString());
        activity.findViewById(R.id.feedback_review_btn).performClick();
        // Five stars turn the button into a store prompt, which opens the market page for this
        // app's package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // three stars: the feedback dialog, which refuses empty text and posts the rest
        rate(activity, 3);
        assertEquals(app.getString(R.string.rating_feedback), ((TextView) activity.findViewById(R.id.rating_descp_tv)).getText().toString());
        activity.findViewById(R.id.feedback_review_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.feedback_edt);
        // The done handler is called directly with a null view. With the text still empty, the
        // dialog stays open and nothing is posted.
        activity.onFeedBackDoneClicked(null);
        assertTrue(dialog.isShowing());
        text.setText("  sound dropped  ");
        activity.onFeedBackDoneClicked(null);
        assertFalse(dialog.isShowing());
        waitUntil(() -> posted("/api/client/v1/feedback/mobile", "roomId", room));
        assertTrue(posted("/api/client/v1/feedback/mobile", "feedbackMessage", "sound dropped"));

        activity.findViewById(R.id.home_btn).performClick();
        // After a logged-in call, home leads to the main navigation screen.
        assertEquals(NavigationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortCallHasNoRatingAndReturnsToCall() {
        // The outgoing call data names a callee. The rejoin bundle checked at the end must keep
        // only the room, so rejoining enters the room rather than dialing the callee again.
        Bundle callData = new Bundle();
        callData.putString("room_name", "brief");
        callData.putString("calleeId", "bob");
        callData.putBoolean("intent_is_outgoing", true);
        CallStatsActivity activity = stats("brief", 59, callData);
        // At 59 seconds both the rating bar and its label stay in the layout but are invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rating_bar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rate_tv).getVisibility());

        activity.findViewById(R.id.home_btn).performClick();
        // No user is logged in here, so home leads to the landing page instead of the main screen.
        assertEquals(LandingPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) activity.findViewById(R.id.total_call_time).getParent()).getChildAt(1).performClick();
        // The click just above on the second child beside the call time starts the call screen
        // again.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        Bundle rejoin = call.getBundleExtra("call_data");
        assertEquals("brief", rejoin.getString("room_name"));
        assertFalse(rejoin.containsKey("calleeId") || rejoin.containsKey("intent_is_outgoing"));
    }
}
