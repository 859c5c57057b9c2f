package app.upload;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Images are scaled to fit 2048 by 2048 and saved as WEBP at quality 75. Video thumbnails ignore
 * these fields.
 */
class ThumbnailCache {
    private String cacheDir;
    private float maxWidth = 2048;
    private float maxHeight = 2048;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.WEBP;
    private int quality = 75;

    public ThumbnailCache(Context context) {
        this.cacheDir = context.getCacheDir().getPath();
    }

    public File saveImageThumbnail(File original, String path) throws IOException {
        // the thumbnail is written to a temporary file first and then renamed into place
        File bitmap = ThumbnailGenerator.saveBitmap(original, maxWidth, maxHeight, format, quality, cacheDir + File.separator + "tmp-" + path);
        File renamed = new File(cacheDir + File.separator + path);
        // The tmp- prefix goes on the whole path string, so "a/b.webp" is first written as
        // "tmp-a/b.webp"; the final folder "a" is made before the rename.
        renamed.getParentFile().mkdirs();
        bitmap.renameTo(renamed);
        return renamed;
    }

    public File saveVideoThumbnail(File original, String path) throws IOException {
        // the thumbnail is written to a temporary file first and then renamed into place
        File thumbnail = ThumbnailGenerator.writeVideoThumbnail(original, cacheDir + File.separator + "tmp-" + path);
        File renamed = new File(cacheDir + File.separator + path);
        renamed.getParentFile().mkdirs();
        thumbnail.renameTo(renamed);
        return renamed;
    }
}
