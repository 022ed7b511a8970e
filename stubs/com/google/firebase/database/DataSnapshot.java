// Stand-in for the Firebase Realtime Database: the value at a path when it was read. getValue(Class) maps it
// into the class by its properties (Jackson does the mapping; unknown keys are skipped).
package com.google.firebase.database;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DataSnapshot {
    static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Null when nothing is stored at the path. */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : MAPPER.convertValue(value, valueType);
    }
}
