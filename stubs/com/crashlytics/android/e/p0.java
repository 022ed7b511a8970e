// Stand-in for the Crashlytics kit: the headers every report carries.
package com.crashlytics.android.e;

import java.util.HashMap;
import java.util.Map;

class p0 {
    static final Map<String, String> g = new HashMap<>();
}
