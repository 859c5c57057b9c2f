package heartbeat;

import com.google.android.gms.tasks.Task;

/** Gives the heartbeat header. */
public interface i_2 {
    Task<String> a();
}
