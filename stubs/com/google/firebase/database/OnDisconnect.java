// Stand-in for Firebase Realtime Database (client and server together, in process): writes that the server
// makes when this client goes offline.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class OnDisconnect {
    private final DatabaseReference reference;

    OnDisconnect(DatabaseReference reference) {
        this.reference = reference;
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        reference.db.queueOnDisconnect(reference.below(update));
        return Tasks.forResult(null);
    }
}
