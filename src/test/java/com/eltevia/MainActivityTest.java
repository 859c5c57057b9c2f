/*
 * Checks the method-channel answers reached through Dart.call: preference reads and writes, the
 * update path with and without an offered update, and the reply for an unknown method. It also
 * holds the map helper that the other test classes import.
 */
package com.eltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Dart dart = new Dart();

    /**
     * Builds a HashMap from alternating keys and values. Keys must be Strings, an odd count throws
     * ArrayIndexOutOfBoundsException, a repeated key keeps its last value and null values are
     * allowed.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void prefsComeBackAsStored() {
        assertEquals(true, dart.call("putPrefString", map("key", "userHash", "val", "abc")));
        assertEquals("abc", dart.call("getPrefString", map("key", "userHash")));
        assertEquals(true, dart.call("putPrefInt", map("key", "count", "val", 42)));
        assertEquals(42, dart.call("getPrefInt", map("key", "count")));
        // 5000000000 is past the int range, so putPrefInt answers false; an unset key reads back
        // as 0.
        assertEquals(false, dart.call("putPrefInt", map("key", "count", "val", 5000000000L)));
        assertEquals(0, dart.call("getPrefInt", map("key", "unset")));
    }

    @Test
    public void installAppUpdateOpensTheStorePageWithoutAnUpdate() {
        assertEquals(true, dart.call("installAppUpdate", null));
        Dart.idleUntil(() -> false, 100);
        Intent intent = shadowOf(dart.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.eltevia", intent.getDataString());
    }

    @Test
    public void installAppUpdateStartsTheImmediateFlowWhenOffered() {
        // create keys managers by application context, so this is the same manager any create call
        // in the app returns; offering an update makes the immediate flow show instead of the
        // store page.
        AppUpdateManager store = AppUpdateManagerFactory.create(dart.activity.get());
        store.setUpdateAvailable(2);
        assertEquals(true, dart.call("installAppUpdate", null));
        Dart.idleUntil(() -> false, 100);
        assertTrue(store.isImmediateFlowVisible());
        assertNull(shadowOf(dart.activity.get()).getNextStartedActivity());
    }

    @Test
    public void unknownMethodGetsNoReply() {
        assertEquals(Dart.NO_REPLY, dart.call("noSuchMethod", null));
    }
}
