// Stand-in for Firebase Storage (the bucket is a folder on this machine): an object by path. Its metadata
// is kept beside it, as JSON in <object>.metadata.json.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference((this.path + "/" + path).replaceAll("/+", "/").replaceAll("^/", ""));
    }

    File object() {
        return new File(FirebaseStorage.bucket(), path);
    }

    /** Copies a file: Uri's file into the bucket, off the main thread. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        FirebaseStorage.worker.execute(() -> task.run(new File(uri.getPath()), object(), metadata));
        return task;
    }

    /** Copies the object into the file; fails with ERROR_OBJECT_NOT_FOUND when there is none. */
    public Task<Void> getFile(File destination) {
        return Tasks.call(FirebaseStorage.worker, () -> {
            if (!object().isFile()) {
                throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, new FileNotFoundException(path));
            }
            try {
                Files.copy(object().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new StorageException(StorageException.ERROR_UNKNOWN, e);
            }
            return null;
        });
    }
}
