// Stand-in for Firebase Functions: one callable function, run in process off the main thread.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpsCallableReference {
    private static final Executor backend = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "functions");
        thread.setDaemon(true);
        return thread;
    });
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Non-map data fails this task; the real client accepts any JSON-encodable value.
        return Tasks.call(backend, () -> new HttpsCallableResult(Backend.run(name, (Map<?, ?>) data)));
    }
}
