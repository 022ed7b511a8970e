// Stand-in for the Firebase Realtime Database: a path in the tree. A value listener hears the value at its
// path on the main looper, once when added and again after every write at, above or below that path, until removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** A path below this one; "a/b" goes down two levels. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // No path check here; Firebase rejects segments with '.', '#', '$', '[' or ']'.
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty())
                childPath.add(segment);
        }
        return new DatabaseReference(database, childPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            Registration registration = new Registration(path, listener);
            database.listeners.add(registration);
            registration.notifyValue(valueAt(path));
        }
        return listener;
    }

    /** The listener no longer hears this path. */
    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listeners.removeIf(registration -> registration.listener == listener && registration.path.equals(path));
        }
    }

    /** Stores the value (a map, a bean or a plain value) at this path; null removes it. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        synchronized (database) {
            Object plain = value == null ? null : copy(DataSnapshot.MAPPER.convertValue(value, Object.class));
            Map<String, Object> parent = database.root;
            for (int i = 0; i < path.size() - 1; i++) {
                Object next = parent.get(path.get(i));
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    parent.put(path.get(i), next);
                }
                parent = (Map<String, Object>) next;
            }
            if (path.isEmpty()) {
                database.root.clear();
                if (plain instanceof Map)
                    database.root.putAll((Map<String, Object>) plain);
            } else if (plain == null) {
                parent.remove(path.get(path.size() - 1));
            } else {
                parent.put(path.get(path.size() - 1), plain);
            }
            for (Registration registration : database.listeners) {
                if (startsWith(registration.path, path) || startsWith(path, registration.path))
                    registration.notifyValue(valueAt(registration.path));
            }
        }
        // Complete at once; Firebase completes it when the server has the write.
        return Tasks.forResult(null);
    }

    private Object valueAt(List<String> at) {
        Object value = database.root;
        for (String segment : at) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(segment);
        }
        return copy(value);
    }

    // A snapshot keeps its own copy; an empty map is no value, as the tree keeps no empty nodes.
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null)
                    copy.put(String.valueOf(entry.getKey()), child);
            }
            return copy.isEmpty() ? null : copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value)
                copy.add(copy(item));
            return copy;
        }
        return value;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    static class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        void notifyValue(Object value) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(value)));
        }
    }
}
