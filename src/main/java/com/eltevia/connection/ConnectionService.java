package com.eltevia.connection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ConnectionService extends Service {

    public static void notify(Context context) {
    }

    public static void stopNotification(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
