package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A report made of one or more files, where the first file stands for the whole report.
 */
class z implements o0 {
    private final String c;
    private final File[] a;
    private final Map<String, String> b;

    public z(String sessionId, File[] report){
        a = report;
        // Each report gets its own copy of p0.g, so callers only ever see it read-only.
        b = new HashMap<String, String>(p0.g);
        c = sessionId;
    }

    @Override
    public Map<String, String> a() {
        return Collections.unmodifiableMap(b);
    }

    @Override
    public File[] b() {
        return a;
    }

    @Override
    public String c() {
        // Needs a non-empty array; an empty report throws here.
        return a[0].getName();
    }

    @Override
    public String d() {
        return c;
    }

    @Override
    public File e() {
        return a[0];
    }

    @Override
    public o0.a_2 getType() {
        return o0.a_2.JAVA;
    }

    @Override
    public void remove() {
        // Deletes every file, and a failed delete is not reported.
        for (File file : a) {
            io.fabric.sdk.android.Fabric.getLogger().e("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }
    }
}
