/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: a small working replacement with only the members the app calls.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** A String, Long, Double, Boolean, or a Map of the children; null where nothing is. */
    public Object getValue() {
        return value;
    }
}
