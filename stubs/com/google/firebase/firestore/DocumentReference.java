// Stand-in for Firebase Firestore (client and server together, in process): a document by path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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

    /** Replaces the document. */
    public Task<Void> set(Object data) {
        return db.write(path, stored -> merge(null, asMap(data)));
    }

    /** Merges the given fields, and the fields of maps within them, into the stored ones. */
    public Task<Void> set(Object data, SetOptions options) {
        return db.write(path, stored -> merge(stored, asMap(data)));
    }

    /** Changes the given fields of an existing document. */
    public Task<Void> update(Map<String, Object> data) {
        return db.write(path, stored -> {
            if (stored == null) throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            Map<String, Object> next = new HashMap<>(stored);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                next.put(e.getKey(), resolve(e.getValue(), stored.get(e.getKey())));
            }
            return next;
        });
    }

    public Task<Void> delete() {
        return db.write(path, stored -> null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(db.read(path));
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot[] last = {null};
        return db.listen(() -> {
            DocumentSnapshot now = db.read(path);
            if (last[0] != null && Objects.equals(last[0].data, now.data)) return;
            last[0] = now;
            listener.onEvent(now, null);
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        return (Map<String, Object>) data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> stored, Map<String, Object> given) {
        Map<String, Object> next = stored == null ? new HashMap<>() : new HashMap<>(stored);
        for (Map.Entry<String, Object> e : given.entrySet()) {
            Object old = next.get(e.getKey());
            next.put(e.getKey(), e.getValue() instanceof Map && old instanceof Map
                    ? merge((Map<String, Object>) old, (Map<String, Object>) e.getValue())
                    : resolve(e.getValue(), old));
        }
        return next;
    }

    /** The value to store for a given one: a copy, or the result of a FieldValue on the stored value. */
    private static Object resolve(Object given, Object stored) {
        return given instanceof FieldValue ? ((FieldValue) given).applyTo(stored) : FirebaseFirestore.copy(given);
    }
}
