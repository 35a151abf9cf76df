/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: a small working replacement with only the members the app calls.
 */
package com.google.firebase.database;

/** The in-memory tree never fails, so nothing makes one. */
public class DatabaseError {
}
