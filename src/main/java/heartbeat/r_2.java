package heartbeat;

import java.util.List;

/** One user agent's heartbeats: the agent and its dates. */
public class r_2 {
    private final String agent;
    private final List<String> dates;

    public r_2(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = dates;
    }

    public String c() {
        return agent;
    }

    public List<String> b() {
        return dates;
    }
}
