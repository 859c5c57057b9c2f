// Stand-in for Firebase Storage: the bucket is a folder on this machine, named by the system property
// firebase.storage.dir (default: target/storage, under the build folder).
package com.google.firebase.storage;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    /** Uploads and downloads run off the main thread, as with the real client. */
    static final Executor worker = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "storage");
        thread.setDaemon(true);
        return thread;
    });

    public static FirebaseStorage getInstance() {
        return instance;
    }

    static File bucket() {
        return new File(System.getProperty("firebase.storage.dir", "target/storage"));
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The retry limits only tune the real client's network retries. */
    public void setMaxDownloadRetryTimeMillis(long millis) {
    }

    public void setMaxUploadRetryTimeMillis(long millis) {
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
    }
}
