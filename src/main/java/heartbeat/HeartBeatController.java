package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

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

/**
 * Every use of the store provider happens under this object's monitor, so buildPayload,
 * getHeartBeatCode and recordHeartBeat never work on the store at the same time.
 */
public class HeartBeatController implements HeartBeatHeaderSource, HeartBeatInfo {

    private final Context context;
    private final Provider<HeartBeatStore> storeProvider;
    private final Set<HeartBeatConsumer> consumers;
    private final Executor executor;
    private final Provider<UserAgentPublisher> infoProvider;

    private HeartBeatController(
            Context context,
            String persistenceKey,
            Set<HeartBeatConsumer> consumers,
            Provider<UserAgentPublisher> infoProvider,
            Executor executor) {
        // Each get() on this provider builds a new store for the same context and key. No store is
        // built when the controller is constructed.
        this(
                () -> createStore(context, persistenceKey),
                consumers,
                executor,
                infoProvider,
                context);
    }

    /* package */
    HeartBeatController(
            Provider<HeartBeatStore> storeProvider,
            Set<HeartBeatConsumer> consumers,
            Executor executor,
            Provider<UserAgentPublisher> infoProvider,
            Context context) {
        this.storeProvider = storeProvider;
        this.consumers = consumers;
        this.executor = executor;
        this.infoProvider = infoProvider;
        this.context = context;
    }

    /**
     * Registered under HeartBeatController, HeartBeatHeaderSource and HeartBeatInfo. The executor is
     * declared with the same key that createInstance resolves.
     */
    public static Component<HeartBeatController> component() {
        Qualified<Executor> backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(
                        HeartBeatController.class, HeartBeatHeaderSource.class, HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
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
                container.setOf(HeartBeatConsumer.class),
                container.getProvider(UserAgentPublisher.class),
                container.get(backgroundExecutor));
    }

    /**
     * The list is read and deleteAllHeartBeats() is called inside one lock, so no record can land
     * between the two. Before encoding the text is
     * {"heartbeats":[{"agent":…,"dates":[…]}],"version":"2"}. An empty list gives "heartbeats":[].
     */
    private String buildPayload() throws IOException, JSONException {
        synchronized (this) {
            HeartBeatStore store = storeProvider.get();
            List<HeartBeatResult> storedHeartBeats = store.getAllHeartBeats();

            store.deleteAllHeartBeats();

            JSONArray heartBeatsJson = new JSONArray();
            for (int i = 0; i < storedHeartBeats.size(); i++) {
                HeartBeatResult heartBeat = storedHeartBeats.get(i);

                JSONObject heartBeatJson = new JSONObject();
                heartBeatJson.put("agent", heartBeat.getUserAgent());
                heartBeatJson.put("dates", new JSONArray(heartBeat.getDates()));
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

    private static HeartBeatStore createStore(Context applicationContext, String persistenceKey) {
        return new HeartBeatStore(applicationContext, persistenceKey);
    }

    @Override
    public Task<String> getHeartBeatsHeader() {
        // When this context check fails, the task completes with an empty string and the store is
        // not touched.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(executor, this::buildPayload);
    }

    @Override
    public synchronized HeartBeat getHeartBeatCode(String heartBeatTag) {
        long now = System.currentTimeMillis();
        HeartBeatStore storage = storeProvider.get();
        // updateGlobalHeartBeat() runs only when shouldSendGlobalHeartBeat(now) is true. Otherwise NONE is returned and the store is left as
        // is.
        if (storage.shouldSendGlobalHeartBeat(now)) {
            storage.updateGlobalHeartBeat();
            return HeartBeat.GLOBAL;
        }
        return HeartBeat.NONE;
    }

    public Task<Void> recordHeartBeatAsync() {
        // With no consumer registered, or when the context check fails, nothing is recorded and the
        // task completes with null.
        if (consumers.size() <= 0) {
            return Tasks.forResult(null);
        }

        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(executor, this::recordHeartBeat);
    }

    private Void recordHeartBeat() {
        synchronized (this) {
            HeartBeatStore storage = storeProvider.get();
            long now = System.currentTimeMillis();
            storage.storeHeartBeat(now, infoProvider.get().getUserAgent());
        }
        return null;
    }
}
