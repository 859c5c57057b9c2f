/*
 * Checks HeartBeatController against a real HeartBeatStore. It covers recording at most once a
 * day, the header draining what was recorded, the daily code, and the cases that record nothing.
 * Header strings are decoded back to JSON so each test compares the full payload, with EMPTY as
 * the drained form.
 */
package heartbeat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {
    private static final String EMPTY = "{\"heartbeats\":[],\"version\":\"2\"}";
    private final Context context = RuntimeEnvironment.getApplication();

    private HeartBeatController controller(Set<HeartBeatConsumer> consumers) {
        // Runnable::run as the executor runs the async work on the calling thread, so each result
        // is ready when the next line reads it; every header reports the agent fire-test.
        return new HeartBeatController(() -> new HeartBeatStore(context, "key"), consumers, Runnable::run,
                () -> () -> "fire-test", context);
    }

    private HeartBeatController controller() {
        // One consumer with no overrides is enough to turn recording on.
        return controller(Collections.singleton(new HeartBeatConsumer() {
        }));
    }

    private static String decoded(String header) throws Exception {
        // Headers are URL-safe Base64, without padding or line breaks, over gzip, so they are
        // unwrapped in that order and read as UTF-8.
        byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), "UTF-8");
    }

    @Test
    public void recordingOnceADayThenTheHeaderEmptiesTheStore() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        HeartBeatController controller = controller();
        controller.recordHeartBeatAsync();
        // The second record on the same UTC day adds no date, so the header holds one entry;
        // reading it then empties the store.
        controller.recordHeartBeatAsync();
        assertEquals("{\"heartbeats\":[{\"agent\":\"fire-test\",\"dates\":[\"" + format.format(new Date()) + "\"]}],\"version\":\"2\"}",
                decoded(controller.getHeartBeatsHeader().getResult()));
        assertEquals(EMPTY, decoded(controller.getHeartBeatsHeader().getResult()));
    }

    @Test
    public void theCodeIsGlobalOnceADay() {
        HeartBeatController controller = controller();
        // The first check of a day answers GLOBAL, and a second on the same day answers NONE.
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, controller.getHeartBeatCode("fire-iid"));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, controller.getHeartBeatCode("fire-iid"));
    }

    @Test
    public void nothingIsRecordedWithoutAConsumer() throws Exception {
        HeartBeatController controller = controller(Collections.emptySet());
        controller.recordHeartBeatAsync();
        assertEquals(EMPTY, decoded(controller.getHeartBeatsHeader().getResult()));
    }

    @Test
    public void aLockedUserGetsNoHeaderAndRecordsNothing() throws Exception {
        HeartBeatController controller = controller();
        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(false);
        controller.recordHeartBeatAsync();
        // A locked user gets an empty string, not an encoded empty list; after unlocking the
        // header is EMPTY, so the record made while locked was dropped rather than held back.
        assertEquals("", controller.getHeartBeatsHeader().getResult());
        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(true);
        assertEquals(EMPTY, decoded(controller.getHeartBeatsHeader().getResult()));
    }
}
