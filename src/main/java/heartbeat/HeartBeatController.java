package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import heartbeat.g_2;
import heartbeat.i_2;
import heartbeat.j_2;
import heartbeat.q_2;
import heartbeat.r_2;

/**
 * Every use of the store provider happens under this object's monitor, so buildPayload, b and
 * recordHeartBeat never work on the store at the same time.
 */
public class HeartBeatController implements i_2, j_2 {

    private final Context context;
    private final Provider<q_2> storeProvider;
    private final Set<g_2> listeners;
    private final Executor executor;
    private final Provider<UserAgentPublisher> infoProvider;

    private HeartBeatController(
            Context context,
            String persistenceKey,
            Set<g_2> listeners,
            Provider<UserAgentPublisher> infoProvider,
            Executor executor) {
        // Each get() on this provider builds a new store for the same context and key. No store is
        // built when the controller is constructed.
        this(
                () -> createStore(context, persistenceKey),
                listeners,
                executor,
                infoProvider,
                context);
    }

    /* package */
    HeartBeatController(
            Provider<q_2> storeProvider,
            Set<g_2> listeners,
            Executor executor,
            Provider<UserAgentPublisher> infoProvider,
            Context context) {
        this.storeProvider = storeProvider;
        this.listeners = listeners;
        this.executor = executor;
        this.infoProvider = infoProvider;
        this.context = context;
    }

    /**
     * Registered under HeartBeatController, i_2 and j_2. The executor is declared with the same
     * key that createInstance resolves.
     */
    public static Component<HeartBeatController> component() {
        Qualified<Executor> backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(
                        HeartBeatController.class, i_2.class, j_2.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(g_2.class))
                .add(Dependency.requiredProvider(UserAgentPublisher.class))
                .add(Dependency.required(backgroundExecutor))
                .factory(
                        (container) ->
                                createInstance(
                                        backgroundExecutor, container))
                .build();
    }

    private static HeartBeatController createInstance(
            Qualified<Executor> backgroundExecutor,
            ComponentContainer container) {
        // The result of getPersistenceKey() becomes the persistence key for every store.
        return new HeartBeatController(
                container.get(Context.class),
                container.get(FirebaseApp.class).getPersistenceKey(),
                container.setOf(g_2.class),
                container.getProvider(UserAgentPublisher.class),
                (Executor) container.get(backgroundExecutor));
    }

    /**
     * The list is read and b() is called inside one lock, so no record can land between the two.
     * Before encoding the text is {"heartbeats":[{"agent":…,"dates":[…]}],"version":"2"}. An empty
     * list gives "heartbeats":[].
     */
    private String buildPayload() throws IOException, JSONException {
        synchronized (this) {
            q_2 store = storeProvider.get();
            List<r_2> storedHeartBeats = store.c();

            store.b();

            JSONArray heartBeatsJson = new JSONArray();
            for (int i = 0; i < storedHeartBeats.size(); i++) {
                r_2 heartBeat = storedHeartBeats.get(i);

                JSONObject heartBeatJson = new JSONObject();
                heartBeatJson.put("agent", heartBeat.c());
                heartBeatJson.put("dates", new JSONArray(heartBeat.b()));
                heartBeatsJson.put(heartBeatJson);
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("heartbeats", heartBeatsJson);
            jsonBody.put("version", "2");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Gzip the JSON and encode it as URL-safe Base64 without padding or line breaks
            try (Base64OutputStream base64OutputStream =
                         new Base64OutputStream(outputStream, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                 GZIPOutputStream gzipOutputStream =
                         new GZIPOutputStream(base64OutputStream)) {
                // The streams close in reverse order. Gzip closes first and writes its trailer,
                // then Base64 emits its last group. Only after both does outputStream hold the
                // whole text.
                gzipOutputStream.write(jsonBody.toString().getBytes("UTF-8"));
            }

            // Base64 output is ASCII, so reading it as UTF-8 loses nothing.
            return outputStream.toString("UTF-8");
        }
    }

    private static q_2 createStore(Context applicationContext, String persistenceKey) {
        return new q_2(applicationContext, persistenceKey);
    }

    @Override
    public Task<String> a() {
        // When this context check fails, the task completes with an empty string and the store is
        // not touched.
        if (!androidx.core.os.UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(executor, this::buildPayload);
    }

    @Override
    public synchronized j_2.a_2 b(String heartBeatTag) {
        long now = System.currentTimeMillis();
        q_2 storage = storeProvider.get();
        // g() runs only when i(now) is true. Otherwise NONE is returned and the store is left as
        // is.
        if (storage.i(now)) {
            storage.g();
            return j_2.a_2.GLOBAL;
        }
        return j_2.a_2.NONE;
    }

    public Task<Void> recordHeartBeatAsync() {
        // With no g_2 registered, or when the context check fails, nothing is recorded and the
        // task completes with null.
        if (listeners.size() <= 0) {
            return Tasks.forResult(null);
        }

        if (!androidx.core.os.UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(executor, this::recordHeartBeat);
    }

    private Void recordHeartBeat() {
        synchronized (this) {
            q_2 storage = storeProvider.get();
            long now = System.currentTimeMillis();
            storage.k(now, infoProvider.get().getUserAgent());
        }
        return null;
    }
}
