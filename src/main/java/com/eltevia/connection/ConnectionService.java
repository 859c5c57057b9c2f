/*
 * Runs the app's connection presence as a started service. Each start command reads the
 * "startService" extra and moves the service into or out of the foreground. The static notify and
 * stopNotification let other code update or cancel the service's notification without holding the
 * service. All three notifications are built by buildNotification on the same channel and under
 * the same id.
 */
package com.eltevia.connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.eltevia.MainActivity;
import com.eltevia.R;

/**
 * Keeps the app's presence in the realtime database while it runs in the foreground. The start extra
 * "startService" 1 enters the foreground and starts MainActivity.observeConnection(), once for the
 * service's life; 2 leaves the foreground and stops the service.
 */
public class ConnectionService extends Service {
    /**
     * notify posts under this same id as startForeground, so "Connected" updates the foreground
     * notification in place instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 3;
    /**
     * Set on the first start command 1 and never cleared, so observeConnection runs at most once
     * per service instance; a new instance after stopSelf starts observing again.
     */
    private boolean observing = false;

    /** Shows that the app is connected. */
    public static void notify(Context context) {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, buildNotification(context, "Connected"));
    }

    public static void stopNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    private static Notification buildNotification(Context context, String title) {
        // Notification channels exist only from API 26; creating one whose id already exists is
        // allowed, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.eltevia", "jp", NotificationManager.IMPORTANCE_DEFAULT);
            // No sound, so the frequent connection updates stay silent.
            channel.setSound(null, null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "com.eltevia")
                .setSmallIcon(R.drawable.ic_stat_jp4)
                .setContentTitle(title)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent; it is read as 0, which takes neither branch.
        int start = intent == null ? 0 : intent.getIntExtra("startService", 0);
        if (start == 1) {
            startForeground(NOTIFICATION_ID, buildNotification(this, "Connecting..."));
            if (!observing) {
                observing = true;
                MainActivity.Companion.observeConnection();
            }
        } else if (start == 2) {
            stopForeground(true);
            stopSelf();
        }
        // If the process is killed, the system does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
