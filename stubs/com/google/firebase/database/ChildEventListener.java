/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: a small working replacement with only the members the app calls.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
