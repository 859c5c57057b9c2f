package heartbeat;

/** Gives the heartbeat code for a tag. */
public interface HeartBeatInfo {
    HeartBeat getHeartBeatCode(String heartBeatTag);

    enum HeartBeat {
        NONE,
        GLOBAL
    }
}
