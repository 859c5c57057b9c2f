// Stand-in for Firebase Firestore (client and server together, in process): a document by path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> set(Object data) {
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
        return () -> { };
    }
}
