// Stand-in for Firebase Realtime Database (client and server together, in process): a node by path.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {
    final FirebaseDatabase db;
    final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, String.join("/", FirebaseDatabase.keys(this.path + "/" + path)));
    }

    /** Null removes the node. */
    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, value));
    }

    /** Each key is a path below this node; a null value removes that node. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return db.write(below(update));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** The listener hears the value at once, then after each change to it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Object[] last = {this};
        db.listen(() -> {
            Object value = db.get(path);
            if (last[0] != this && Objects.equals(last[0], value)) return;
            last[0] = value;
            listener.onDataChange(new DataSnapshot(value));
        });
        return listener;
    }

    Map<String, Object> below(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) values.put(path + "/" + e.getKey(), e.getValue());
        return values;
    }
}
