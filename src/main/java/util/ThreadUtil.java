package util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.eltevia.MainActivity;

public class ThreadUtil {

    /** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app's version name, as its manifest gives it. */
    public static String getVersion() {
        Context context = MainActivity.thisMainActivity;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Now, in whole seconds since the epoch. */
    public static int currentTimestamp(Context context) {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
