// The start example. On Robolectric (the Android host) it launches MainActivity and plays the app's Dart
// side: each line of standard input, "METHOD" or "METHOD JSON", goes to the channel com.eltevia as a
// MethodCall and its reply is printed; the calls that the activity makes to the Dart side are printed
// too. It also does the Android system's part that Robolectric leaves out: the services that the app
// starts are created and given their start commands, and the activities that it starts are printed.
// "wait MS" idles for that long; "video NAME" plays the device's video decoder, giving the video that the
// app caches as NAME a plain frame. At the end of input the activity finishes.
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.eltevia.Dart;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Dart dart = new Dart(call -> System.out.println(call.method + " " + call.arguments));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("wait")) {
                idle(Long.parseLong(words[1].trim()), new AtomicBoolean());
                continue;
            }
            if (words[0].equals("video")) {
                Dart.feedVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), words[1].trim()).getPath());
                continue;
            }
            String method = words[0];
            Object arguments = words.length > 1 ? decode(new JSONTokener(words[1]).nextValue()) : null;
            AtomicBoolean replied = new AtomicBoolean();
            dart.executor.dispatch("com.eltevia", new MethodCall(method, arguments), reply -> {
                System.out.println(method + " -> " + reply);
                replied.set(true);
            });
            idle(5000, replied);
            if (!replied.get()) System.out.println(method + " -> no reply");
            idle(200, new AtomicBoolean());
        }
        dart.activity.pause().stop().destroy();
        idle(500, new AtomicBoolean());
    }

    /** Runs the main looper and the services, in step with the clock, until done or ms have passed. */
    private void idle(long ms, AtomicBoolean done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startServices();
            if (done.get()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void startServices() throws Exception {
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("startActivity " + intent);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The value as Flutter's standard codec hands it to Java. */
    private static Object decode(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        if (json instanceof Integer || json instanceof Long) {
            long value = ((Number) json).longValue();
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return json;
    }
}
