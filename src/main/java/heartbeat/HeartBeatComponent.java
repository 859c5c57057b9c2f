package heartbeat;

import i5.c_2;

import heartbeat.g_2;

public class HeartBeatComponent {
    /**
     * Supplies a g_2 instance with no overrides, registered under g_2.class.
     */
    public static c_2<?> createComponent() {
        return c_2.l(
                new g_2() {
                },
                g_2.class
        );
    }
}
