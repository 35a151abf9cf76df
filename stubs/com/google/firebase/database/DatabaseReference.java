/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: a small working replacement with only the members the app calls.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null, -1);
    }

    /** path may hold several keys separated by '/'. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, join(path));
    }

    /** A reference under a new unique key; nothing is written. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Each value replaces the node at its path, relative to this reference; null removes it. */
    public void updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) db.set(join(entry.getKey()), entry.getValue());
        db.changed();
    }

    public void removeValue() {
        db.set(path, null);
        db.changed();
    }

    private List<String> join(String relative) {
        List<String> joined = new ArrayList<>(path);
        for (String key : relative.split("/")) {
            if (!key.isEmpty()) joined.add(key);
        }
        return joined;
    }
}
