// The heartbeat example. On Robolectric it does what Firebase's component runtime does with the heartbeat
// library: it reads the two components, gives the controller's factory a container that holds what its
// dependencies name (the Context, the FirebaseApp, the set of consumers, a user agent and an executor),
// then records a heartbeat, asks for a code and builds the header, and prints them.
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<Qualified<?>, Object> provided = new HashMap<>();
        ComponentContainer container = new ComponentContainer() {
            @Override
            public <T> T get(Qualified<T> anInterface) {
                return (T) provided.get(anInterface);
            }

            @Override
            public <T> Set<T> setOf(Qualified<T> anInterface) {
                return (Set<T>) provided.getOrDefault(anInterface, new HashSet<>());
            }

            @Override
            public <T> Provider<T> getProvider(Qualified<T> anInterface) {
                return () -> get(anInterface);
            }
        };
        provided.put(Qualified.unqualified(Context.class), app);
        provided.put(Qualified.unqualified(FirebaseApp.class), FirebaseApp.initializeApp(app));
        provided.put(Qualified.unqualified(UserAgentPublisher.class), (UserAgentPublisher) () -> "fire-android/35 fire-core/21.0.0");
        provided.put(Qualified.qualified(Background.class, Executor.class), Executors.newSingleThreadExecutor());
        Component<?> consumer = HeartBeatComponent.createComponent();
        for (Class<?> anInterface : consumer.getProvidedInterfaces()) {
            Set<Object> set = (Set<Object>) provided.computeIfAbsent(Qualified.unqualified(anInterface), q -> new HashSet<>());
            set.add(consumer.getFactory().create(container));
        }
        Component<HeartBeatController> component = HeartBeatController.component();
        for (Dependency dependency : component.getDependencies()) {
            if (!provided.containsKey(dependency.getInterface())) throw new IllegalStateException("missing " + dependency.getInterface());
        }
        HeartBeatController controller = component.getFactory().create(container);

        Tasks.await(controller.recordHeartBeatAsync());
        System.out.println("code: " + controller.b("fire-iid"));
        String header = Tasks.await(controller.a());
        System.out.println("header: " + header);
        byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        System.out.println("decoded: " + new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), "UTF-8"));
    }
}
