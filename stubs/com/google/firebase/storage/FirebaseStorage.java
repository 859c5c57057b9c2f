// Stand-in for Firebase Storage (the bucket is a folder on this machine): the storage client.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
    }

    public void setMaxUploadRetryTimeMillis(long millis) {
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
    }
}
