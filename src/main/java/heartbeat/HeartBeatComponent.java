package heartbeat;

import com.google.firebase.components.Component;

public class HeartBeatComponent {
    /**
     * Supplies a HeartBeatConsumer instance with no overrides, registered under
     * HeartBeatConsumer.class.
     */
    public static Component<?> createComponent() {
        return Component.intoSet(
                new HeartBeatConsumer() {
                },
                HeartBeatConsumer.class
        );
    }
}
