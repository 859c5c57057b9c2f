package heartbeat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The heartbeat store. */
public class q_2 {

    public q_2(Context context, String persistenceKey) {
    }

    public void k(long now, String agent) {
    }

    public List<r_2> c() {
        return new ArrayList<>();
    }

    public void b() {
    }

    public boolean i(long now) {
        return false;
    }

    public void g() {
    }
}
