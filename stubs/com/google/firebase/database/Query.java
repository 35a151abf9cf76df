/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: a small working replacement with only the members the app calls.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds ordered, filtered views of the in-memory tree and keeps listeners on them: each change
 * makes every watch recompute result() and post only what differs to the main thread.
 */
public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equal;
    private final int last;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equal, int last) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.last = last;
    }

    public Query orderByChild(String child) {
        return new Query(db, path, child, equal, last);
    }

    /**
     * Only a String can be matched in this stub, while the real Query also has equalTo overloads
     * for double and boolean values.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, last);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, equal, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(result());
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.watch(new Watch(listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.watch(new Watch(null, listener));
        return listener;
    }

    /** Stops the listener on every query at this location, as a removal through the reference does. */
    public void removeEventListener(ValueEventListener listener) {
        db.unwatch(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unwatch(path, listener);
    }

    /** What the query sees now: the node, or those of its children that match, in the query's order. */
    Object result() {
        Object node = db.get(path);
        if (!(node instanceof Map) || (orderBy == null && equal == null && last < 0)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) children.sort((a, b) -> compare(field(a.getValue()), field(b.getValue())));
        if (equal != null) children.removeIf(child -> !equal.equals(field(child.getValue())));
        if (last >= 0 && children.size() > last) children = children.subList(children.size() - last, children.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) out.put(child.getKey(), child.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object field(Object child) {
        return child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
    }

    /** The server's order: missing first, then booleans, numbers, strings and nodes. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    /** A listener kept until it is removed, told of each change its query sees. */
    class Watch {
        private final ValueEventListener value;
        private final ChildEventListener child;
        /** The value last delivered; the watch itself until the first call, so that one is always made. */
        private Object seen = this;
        private Set<String> seenKeys = new HashSet<>();

        Watch(ValueEventListener value, ChildEventListener child) {
            this.value = value;
            this.child = child;
        }

        boolean isFor(List<String> at, Object listener) {
            return path.equals(at) && (value == listener || child == listener);
        }

        void update() {
            Object now = result();
            if (value != null) {
                if (!Objects.equals(now, seen)) {
                    DataSnapshot snapshot = new DataSnapshot(now);
                    FirebaseDatabase.post(() -> value.onDataChange(snapshot));
                }
                seen = now;
                return;
            }
            // Child listeners only ever get onChildAdded here, for keys not seen before; unlike
            // the real database, removals, changes and moves never reach onChildRemoved,
            // onChildChanged or onChildMoved.
            Map<String, Object> children = now instanceof Map ? (Map<String, Object>) now : new LinkedHashMap<>();
            String previous = null;
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                if (!seenKeys.contains(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getValue());
                    String before = previous;
                    FirebaseDatabase.post(() -> child.onChildAdded(snapshot, before));
                }
                previous = entry.getKey();
            }
            seenKeys = new HashSet<>(children.keySet());
        }
    }
}
