// Stand-in for Firebase Firestore (client and server together, in process): a stored document's fields at
// one time.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A new mutable map each time; null for a missing document. */
    public Map<String, Object> getData() {
        return FirebaseFirestore.copyMap(data);
    }

    public String getId() {
        return id;
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }
}
