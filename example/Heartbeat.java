// The heartbeat example. On Robolectric it runs the heartbeat library in Firebase's own component runtime,
// beside what its dependencies name (the Context, the FirebaseApp, a user agent and the @Background
// executor), then records a heartbeat, asks for a code and builds the header, and prints them.
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.platforminfo.UserAgentPublisher;

import heartbeat.HeartBeatComponent;
import heartbeat.HeartBeatController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class Heartbeat {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Heartbeat.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits for the task's result: the real Tasks.await refuses the main thread, where this runs. */
    private static <T> T await(Task<T> task) throws InterruptedException {
        while (!task.isComplete()) Thread.sleep(10);
        return task.getResult();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("eltevia").build());
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(app, Context.class))
                .addComponent(Component.of(firebaseApp, FirebaseApp.class))
                .addComponent(Component.of(() -> "fire-android/35 fire-core/21.0.0", UserAgentPublisher.class))
                .addComponent(Component.of(Executors.newSingleThreadExecutor(), Qualified.qualified(Background.class, Executor.class)))
                .addComponent(HeartBeatComponent.createComponent())
                .addComponent(HeartBeatController.component())
                .build();
        HeartBeatController controller = runtime.get(HeartBeatController.class);

        await(controller.recordHeartBeatAsync());
        System.out.println("code: " + controller.getHeartBeatCode("fire-iid"));
        String header = await(controller.getHeartBeatsHeader());
        System.out.println("header: " + header);
        byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        System.out.println("decoded: " + new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), "UTF-8"));
    }
}
