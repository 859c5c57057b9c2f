// Stand-in for Firebase's FirebaseApp: the default app of this process, with its persistence key.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    /** The default app's key, as Firebase builds it: its name and the app's package. */
    public String getPersistenceKey() {
        return "[DEFAULT]+" + context.getPackageName();
    }
}
