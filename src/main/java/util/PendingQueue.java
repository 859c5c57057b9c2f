package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Plain values and queues of JSON entries in the app's SharedPreferences. A queue is stored under its
 * key as one JSON object whose values are the entries. Every method locks the class, so the service
 * threads and the main thread never lose each other's changes.
 */
public class PendingQueue {

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized String getPrefString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static synchronized void putPrefString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static synchronized int getPrefInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static synchronized void putPrefInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /** Stores the object as the key's whole queue. */
    public static synchronized void putPrefJson(Context context, String key, JSONObject queue) {
        putPrefString(context, key, queue.toString());
    }

    public static synchronized JSONArray getAll(Context context, String key) throws JSONException {
        JSONObject queue = queue(context, key);
        JSONArray entries = new JSONArray();
        for (Iterator<String> names = queue.keys(); names.hasNext(); ) {
            entries.put(queue.getJSONObject(names.next()));
        }
        return entries;
    }

    public static synchronized void add(Context context, String key, JSONObject entry) throws JSONException {
        JSONObject queue = queue(context, key);
        queue.put(UUID.randomUUID().toString(), entry);
        putPrefJson(context, key, queue);
    }

    /** Drops each entry whose JSON text equals the given entry's. */
    public static synchronized void remove(Context context, String key, JSONObject entry) {
        try {
            JSONObject queue = queue(context, key);
            List<String> equal = new ArrayList<>();
            for (Iterator<String> names = queue.keys(); names.hasNext(); ) {
                String name = names.next();
                if (queue.get(name).toString().equals(entry.toString())) equal.add(name);
            }
            for (String name : equal) queue.remove(name);
            putPrefJson(context, key, queue);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject queue(Context context, String key) throws JSONException {
        String text = getPrefString(context, key);
        return text == null ? new JSONObject() : new JSONObject(text);
    }
}
