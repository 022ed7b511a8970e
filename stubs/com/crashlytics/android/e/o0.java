// Stand-in for the Crashlytics kit: a crash report kept on disk until it is sent.
package com.crashlytics.android.e;

import java.io.File;
import java.util.Map;

interface o0 {
    enum a_2 { JAVA }

    /** The report's headers. */
    Map<String, String> a();

    /** The report's files. */
    File[] b();

    /** The report's file name. */
    String c();

    /** The report's session id. */
    String d();

    /** The report's file. */
    File e();

    a_2 getType();

    void remove();
}
