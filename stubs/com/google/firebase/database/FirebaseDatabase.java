// Stand-in for Firebase Realtime Database (client and server together, in process): one tree per database,
// kept in memory. Listeners hear of each change on the main looper, as with the real client. While this
// client is online .info/connected is true; goOffline applies the writes queued with onDisconnect().
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    private final Map<String, Object> root = new HashMap<>();
    private final List<Runnable> watchers = new CopyOnWriteArrayList<>();
    private final Map<String, Object> onDisconnect = new HashMap<>();
    private boolean online = true;

    public static FirebaseDatabase getInstance() {
        return getInstance("default");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        return instances.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    /** The real client's disk cache; the stand-in keeps everything in memory anyway. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void goOffline() {
        Map<String, Object> queued;
        synchronized (this) {
            online = false;
            queued = new HashMap<>(onDisconnect);
            onDisconnect.clear();
        }
        write(queued);
    }

    public void goOnline() {
        synchronized (this) {
            online = true;
        }
        write(new HashMap<>());
    }

    synchronized void queueOnDisconnect(Map<String, Object> values) {
        onDisconnect.putAll(values);
    }

    synchronized Object get(String path) {
        if (path.equals(".info/connected")) return online;
        Object node = root;
        for (String key : keys(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return resolve(node);
    }

    /** Writes each value at its path (null removes it), then tells the listeners. */
    Task<Void> write(Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : values.entrySet()) put(keys(e.getKey()), resolve(e.getValue()));
            prune(root);
        }
        for (Runnable watcher : watchers) new Handler(Looper.getMainLooper()).post(watcher);
        return Tasks.forResult(null);
    }

    /** Runs refresh on the main looper now and after each change. */
    void listen(Runnable refresh) {
        watchers.add(refresh);
        new Handler(Looper.getMainLooper()).post(refresh);
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> keys, Object value) {
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (!(node.get(key) instanceof Map)) node.put(key, new HashMap<String, Object>());
            node = (Map<String, Object>) node.get(key);
        }
        node.put(keys.get(keys.size() - 1), value);
    }

    /** Drops null values and the nodes left empty, as the real database holds none. */
    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(v -> v == null || v instanceof Map && prune((Map<String, Object>) v));
        return node.isEmpty();
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    /** A copy as the database stores it: whole numbers as Long, the server's timestamp as now. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) copy.put(e.getKey(), resolve(e.getValue()));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<Object>) value) copy.add(resolve(element));
            return copy;
        }
        return value;
    }
}
