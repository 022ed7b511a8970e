// Stand-in for the Firebase Realtime Database: one in-process tree of maps and values.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /**
     * Memory only; Firebase syncs with its server.
     */
    final Map<String, Object> root = new LinkedHashMap<>();
    final List<DatabaseReference.Registration> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }
}
