/*
 * Moves files through two persistent queues kept by PendingQueue, "filesToCompress" and then
 * "filesToUpload", and uploads each prepared file to Firebase Storage while writing an upload time
 * under the same user path through MainActivity.rtDef. Three handler threads pass work along: the
 * check handler reads both queues and either wakes the compress and upload handlers or stops the
 * service once both are empty. compressFile turns each compress entry into one or two upload
 * entries, and uploadPendingFiles starts every queued upload, waits for all of them, then asks for
 * another check. onStartCommand must set running first, because uploadPendingFiles does nothing
 * while it is false; the static name maps stop the same file from being processed twice within one
 * process.
 */
package app.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.eltevia.MainActivity;
import com.eltevia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import util.PendingQueue;
import util.ThreadUtil;

public class UploadService extends Service {

    /**
     * The three handlers are created in onCreate and are null until then; their loopers are quit
     * in onDestroy.
     */
    private UploadHandler uploadHandler;
    private CompressHandler compressHandler;
    private CheckHandler checkHandler;
    /**
     * Shared by every instance and built lazily by the first uploadFile call, with the maximum
     * upload retry time set to one day.
     */
    static StorageReference storage;
    /**
     * Names are added when compressFile starts and nothing in this class removes them, so a name
     * that has been tried once is skipped for the rest of the process.
     */
    private static HashMap<String, Integer> compressingNames = new HashMap<>();
    /**
     * Holds the names of uploads that have been started; only a failure with the retry-limit error
     * code removes a name, so that the entry can be uploaded again.
     */
    private static HashMap<String, Integer> uploadingNames = new HashMap<>();
    /**
     * Set by onStartCommand and cleared whenever the service stops itself; uploadPendingFiles
     * returns at once while it is false.
     */
    boolean running = false;

    public UploadService() {
    }

