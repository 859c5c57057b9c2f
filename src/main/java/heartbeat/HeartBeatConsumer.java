package heartbeat;

/** A consumer of heartbeats: while one is registered in the component runtime, heartbeats are recorded. */
public interface HeartBeatConsumer {
}
