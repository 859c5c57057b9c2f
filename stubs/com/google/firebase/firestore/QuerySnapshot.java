// Stand-in for Firebase Firestore (client and server together, in process): a query's result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class QuerySnapshot {
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>();
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>();
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }
}
