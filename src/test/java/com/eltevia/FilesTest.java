/*
 * Tests the upload and download paths against a local bucket folder. Each file is described as an
 * entry naming its original path, its name in storage and a user hash. A JSON object of entries
 * goes to startUpload, and the test plays the system by running the UploadService that call asks
 * for. Afterwards it checks the objects, their .metadata.json side files, the realtime database
 * marks under upload/<hash> and the pending queues. Downloads read the bucket directly, or through
 * a local HTTP server whose address is given in a system property.
 */
package com.eltevia;

import static com.eltevia.MainActivityTest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import app.upload.UploadService;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import util.PendingQueue;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Holds the input files and the bucket, and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Dart dart = new Dart();
    private final Application app = RuntimeEnvironment.getApplication();
    private File bucket;

    @Before
    public void useATemporaryBucket() {
        // The bucket sits inside tmp, so every test starts with an empty bucket.
        bucket = new File(tmp.getRoot(), "bucket");
        System.setProperty("firebase.storage.dir", bucket.getPath());
    }

    @After
    public void forgetTheBucket() {
        // Cleared so that other test classes see storage's default location.
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Writes a blank JPEG of the given size, then stamps its EXIF orientation. Orientation 6 means
     * the image is shown turned 90 degrees, which swaps its width and height.
     */
    private File jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = tmp.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static File bytes(File file, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size gives the same bytes on each run for the same size. The content is
        // not valid media.
        new Random(size).nextBytes(content);
        // Makes the missing folders, so objects can be put straight into bucket paths.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * userHash is h7 unless a test overwrites it with put.
     */
    private static JSONObject entry(File original, String name) throws Exception {
        return new JSONObject().put("compressedFileName", name).put("originalFilePath", original.getPath())
                .put("userHash", "h7");
    }

    /** Plays the system: runs the service that startUpload asked for, until it stops itself. */
    private void runUploadService(JSONObject files) {
        // startUpload takes the entries as JSON text; the keys "1" to "6" are only labels.
        assertEquals(true, dart.call("startUpload", files.toString()));
        // The intent is the one startUpload started; it gets one start command with startId 1.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Fails the test if the service has not stopped itself within 60 s.
        assertTrue(Dart.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 60000));
    }

    private JSONObject metadata(String name) throws Exception {
        // Each uploaded object has a side file named after it with .metadata.json added, in the
        // same folder.
        return new JSONObject(new String(Files.readAllBytes(new File(bucket, "upload/h7/" + name + ".metadata.json").toPath())));
    }

    @Test
    public void startUploadPreparesAndUploadsEachKindOfFile() throws Exception {
        File video = bytes(tmp.newFile("clip.mp4"), 200000);
        File audio = bytes(tmp.newFile("voice.m4a"), 100000);
        // The frame is fed at the cache path named after the video's storage name, which is where
        // the v.webp thumbnail comes from.
        Dart.feedVideo(new File(app.getCacheDir(), "v.mp4").getPath());
        runUploadService(new JSONObject()
                .put("1", entry(jpeg("big.jpg", 4000, 3000, 1), "i.webp"))
                .put("2", entry(jpeg("turned.jpg", 4000, 3000, 6), "r.webp"))
                .put("3", entry(video, "v.mp4"))
                .put("4", entry(audio, "a.m4a"))
                .put("5", entry(jpeg("small.jpg", 40, 30, 1), "p.jpg"))
                .put("6", entry(bytes(tmp.newFile("notes.txt"), 10), "n.txt")));

        // Five objects: both large images as webp, the video, its v.webp frame and the audio.
        // p.jpg and n.txt leave no object, although p.jpg still gets a mark below.
        assertEquals(new TreeSet<>(Arrays.asList("a.m4a", "i.webp", "r.webp", "v.mp4", "v.webp")),
                new TreeSet<>(Arrays.asList(new File(bucket, "upload/h7").list((dir, name) -> !name.endsWith(".json")))));
        // A 4000x3000 image is scaled to a long side of 2048: 2048 * 3000 / 4000 = 1536.
        assertEquals("image/webp {\"width\":\"2048\",\"height\":\"1536\",\"userHash\":\"h7\"}",
                metadata("i.webp").get("contentType") + " " + metadata("i.webp").get("customMetadata"));
        // With orientation 6 the stored size is turned: 1536 wide, 2048 high.
        assertEquals("1536x2048", metadata("r.webp").getJSONObject("customMetadata").get("width") + "x"
                + metadata("r.webp").getJSONObject("customMetadata").get("height"));
        // Bytes 8 to 12 of a RIFF WebP file hold "WEBP".
        assertEquals("WEBP", new String(Arrays.copyOfRange(Files.readAllBytes(new File(bucket, "upload/h7/i.webp").toPath()), 8, 12)));
        assertEquals("video/mp4 audio/m4a", metadata("v.mp4").get("contentType") + " " + metadata("a.m4a").get("contentType"));
        // Video and audio are uploaded byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(bucket, "upload/h7/v.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(audio.toPath()), Files.readAllBytes(new File(bucket, "upload/h7/a.m4a").toPath()));

        Map<?, ?> marks = (Map<?, ?>) Dart.rtValue("upload/h7");
        // Marks are keyed by the name with "." turned into "-", since realtime database keys
        // cannot hold ".". p-jpg is marked; n.txt is not.
        assertEquals(new TreeSet<>(Arrays.asList("a-m4a", "i-webp", "p-jpg", "r-webp", "v-mp4", "v-webp")), new TreeSet<>(marks.keySet()));
        // Each mark is the upload time in epoch seconds, allowed within 60 s of now.
        assertEquals(System.currentTimeMillis() / 1000.0, (Long) marks.get("i-webp"), 60);
        // Both queues are empty once the service has stopped.
        assertEquals(0, PendingQueue.getAll(app, "filesToUpload").length() + PendingQueue.getAll(app, "filesToCompress").length());
    }

    @Test
    public void namesWithASubfolderAreUploadedThere() throws Exception {
        Dart.feedVideo(new File(app.getCacheDir(), "s/v.mp4").getPath());
        // The subfolder s/ in each name is kept under upload/h6.
        runUploadService(new JSONObject().put("1", entry(jpeg("big.jpg", 400, 300, 1), "s/i.webp").put("userHash", "h6"))
                .put("2", entry(bytes(tmp.newFile("clip.mp4"), 1000), "s/v.mp4").put("userHash", "h6")));
        assertEquals(new TreeSet<>(Arrays.asList("i.webp", "v.mp4", "v.webp")),
                new TreeSet<>(Arrays.asList(new File(bucket, "upload/h6/s").list((dir, name) -> !name.endsWith(".json")))));
    }

    @Test
    public void aFailedUploadDropsItsEntryAndStopsTheService() throws Exception {
        // A plain file as the bucket makes every write under it fail.
        System.setProperty("firebase.storage.dir", tmp.newFile("not-a-folder").getPath());
        runUploadService(new JSONObject().put("1", entry(bytes(tmp.newFile("f.m4a"), 10), "f.m4a").put("userHash", "h9")));
        // The failed entry is dropped, not kept for a retry.
        assertEquals(0, PendingQueue.getAll(app, "filesToUpload").length());
    }

    @Test
    public void downloadFileCopiesTheObjectIntoTheCacheUnderItsLastSegment() throws Exception {
        // storageLoc h8/d.m4a maps to upload/h8/d.m4a in the bucket.
        File object = bytes(new File(bucket, "upload/h8/d.m4a"), 5000);
        assertEquals(true, dart.call("downloadFile", map("storageLoc", "h8/d.m4a")));
        assertArrayEquals(Files.readAllBytes(object.toPath()), Files.readAllBytes(new File(app.getCacheDir(), "d.m4a").toPath()));
        // A missing object gives false.
        assertEquals(false, dart.call("downloadFile", map("storageLoc", "h8/none.m4a")));
    }

    @Test
    public void downloadFileCDNReadsTheFileServer() throws Exception {
        File object = bytes(new File(bucket, "upload/h8/c.m4a"), 5000);
        // Port 0 takes any free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps straight onto the bucket folder.
            byte[] body = Files.readAllBytes(new File(bucket, exchange.getRequestURI().getPath()).toPath());
            boolean cut = exchange.getRequestURI().getPath().contains("cut");
            // A length of 0 makes the body chunked, so the abrupt end below leaves the client an
            // incomplete stream.
            exchange.sendResponseHeaders(200, cut ? 0 : body.length);
            exchange.getResponseBody().write(body, 0, cut ? body.length / 2 : body.length);
            if (cut) {
                // The connection drops halfway through the body.
                exchange.getResponseBody().flush();
                throw new IOException("dropped");
            }
            exchange.close();
        });
        server.start();
        System.setProperty("eltevia.fileServer", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals(true, dart.call("downloadFileCDN", map("storageLoc", "h8/c.m4a")));
            assertArrayEquals(Files.readAllBytes(object.toPath()), Files.readAllBytes(new File(app.getCacheDir(), "c.m4a").toPath()));
            bytes(new File(bucket, "upload/h8/cut.m4a"), 5000);
            assertEquals(false, dart.call("downloadFileCDN", map("storageLoc", "h8/cut.m4a")));
            // A failed download leaves no partial file in the cache.
            assertFalse(new File(app.getCacheDir(), "cut.m4a").exists());
        } finally {
            // In finally, so neither the server nor the property outlives the test.
            server.stop(0);
            System.clearProperty("eltevia.fileServer");
        }
    }
}
