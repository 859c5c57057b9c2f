// Stand-in for Firebase Storage (the bucket is a folder on this machine): an object by path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(this.path + "/" + path.replaceAll("^/+", ""));
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask();
    }

    public Task<Void> getFile(File destination) {
        return Tasks.forResult(null);
    }
}
