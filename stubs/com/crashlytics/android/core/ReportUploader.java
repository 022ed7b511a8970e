// Stand-in for the Crashlytics kit: the headers an invalid report is sent with.
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

class ReportUploader {
    static final Map<String, String> HEADER_INVALID_CLS_FILE = new HashMap<>();
}