    /**
     * Before API 26 nothing is registered and the channel id passed to the builder has no effect;
     * lights, vibration and sound are turned off so that the frequent progress updates stay
     * silent.
     */
    void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("com.eltevia", "jp", importance);

            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);

            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Uses notification id 2, the same id as showProgressNotification and startForeground; errors
     * are logged and swallowed, so callers in finally blocks and listeners always carry on.
     */
    void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(2);
        } catch (Exception ex) {
            Log.e("Caught Exception.", ex.toString(), ex);
        }
    }

    /**
     * Posting under the fixed id 2 replaces the previous text instead of adding a new
     * notification, so an upload at 10% and then at 20% shows only one line.
     */
    void showProgressNotification(String title, String content, String bigContent) {
        try {
            Notification notification = buildNotification(title, content, bigContent);
            NotificationManagerCompat.from(this).notify(2, notification);
        } catch (Exception ex) {
            Log.e("Caught Exception.", ex.toString(), ex);
        }
    }

    Notification buildNotification(String title, String content, String bigContent) {
        // The channel id must match the one registered in createNotificationChannel.
        return new NotificationCompat.Builder(this, "com.eltevia")
                .setSmallIcon(R.drawable.ic_stat_jp4)
                .setColor(0xff550000)
                .setColorized(true)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigContent))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Prepares a pending file by its type and queues the result for upload.
     */
    void compressFile(JSONObject info, String filePath, final String fileName)
    {
        // The guard and the put are not atomic, but compressFile is only reached from the single
        // compress thread.
        if(compressingNames.containsKey(fileName)) return;
        compressingNames.put(fileName, 1);
        try {
            File inputFile = new File(filePath);
            if (inputFile.length() > 5000000L) {
                Log.d("FILE SIZE too big", "too big");
            }
            // The type comes from the file extension alone and not from the file's content; a null
            // result means the extension is missing or unknown, and the entry is then dropped.
            String mimeType = getMimeType(filePath);
            if (mimeType == null) {
                cancelNotification();
                PendingQueue.remove(this, "filesToCompress", info);
                checkHandler.sendMessage(checkHandler.obtainMessage());
                return;
            } else if (mimeType.matches("image/.*")) {
                try {
                    showProgressNotification("Processing pic...", "", "");
                    File thumbnailFile = new ThumbnailCache(this).saveImageThumbnail(inputFile, fileName);

                /* check width/height */
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only reads the size into outWidth
                    // and outHeight, and those values become the width and height metadata of the
                    // upload.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);
                    JSONObject compressedFile = new JSONObject();
                    compressedFile.put("uri", Uri.fromFile(thumbnailFile).toString());
                    compressedFile.put("compressedFilePath", thumbnailFile.getPath());
                    compressedFile.put("compressedFileName", fileName);

                    compressedFile.put("width", options.outWidth);
                    compressedFile.put("height", options.outHeight);
                    // The JSON round trip gives a separate copy, so the queued compress entry is
                    // left unchanged; the new entry keeps every original key and adds
                    // jsonCompressedFile.
                    JSONObject compressedInfo = new JSONObject(info.toString());
                    String userHash = compressedInfo.getString("userHash");
                    reportUpload(userHash, fileName);
                    compressedInfo.put("jsonCompressedFile", compressedFile);

                    PendingQueue.add(UploadService.this, "filesToUpload", compressedInfo);

                    // The upload handler waits one second before it reads filesToUpload.
                    uploadHandler.sendMessage(uploadHandler.obtainMessage());
                } catch (Exception ex) {
                    Log.e("Caught Exception", ex.toString(), ex);
                    // The finally block below still removes the compress entry, so a file that
                    // failed here is not prepared again.
                    checkHandler.sendMessage(checkHandler.obtainMessage());
                } finally {
                    cancelNotification();
                    PendingQueue.remove(this, "filesToCompress", info);
                }
            } else if (mimeType.matches("video/.*")) {
                // The video is copied into the cache directory under the same name, and the
                // thumbnail is made from that copy, so the upload works from a file this service
                // owns.
                showProgressNotification("Processing video...", "", "");
                String root = getApplication().getCacheDir().getPath();
                String toFile = root + File.separator + fileName;
                try {
                    File tempFile = new File(toFile);
                    copyFile(inputFile, tempFile);
                    // For example, "clip.mp4" becomes "clip.webp"; the pattern only matches at the
                    // end of the name.
                    String webpName = fileName.replaceAll(".mp4$", ".webp");
                    File thumbnailFile = new ThumbnailCache(UploadService.this).saveVideoThumbnail(tempFile, webpName);

                /* check width/height */
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The size of this thumbnail is used as the width and height of both upload
                    // entries.
                    BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);

                    JSONObject compressedFile = new JSONObject();
                    compressedFile.put("uri", Uri.fromFile(tempFile).toString());
                    compressedFile.put("compressedFilePath", tempFile.getPath());
                    compressedFile.put("compressedFileName", fileName);

                    compressedFile.put("width", options.outWidth);
                    compressedFile.put("height", options.outHeight);
                    JSONObject compressedInfo = new JSONObject(info.toString());
                    compressedInfo.put("jsonCompressedFile", compressedFile);

                    // The video entry is queued before the thumbnail entry, and each of them is
                    // reported under its own name.
                    PendingQueue.add(UploadService.this, "filesToUpload", compressedInfo);
                    String userHash = compressedInfo.getString("userHash");
                    reportUpload(userHash, fileName);

                    compressedFile = new JSONObject();
                    compressedFile.put("uri", Uri.fromFile(thumbnailFile).toString());
                    compressedFile.put("compressedFilePath", thumbnailFile.getPath());
                    compressedFile.put("compressedFileName", webpName);

                    compressedFile.put("width", options.outWidth);
                    compressedFile.put("height", options.outHeight);
                    // A fresh copy of info keeps the thumbnail entry separate from the video entry
                    // that is already queued.
                    compressedInfo = new JSONObject(info.toString());
                    compressedInfo.put("jsonCompressedFile", compressedFile);

                    PendingQueue.add(UploadService.this, "filesToUpload", compressedInfo);
                    reportUpload(userHash, webpName);

                    uploadHandler.sendMessage(uploadHandler.obtainMessage());
                } catch (Exception ex) {
                    Log.e("Caught Exception", ex.toString(), ex);
                    checkHandler.sendMessage(checkHandler.obtainMessage());
                } finally {
                    cancelNotification();
                    PendingQueue.remove(getApplicationContext(), "filesToCompress", info);
                }
            } else if (mimeType.matches("audio/.*")) {
                // Audio is only copied into the cache directory, and the copy is uploaded
                // unchanged.
                try {
                    showProgressNotification("Processing audio...", "", "");
                    String root = getCacheDir().getPath();
                    String toFile = root + File.separator + fileName;
                    File tempFile = new File(toFile);
                    copyFile(inputFile, tempFile);
                    JSONObject compressedFile = new JSONObject();
                    compressedFile.put("uri", Uri.fromFile(tempFile).toString());
                    compressedFile.put("compressedFilePath", tempFile.getPath());
                    compressedFile.put("compressedFileName", fileName);

                    // Audio has no image size, so zero goes into the width and height metadata.
                    compressedFile.put("width", 0);
                    compressedFile.put("height", 0);
                    JSONObject compressedInfo = new JSONObject(info.toString());
                    String userHash = compressedInfo.getString("userHash");
                    reportUpload(userHash, fileName);
                    compressedInfo.put("jsonCompressedFile", compressedFile);

                    PendingQueue.add(UploadService.this, "filesToUpload", compressedInfo);

                    uploadHandler.sendMessage(uploadHandler.obtainMessage());
                } catch (Exception ex) {
                    Log.e("Caught Exception", ex.toString(), ex);
                    checkHandler.sendMessage(checkHandler.obtainMessage());
                } finally {
                    cancelNotification();
                    PendingQueue.remove(this, "filesToCompress", info);
                }
            } else {
                // Any type other than image, video or audio is dropped without an upload.
                cancelNotification();
                PendingQueue.remove(this, "filesToCompress", info);
                checkHandler.sendMessage(checkHandler.obtainMessage());
            }
        } catch (Exception ex) {
            // Errors raised outside the branch try blocks, for example while looking up the type,
            // also drop the entry and schedule a check.
            Log.e("Caught Exception", ex.toString(), ex);
            PendingQueue.remove(this, "filesToCompress", info);
            checkHandler.sendMessage(checkHandler.obtainMessage());
        }

    }

    /**
     * Stores the current time in seconds under the upload path of the file.
     */
    void reportUpload(String userHash, String fileName) {
        // Writes the current Unix time in seconds; dots in the name become hyphens, so user "u1"
        // and file "a.b.mp4" write to /upload/u1/a-b-mp4.
        MainActivity.rtDef.getReference().child("/upload/" + userHash + "/" + fileName.replaceAll("\\.", "-")).setValue((int)(new Date().getTime()/1000L));
    }

    /**
     * Returns the started storage task, or null when the entry was dropped, when its name is
     * already uploading, or when starting the upload threw.
     */
    Task<UploadTask.TaskSnapshot> uploadFile(int index, final JSONObject info) {
        Task<UploadTask.TaskSnapshot> task = null;
        final JSONObject jsonCompressedFile;
        final Uri uri;
        final String compressedFileName;
        final File compressedFile;
        try {
            jsonCompressedFile = info.getJSONObject("jsonCompressedFile");
            uri = Uri.parse(jsonCompressedFile.getString("uri"));
            compressedFileName = jsonCompressedFile.getString("compressedFileName");
            compressedFile = new File(jsonCompressedFile.getString("compressedFilePath"));
            final String userHash = info.getString("userHash");

            // An entry whose prepared file no longer exists is removed, because there is nothing
            // left to upload.
            if (uri == null || compressedFileName == null || userHash == null || !compressedFile.exists()) {
                PendingQueue.remove(UploadService.this, "filesToUpload", info);
                return task;
            }
            // The content type is chosen from the upload name, and the match is on the whole name
            // and case-sensitive; "song.mp3" or "CLIP.MP4" get no type and are removed from
            // filesToUpload.
            boolean isWebp = compressedFileName.matches(".*\\.webp");
            boolean isAudio = compressedFileName.matches(".*\\.m4a");
            boolean isVideo = compressedFileName.matches(".*\\.mp4");
            String mimeType = null;
            if(isWebp) mimeType = "image/webp";
            if(isAudio) mimeType = "audio/m4a";
            if(isVideo) mimeType = "video/mp4";

            if(mimeType == null) {
                PendingQueue.remove(UploadService.this, "filesToUpload", info);
                return task;
            }

            // uploadingNames is static, so a name is uploaded at most once while the process lives;
            // only a failure that keeps it queued frees it for the next start of the service.
            if(uploadingNames.containsKey(compressedFileName)) return task;
            else uploadingNames.put(compressedFileName, 1);
            try {
                // The one-day retry limit lets the storage client keep retrying through long
                // connection losses before it reports the retry-limit error.
                if (storage == null) {
                    FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
                    firebaseStorage.setMaxUploadRetryTimeMillis(DateUtils.DAY_IN_MILLIS);
                    UploadService.storage = firebaseStorage.getReference();
                }
                // Stored at /upload/<userHash>/<name>, the same path as reportUpload except that
                // the dots are kept; width and height travel as string custom metadata.
                UploadTask uploadTask = storage.child("/upload/" + userHash + "/" + compressedFileName).putFile(uri,
                        new StorageMetadata.Builder().setContentType(mimeType).setCustomMetadata("width", String.valueOf(jsonCompressedFile.getInt("width")))
                                .setCustomMetadata("height", String.valueOf(jsonCompressedFile.getInt("height"))).setCustomMetadata("userHash", userHash).build());
                uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // For example, 512 of 2048 bytes gives 25.0, which is shown as "25% done".
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        showProgressNotification("Uploading ...", Math.round(progress) + "% done", "");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        boolean keepQueued = false;
                        if (exception instanceof StorageException) {
                            StorageException e = (StorageException) exception;
                            int errorCode = e.getErrorCode();
                            // Only the retry-limit error code keeps the entry in filesToUpload for
                            // a later run; any other failure drops it from the queue.
                            keepQueued = errorCode == StorageException.ERROR_RETRY_LIMIT_EXCEEDED;
                        }
                        // A failure of any single upload stops the whole service and clears
                        // running, so later uploadPendingFiles calls return at once until
                        // onStartCommand runs again.
                        if (!keepQueued) PendingQueue.remove(UploadService.this, "filesToUpload", info);
                        else uploadingNames.remove(compressedFileName);
                        cancelNotification();
                        stopForeground(true);
                        running = false;
                        stopSelf();
                        Log.e("FAILURE EXCEPTION", String.valueOf(exception.getCause()), exception);

                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        try {
                            cancelNotification();
                            // The name stays in uploadingNames after success, so the same name is
                            // not uploaded again in this process.
                            PendingQueue.remove(UploadService.this, "filesToUpload", info);
                        } catch (Exception ex) {
                            Log.e("Caught Exception.", ex.toString(), ex);
                        }
                    }
                }).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                        // Runs after either success or failure, so the progress notification never
                        // stays behind a finished upload.
                        cancelNotification();
                    }
                });
                // Returned so that uploadPendingFiles can wait on it.
                task = uploadTask;
            } catch (Exception ex) {
                // If the upload could not be started, the entry is dropped but its name stays
                // reserved in uploadingNames.
                PendingQueue.remove(UploadService.this, "filesToUpload", info);
                Log.e("ERROR", "Caught Exception while uploading file", ex);
            }

        } catch (Exception ex) {
            // A malformed entry, for example one without jsonCompressedFile or userHash, is
            // removed so that it cannot block the queue.
            PendingQueue.remove(UploadService.this, "filesToUpload", info);
        }
        return task;
    }

    void copyFile(File src, File dst) throws IOException {
        // Both streams are closed even if the copy fails; an existing destination file is
        // overwritten, and a missing destination folder is made.
        InputStream in = new FileInputStream(src);
        dst.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the bytes that were actually read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Works on a snapshot of the queue, so the removals that compressFile makes do not disturb the
     * loop; an entry without compressedFileName or originalFilePath throws and ends the whole
     * pass, because the catch is outside the loop.
     */
    public void resumePendingCompressions()
    {
        try {
            JSONArray pending = PendingQueue.getAll(this, "filesToCompress");
            for (int i = 0; i < pending.length(); i++) {
                JSONObject info = pending.getJSONObject(i);

                String fileName = info.getString("compressedFileName");
                String filePath = info.getString("originalFilePath");
                compressFile(info, filePath, fileName);
            }

        } catch(Exception ex)
        {
            Log.e("ERROR", "Caught Exception.", ex);
        }
    }

    /**
     * Returns the text after the last dot when MimeTypeMap gives an empty result for a name it
     * cannot parse; for example, "my file.jpg" falls back to "jpg", and a name with no dot returns
     * an empty string.
     */
    String getFileExtension(String fileName) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (fileExtension.isEmpty() && !fileName.isEmpty()) {
            // extension didn't parse on first attempt, retry by splitting out
            // the final portion of the file path.
            String rawMimeRegex = ".+";
            if (Pattern.matches(rawMimeRegex, fileName)) {
                int lastPeriodIndex = fileName.lastIndexOf('.');
                if (lastPeriodIndex >= 0) {
                    fileExtension = fileName.substring(lastPeriodIndex + 1);
                }
            }
        }
        return fileExtension;
    }

    String getMimeType(String filePath) {
        String extension = getFileExtension(filePath);
        if (extension != null) {
            // An unknown extension gives null here, which compressFile treats as an unsupported
            // file.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Every upload is started before any wait, so the uploads run at the same time; Tasks.await
     * blocks, which is why this only runs on the upload handler thread and never on the main
     * thread.
     */
    public void uploadPendingFiles()
    {
        if(!running) return;
        List<Task<UploadTask.TaskSnapshot>> tasks = new ArrayList<>();
        try {
            JSONArray files = PendingQueue.getAll(this, "filesToUpload");
            if (files.length() > 0) {
                for (int i = 0; i < files.length(); i++) {
                    Task<UploadTask.TaskSnapshot> task = uploadFile(i, files.getJSONObject(i));
                    if (task != null) tasks.add(task);
                }
                for (Task<UploadTask.TaskSnapshot> task : tasks)
                    Tasks.await(task);
                // After every upload has finished, the check handler reads both queues again, so
                // the cycle repeats until both are empty.
                checkHandler.sendMessage(checkHandler.obtainMessage());
            }

        } catch(Exception ex)
        {
            Log.e("ERROR", "Caught Exception.", ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            createNotificationChannel();

            // Separate threads keep a long upload wait from holding up checks or compression.
            HandlerThread uploadThread = new HandlerThread("UploadThread", 5);
            uploadThread.start();

            uploadHandler = new UploadHandler(uploadThread.getLooper());

            HandlerThread compressThread = new HandlerThread("CompressThread", 5);
            compressThread.start();

            compressHandler = new CompressHandler(compressThread.getLooper());

            HandlerThread checkThread = new HandlerThread("CheckPendingThread", 5);
            checkThread.start();

            checkHandler = new CheckHandler(checkThread.getLooper());
        } catch(Exception ex)
        {
            Log.e("Caught Exception.", ex.toString(), ex);
        }
    }

    @Override
    public void onDestroy() {
        // The three handler threads end with the service; onCreate starts new ones.
        uploadHandler.getLooper().quit();
        compressHandler.getLooper().quit();
        checkHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (!running) {
                running = true;
                // Foreground id 2 is shared with the progress notifications, so their updates
                // appear in the same slot; this only happens on the first start while running is
                // false.
                startForeground(2, buildNotification("Uploading files...", "", ""));
            }
            // Each start command schedules one check, even when the service is already running.
            checkHandler.sendMessage(checkHandler.obtainMessage());
            // START_STICKY asks the system to recreate the service after it is killed; the queues
            // live in PendingQueue, so the pending work is picked up again.
            return START_STICKY;
        }catch(Exception ex)
        {
            Log.e("Caught Exception.", ex.toString(), ex);
        }
        // Reached only when startup threw, so the system does not restart a service that failed to
        // start.
        return START_NOT_STICKY;
    }

    private final class UploadHandler extends Handler {

        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are handled one at a time on this thread, so repeated wake-ups run one
            // after another; each run reads filesToUpload again, and uploadingNames skips uploads
            // that are already started.
            ThreadUtil.sleep(1000);
            uploadPendingFiles();
        }
    }

    private final class CheckHandler extends Handler {
        public CheckHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                // The text is shown for the one-second pause and removed by the finally block.
                showProgressNotification("Checking...", "", "");
                ThreadUtil.sleep(1000);
                JSONArray pending = PendingQueue.getAll(getApplicationContext(), "filesToCompress");
                JSONArray uploadPending = PendingQueue.getAll(getApplicationContext(), "filesToUpload");
                // Both queues empty is the only condition, among those shown, under which the
                // service stops itself normally.
                if(pending.length() == 0 && uploadPending.length() == 0) {
                    stopForeground(true);
                    running = false;
                    stopSelf();
                }
                else {
                    // Both handlers can be woken in the same pass; they run on separate threads,
                    // so compression and uploading overlap.
                    if(pending.length() > 0) {
                        compressHandler.sendMessage(compressHandler.obtainMessage());
                    }
                    if(uploadPending.length() > 0) {
                        uploadHandler.sendMessage(uploadHandler.obtainMessage());
                    }
                }
            } catch(Exception ex)
            {
                Log.e("ERROR", "Caught Exception.", ex);
            } finally {
                cancelNotification();
            }
        }
    }

    private final class CompressHandler extends Handler {
        public CompressHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                // Each wake-up runs a full pass over filesToCompress; compressingNames makes names
                // already handled return at once.
                ThreadUtil.sleep(1000);
                resumePendingCompressions();
            } catch(Exception ex)
            {
                Log.e("ERROR", "Caught Exception.", ex);
            }
        }
    }
}
