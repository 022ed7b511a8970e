// Stand-in for the Firebase Realtime Database: hears the value at a path, at once and after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
