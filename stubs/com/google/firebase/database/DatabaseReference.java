package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Firebase Realtime Database's reference (see FirebaseDatabase): a path in the tree. */
public class DatabaseReference {

    private static long lastPushKey;
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(database, path + "/" + key);
    }

    /** A child whose key sorts after earlier ones, as Firebase's push keys do. */
    public DatabaseReference push() {
        lastPushKey = Math.max(lastPushKey + 1, System.currentTimeMillis());
        return child("-" + lastPushKey);
    }

    public void setValue(Object value) {
        database.set(path, value);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(database.get(path)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listeners.put(listener, path);
        // Calls back within this call; Firebase calls back later, on the main thread.
        listener.onDataChange(new DataSnapshot(database.get(path)));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }
}
