// Stand-in for the Firebase Realtime Database: a listener's error. The in-process tree has no access rules,
// so listeners are never cancelled.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
