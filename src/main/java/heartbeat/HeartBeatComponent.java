package heartbeat;

import com.google.firebase.components.Component;

import heartbeat.g_2;

public class HeartBeatComponent {
    /**
     * Supplies a g_2 instance with no overrides, registered under g_2.class.
     */
    public static Component<?> createComponent() {
        return Component.intoSet(
                new g_2() {
                },
                g_2.class
        );
    }
}
