// Stand-in for Firebase Firestore (client and server together, in process): a query on one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    final FirebaseFirestore db;
    final String path;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    public Query where(Filter filter) {
        return this;
    }

    public Query orderBy(String field, Direction direction) {
        return this;
    }

    public Query startAfter(Object... values) {
        return this;
    }

    public Query limit(long limit) {
        return this;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot());
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        return () -> { };
    }
}
