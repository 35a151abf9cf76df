/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry here serves: a small working replacement with only the members the app calls.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One tree in memory for the process, the server's data. Nodes are maps of children by key;
 * leaves are String, Long, Double or Boolean. Maps are never changed once stored, so values
 * handed to listeners stay as they were.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Object root;
    private final List<Query.Watch> watches = new ArrayList<>();
    private int pushCount;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Replaces the node at path; null removes it, and parents left empty go too. */
    void set(List<String> path, Object value) {
        root = with(root, path, 0, normalize(value));
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Whole numbers become Long and ServerValue.TIMESTAMP the current time, as the server stores them. */
    private static Object normalize(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) map.put(String.valueOf(entry.getKey()), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A new key that sorts after every key made before it. */
    String pushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), pushCount++);
    }

    void watch(Query.Watch watch) {
        watches.add(watch);
        watch.update();
    }

    void unwatch(List<String> path, Object listener) {
        watches.removeIf(watch -> watch.isFor(path, listener));
    }

    /** Tells every listener whose query now sees other data. */
    void changed() {
        for (Query.Watch watch : new ArrayList<>(watches)) watch.update();
    }

    /** Listeners are called back later on the main thread, as the real database does. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
