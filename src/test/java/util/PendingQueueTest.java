/*
 * Checks PendingQueue's queues kept under keys such as filesToUpload: concurrent adds must lose no
 * entry, and remove must match entries by content.
 */
package util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PendingQueueTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject entry(int n) throws Exception {
        return new JSONObject().put("compressedFileName", "f" + n + ".webp").put("n", n);
    }

    @Test
    public void twoThreadsAddingAtOnceLoseNothing() throws Exception {
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            // Bases 0 and 100 keep the two threads' n values apart, at 0-49 and 100-149.
            int base = t * 100;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    try {
                        PendingQueue.add(context, "filesToUpload", entry(base + i));
                    } catch (Exception e) {
                        // A Runnable cannot throw checked exceptions; a failure ends that thread,
                        // and the count below then comes up short.
                        throw new IllegalStateException(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        JSONArray all = PendingQueue.getAll(context, "filesToUpload");
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < all.length(); i++) seen.add(all.getJSONObject(i).getInt("n"));
        // All 100 distinct n values must be present; an update lost between the threads would
        // leave fewer.
        assertEquals(100, seen.size());
    }

    @Test
    public void removeDropsExactlyTheEqualEntries() throws Exception {
        PendingQueue.putPrefJson(context, "filesToCompress",
                new JSONObject().put("a", entry(1)).put("b", entry(2)));
        // entry(1) now appears twice, once from the seeded object under a and once added. Removing
        // it drops both copies, matched by content since each entry call builds a new object, and
        // leaves only entry(2).
        PendingQueue.add(context, "filesToCompress", entry(1));
        PendingQueue.remove(context, "filesToCompress", entry(1));
        JSONArray left = PendingQueue.getAll(context, "filesToCompress");
        assertEquals(1, left.length());
        assertEquals(entry(2).toString(), left.getJSONObject(0).toString());
        // An unset key gives an empty array, not null.
        assertEquals(0, PendingQueue.getAll(context, "unset").length());
    }
}
