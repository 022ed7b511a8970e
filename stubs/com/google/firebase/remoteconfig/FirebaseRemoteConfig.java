// Stand-in for Firebase Remote Config: values published here (publish, as from the console) are picked up by a
// fetch once the cache has expired and read by getString after activation; an unset key reads as "".
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> published = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;
    private long lastFetchMillis = -1;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void publish(String key, String value) {
        published.put(key, value);
    }

    /** Sets the config settings. */
    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = SystemClock.elapsedRealtime();
        if (lastFetchMillis < 0 || now - lastFetchMillis >= cacheExpirationSeconds * 1000) {
            fetched = new HashMap<>(published);
            lastFetchMillis = now;
        }
        // Done at once here; Firebase fetches over the network, later, and may fail.
        return Tasks.forResult(null);
    }

    /** Activates the last fetched values; false when there were none to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
