package heartbeat;

import com.google.android.gms.tasks.Task;

/** Gives the heartbeat header. */
public interface HeartBeatHeaderSource {
    Task<String> getHeartBeatsHeader();
}
