// Stand-in for the Crashlytics kit: a crash report kept on disk until it is sent.
package com.crashlytics.android.core;

import java.io.File;
import java.util.Map;

interface Report {
    enum Type { JAVA }

    /** The report's headers. */
    Map<String, String> getCustomHeaders();

    /** The report's files. */
    File[] getFiles();

    /** The report's file name. */
    String getFileName();

    /** The report's session id. */
    String getIdentifier();

    /** The report's file. */
    File getFile();

    Type getType();

    void remove();
}
