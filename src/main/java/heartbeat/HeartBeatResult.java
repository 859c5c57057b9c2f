package heartbeat;

import java.util.List;

/** One user agent's heartbeats: the agent and its dates. */
public class HeartBeatResult {
    private final String agent;
    private final List<String> dates;

    public HeartBeatResult(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = dates;
    }

    public String getUserAgent() {
        return agent;
    }

    public List<String> getDates() {
        return dates;
    }
}
