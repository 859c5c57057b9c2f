package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The heartbeat store, in the app's SharedPreferences named after the persistence key: under each user
 * agent the UTC dates (yyyy-MM-dd) of its heartbeats, and under GLOBAL_KEY the date of the last global
 * heartbeat.
 */
public class HeartBeatStore {
    private static final String GLOBAL_KEY = "fire-global";
    private final SharedPreferences prefs;

    public HeartBeatStore(Context context, String persistenceKey) {
        prefs = context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Records now's date for the agent, unless a heartbeat of that date is stored already. */
    public synchronized void storeHeartBeat(long now, String agent) {
        String today = date(now);
        for (HeartBeatResult heartBeat : getAllHeartBeats()) {
            if (heartBeat.getDates().contains(today)) return;
        }
        Set<String> dates = new HashSet<>(prefs.getStringSet(agent, new HashSet<>()));
        dates.add(today);
        prefs.edit().putStringSet(agent, dates).commit();
    }

    /** One entry per agent with dates, the dates in order. */
    @SuppressWarnings("unchecked")
    public synchronized List<HeartBeatResult> getAllHeartBeats() {
        List<HeartBeatResult> heartBeats = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().equals(GLOBAL_KEY)) continue;
            List<String> dates = new ArrayList<>((Set<String>) e.getValue());
            dates.sort(null);
            heartBeats.add(new HeartBeatResult(e.getKey(), dates));
        }
        return heartBeats;
    }

    /** Deletes every agent's heartbeats. */
    public synchronized void deleteAllHeartBeats() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals(GLOBAL_KEY)) editor.remove(key);
        }
        editor.commit();
    }

    /** True when no global heartbeat has been marked on now's date. */
    public synchronized boolean shouldSendGlobalHeartBeat(long now) {
        return !date(now).equals(prefs.getString(GLOBAL_KEY, null));
    }

    /** Marks today as the date of the last global heartbeat. */
    public synchronized void updateGlobalHeartBeat() {
        prefs.edit().putString(GLOBAL_KEY, date(System.currentTimeMillis())).commit();
    }
}
