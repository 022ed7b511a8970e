/*
 * A Report over a group of session files, sent with a copy of
 * ReportUploader.HEADER_INVALID_CLS_FILE as its headers. The first file stands for the whole
 * report, supplying its file and file name, while getFiles and remove cover every file. The type
 * is always JAVA.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

class InvalidSessionReport implements Report {
    private final String identifier;
    private final File[] files;
    private final Map<String, String> customHeaders;

    public InvalidSessionReport(String identifier, File[] files){
        this.files = files;
        // Each report gets its own copy of the invalid-report headers, so callers only ever see it read-only.
        customHeaders = new HashMap<String, String>(ReportUploader.HEADER_INVALID_CLS_FILE);
        this.identifier = identifier;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return Collections.unmodifiableMap(customHeaders);
    }

    @Override
    public File[] getFiles() {
        return files;
    }

    @Override
    public String getFileName() {
        // An empty array makes this method and getFile throw ArrayIndexOutOfBoundsException.
        return files[0].getName();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public File getFile() {
        return files[0];
    }

    @Override
    public Type getType() {
        return Type.JAVA;
    }

    @Override
    public void remove() {
        for (File file : files) {
            Fabric.getLogger().e("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            // The delete result is not checked; each path is logged at error level before its
            // deletion is tried.
            file.delete();
        }
    }
}
