/*
 * Turns an image or video file into a compressed WEBP thumbnail at a destination path. saveBitmap
 * gets the image from decodeScaledBitmap, which reads the image bounds, fits them inside a maximum
 * box keeping the aspect ratio, decodes with a power-of-two sample size, scales onto a bitmap of
 * the fitted size and rotates it by the EXIF orientation. writeVideoThumbnail takes a frame from
 * ThumbnailUtils, using a different API depending on the SDK level. Both writers create the
 * destination folder first and flush and close the stream in finally, even when compression
 * throws.
 */
package app.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ThumbnailGenerator {

    /**
     * Returns 1 or a power of two that keeps the halved source at least as large as the target in
     * both dimensions. For example, an 8000x6000 source with a 2048x1536 target has halves
     * 4000x3000, so the sample size doubles to 2 and stops, because 3000/2 = 1500 is below 1536.
     */
    static private int calculateInSampleSize(BitmapFactory.Options options, int w, int h) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A source that already fits inside the target in both dimensions keeps a sample size of
        // 1, so it is not subsampled.
        if (height > h || width > w) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= h && (halfWidth / inSampleSize) >= w) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    static File saveBitmap(File file, float maxWidth, float maxHeight, Bitmap.CompressFormat format, int quality, String dest) throws IOException {
        File destFile = new File(dest);
        File destDirectory = destFile.getParentFile();
        if(!destDirectory.exists()) {
            destDirectory.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            ThumbnailGenerator.decodeScaledBitmap(file, maxWidth, maxHeight).compress(format, quality, out);
        } finally {
            if(out != null) {
                out.flush();
                out.close();
            }
        }
        return new File(dest);
    }

    static File writeVideoThumbnail(File file, String dest) throws IOException {
        File destFile = new File(dest);
        File destDirectory = destFile.getParentFile();
        if(!destDirectory.exists()) {
            destDirectory.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            // The File-based API requests a 2048x2048 frame. The compress format is WEBP_LOSSY
            // from R onward and WEBP before that, at quality 75 in every branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file, new Size(2048, 2048), new CancellationSignal());
                thumbnail.compress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP, 75, out);
            } else {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                thumbnail.compress(Bitmap.CompressFormat.WEBP, 75, out);
            }
        } finally {
            if(out != null) {
                out.flush();
                out.close();
            }
        }
        return new File(dest);
    }

    static Bitmap decodeScaledBitmap(File imageFile, float thumbWidth, float thumbHeight) {
        String imageFilePath = imageFile.getAbsolutePath();
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight, so the size
        // can be planned without loading pixels.
        bmOptions.inJustDecodeBounds = true;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
        int actualHeight = bmOptions.outHeight;
        int actualWidth = bmOptions.outWidth;
        float originalRatio = (float) actualWidth / (float) actualHeight;
        float thumbRatio = thumbWidth / thumbHeight;

        // Fits the image into the box on its limiting side. For example, 4000x3000 into 2048x2048
        // has ratio 1.333, which is above 1, so the height becomes (2048/4000)*3000 = 1536 and the
        // width becomes 2048.
        if (actualHeight > thumbHeight || actualWidth > thumbWidth) {
            if (originalRatio < thumbRatio) {
                actualWidth = (int) ((thumbHeight / actualHeight) * actualWidth);
                actualHeight = (int) thumbHeight;
            } else if (originalRatio > thumbRatio) {
                actualHeight = (int) ((thumbWidth / actualWidth) * actualHeight);
                actualWidth = (int) thumbWidth;
            } else {
                actualHeight = (int) thumbHeight;
                actualWidth = (int) thumbWidth;
            }
        }

        // This still reads the bounds left by the first decode. For the 4000x3000 example, the
        // halves are 2000x1500, and 1500 < 1536, so the sample size stays 1.
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, actualWidth, actualHeight);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inDither = true;
        bmOptions.inTempStorage = new byte[16384];

        try {
            scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        Bitmap resultBitmap;
        try {
            resultBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            resultBitmap = null;
        }

        // After the second decode, outWidth and outHeight hold the decoded size. Drawing the
        // bitmap centred and scaling it about the middle by target/decoded stretches it to cover
        // exactly 0 to actualWidth and 0 to actualHeight.
        float ratioX = actualWidth / (float) bmOptions.outWidth;
        float ratioY = actualHeight / (float) bmOptions.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(scaledBitmap, middleX - scaledBitmap.getWidth() / 2, middleY - scaledBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The pixels are now copied into resultBitmap, so the decoded source is released.
        scaledBitmap.recycle();

        Matrix matrix = new Matrix();
        try {
            // Rotate according to the EXIF orientation of the image
            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
            // A missing tag gives ORIENTATION_UNDEFINED, and flip orientations match no branch, so
            // both leave the matrix as identity and the image unrotated.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // If this rotation throws, the scaled but unrotated bitmap from the canvas step is
        // returned instead.
        try {
            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return resultBitmap;
    }
}
