/*
 * Checks the Realtime Database jobs and the connection service that marks a user online. Tests
 * read the tree back with Dart.rtValue and the notification with id 3 from NotificationManager.
 * The service is driven by hand with startedService, which takes each start request the activity
 * made and delivers it to one ServiceController. The online test runs start, going offline and
 * activity teardown in that order against the same controller.
 */
package com.eltevia;

import static com.eltevia.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.eltevia.connection.ConnectionService;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private final Dart dart = new Dart();
    private final FirebaseDatabase rt = FirebaseDatabase.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Null when no notification with id 3 is showing.
     */
    private android.app.Notification connected() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
    }

    /** Plays the system: the connection service that the activity asked for gets its start command. */
    private ServiceController<ConnectionService> startedService(int extra, ServiceController<ConnectionService> running) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(extra, intent.getIntExtra("startService", 0));
        // The first start builds and creates the service, and later starts reuse the running
        // controller so one instance sees every command. The extra doubles as the startId, and a
        // missing extra reads as 0, which fails the check.
        ServiceController<ConnectionService> service = running != null ? running
                : Robolectric.buildService(ConnectionService.class, intent).create();
        return service.withIntent(intent).startCommand(0, extra);
    }

    @Test
    public void saveTokenStoresTheToken() {
        assertEquals(true, dart.call("saveToken", map("userHash", "h5", "token", "t5")));
        assertEquals("t5", Dart.rtValue("token/h5"));
    }

    @Test
    public void remRTRemovesTheNodeAtThePath() {
        rt.getReference("upload/h5").setValue(map("a-webp", 1, "b-webp", 2));
        assertEquals(true, dart.call("remRT", "upload/h5/a-webp"));
        // The removed node is gone; its sibling reads back as 2L because the database stores whole
        // numbers as Long.
        assertEquals(map("b-webp", 2L), Dart.rtValue("upload/h5"));
        // An empty path is refused with false and the tree stays unchanged; a write at an empty
        // path would clear the whole root in FirebaseDatabase.put.
        assertEquals(false, dart.call("remRT", ""));
        assertEquals(map("b-webp", 2L), Dart.rtValue("upload/h5"));
    }

    @Test
    public void connectionServiceKeepsTheUserOnlineUntilTheClientGoesOffline() {
        // The user hash is stored in preferences before the start, and the online node below is
        // read under that hash.
        dart.call("putPrefString", map("key", "userHash", "val", "h6"));
        assertEquals(true, dart.call("startConnectionService", null));
        ServiceController<ConnectionService> service = startedService(1, null);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Map<?, ?> online = (Map<?, ?>) Dart.rtValue("userOnline/h6");
        assertEquals(1L, online.get("o"));
        assertEquals("1.0.0", online.get("v"));
        // c is in seconds, within 5 of now, while d below is in milliseconds.
        assertEquals(System.currentTimeMillis() / 1000.0, (Long) online.get("c"), 5);
        assertEquals("Connected", connected().extras.getString("android.title"));
        // goOffline applies the writes queued with onDisconnect; after it, o reads 0, d is set and
        // the Connected notification is gone.
        rt.goOffline();
        try {
            Map<?, ?> offline = (Map<?, ?>) Dart.rtValue("userOnline/h6");
            assertEquals(0L, offline.get("o"));
            assertEquals(System.currentTimeMillis(), (Long) offline.get("d"), 5000);
            assertNull(connected());
        } finally {
            // Restored even if an assert fails, since the database instance lives in a static map
            // and would otherwise stay offline.
            rt.goOnline();
        }
        // Tearing the activity down sends a second start with extra 2, after which the service has
        // stopped itself and left the foreground.
        dart.activity.pause().stop().destroy();
        startedService(2, service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void sendNotificationConnectedShowsItWithoutReply() {
        // No reply is sent, yet the notification is still posted.
        assertEquals(Dart.NO_REPLY, dart.call("sendNotificationConnected", null));
        assertEquals("Connected", connected().extras.getString("android.title"));
    }
}
