// Stand-in for Firebase Storage (the bucket is a folder on this machine): an upload in progress. The file
// is copied in chunks; progress listeners, like the Task's, run on the main looper.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    void run(File from, File to, StorageMetadata metadata) {
        long total = from.length();
        long done = 0;
        try (InputStream in = new FileInputStream(from)) {
            to.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] chunk = new byte[64 * 1024];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                    done += n;
                    TaskSnapshot progress = new TaskSnapshot(done, total);
                    for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                        new Handler(Looper.getMainLooper()).post(() -> l.onProgress(progress));
                    }
                }
            }
            JSONObject json = new JSONObject().put("contentType", metadata.contentType)
                    .put("customMetadata", new JSONObject(metadata.customMetadata));
            Files.write(new File(to.getPath() + ".metadata.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            complete(new TaskSnapshot(done, total), null);
        } catch (IOException | org.json.JSONException e) {
            complete(null, new StorageException(StorageException.ERROR_UNKNOWN, e));
        }
    }

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
