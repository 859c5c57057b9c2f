// Stand-in for Firebase Firestore (client and server together, in process): the database. One store of
// documents by path for every getInstance(), kept in memory; snapshot listeners hear of each write on the
// main looper, as with the real client.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Runnable> watchers = new CopyOnWriteArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    /** Local indexes only speed up the real client's cache. */
    public Task<Void> setIndexConfiguration(String json) {
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path.replaceAll("^/+", ""));
    }

    public DocumentReference document(String path) {
        String clean = path.replaceAll("^/+", "");
        if (clean.split("/", -1).length % 2 != 0 || clean.contains("//") || clean.endsWith("/")) {
            throw new IllegalArgumentException("Invalid document reference: " + path);
        }
        return new DocumentReference(this, clean);
    }

    interface Change {
        Map<String, Object> apply(Map<String, Object> stored) throws FirebaseFirestoreException;
    }

    /** Replaces a document's stored fields (null: none) with what the change makes of them. */
    Task<Void> write(String path, Change change) {
        try {
            synchronized (this) {
                Map<String, Object> next = change.apply(documents.get(path));
                if (next == null) documents.remove(path);
                else documents.put(path, next);
            }
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
        for (Runnable watcher : watchers) post(watcher);
        return Tasks.forResult(null);
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), copyMap(documents.get(path)));
    }

    /** The documents directly in a collection, by id. */
    synchronized List<DocumentSnapshot> documentsIn(String collection) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (String path : documents.keySet()) {
            if (path.substring(0, path.lastIndexOf('/')).equals(collection)) found.add(read(path));
        }
        return found;
    }

    /** Runs refresh on the main looper now and after each write, until the registration is removed. */
    ListenerRegistration listen(Runnable refresh) {
        AtomicBoolean live = new AtomicBoolean(true);
        Runnable watcher = () -> {
            if (live.get()) refresh.run();
        };
        watchers.add(watcher);
        post(watcher);
        return () -> {
            live.set(false);
            watchers.remove(watcher);
        };
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A deep copy, so that no caller shares the stored maps and lists. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<Object>) value) list.add(copy(element));
            return list;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        if (map == null) return null;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }
}
