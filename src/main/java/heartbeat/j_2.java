package heartbeat;

/** Gives the heartbeat code for a tag. */
public interface j_2 {
    a_2 b(String heartBeatTag);

    enum a_2 {
        NONE,
        GLOBAL
    }
}
