/*
 * Robolectric test of the recent-calls DAO on the app's shared Room database. Writes run on a
 * worker thread that is joined, and reads observe the DAO's LiveData, pumping the main looper
 * until a list arrives. The test checks newest-first order, replacement on an equal time value,
 * and both delete queries.
 */
package com.dalsanix.connect.arch_comp;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.dalsanix.connect.arch_comp.dao.RecentCallDao;
import com.dalsanix.connect.arch_comp.entity.RecentCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentCallDaoTest {

    /** Reads the LiveData list, which Room computes on its own executor. */
    private List<RecentCall> all(RecentCallDao dao) throws InterruptedException {
        List<List<RecentCall>> out = new ArrayList<>();
        // Each observer adds a new observer that is never removed, so only its first emission is
        // read.
        dao.getAllRecentCalls().observeForever(out::add);
        // The loop polls for up to 250 × 20 ms = 5 s, idling the main looper so LiveData can
        // deliver there. If nothing arrives, get(0) throws.
        for (int i = 0; i < 250 && out.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return out.get(0);
    }

    /**
     * Room rejects main-thread queries, so the work runs on a new thread, and join makes its
     * writes visible to the next step.
     */
    private static void off(Runnable work) throws InterruptedException {
        Thread t = new Thread(work);
        t.start();
        t.join();
    }

    @Test
    public void insertsNewestFirstReplacesSameTimeAndDeletes() throws Exception {
        ConnectDB db = ConnectDB.getDatabase(RuntimeEnvironment.getApplication());
        RecentCallDao dao = db.recentCallsDao();
        off(() -> {
            // The database is shared across tests, so it is emptied first.
            dao.deleteRecentsBefore(Long.MAX_VALUE);
            dao.insertAll(Arrays.asList(new RecentCall("a", 100, 5), new RecentCall("b", 300, 6)));
            dao.insert(new RecentCall("c", 200, 7));
            // "b2" has the same time value, 300, as "b" and replaces it. The expected order is
            // therefore b2 (300), c (200), a (100).
            dao.insert(new RecentCall("b2", 300, 8));
        });

        List<RecentCall> list = all(dao);
        assertEquals(3, list.size());
        assertEquals("b2", list.get(0).getRoomName());
        assertEquals(8, list.get(0).getCallDuration());
        assertEquals("c", list.get(1).getRoomName());
        assertEquals("a", list.get(2).getRoomName());

        off(() -> dao.deleteRecentCall(200));
        assertEquals(2, all(dao).size());
        // After c was removed, a (100) and b2 (300) remain. Expecting zero shows that the bound
        // 300 itself is deleted.
        off(() -> dao.deleteRecentsBefore(300));
        assertEquals(0, all(dao).size());
    }
}
