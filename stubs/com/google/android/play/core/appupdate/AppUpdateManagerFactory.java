// Stand-in for Play Core's in-app update (the app store is not rebuilt): one update manager per app.
package com.google.android.play.core.appupdate;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class AppUpdateManagerFactory {
    private static final Map<Context, AppUpdateManager> managers = new WeakHashMap<>();

    public static synchronized AppUpdateManager create(Context context) {
        return managers.computeIfAbsent(context.getApplicationContext(), c -> new AppUpdateManager());
    }
}
