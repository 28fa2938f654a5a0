/*
 * Prepares photos for showing and storing: it reads the EXIF orientation, decodes a file at a
 * power-of-two sample size bounded by the screen, then rotates and writes bitmaps. getExifRotation
 * gives the degrees that rotate takes, so the two pair up on a bitmap from decodeBitmap. None of
 * the methods keeps any state.
 */
package com.rentevio.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Photo helpers: EXIF rotation, decoding to the screen's size, rotating and saving. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** The clockwise rotation in degrees that the photo's EXIF orientation asks for (0 if none). */
    public static int getExifRotation(String path) {
        // A missing or unreadable file gives 0. So does any orientation other than the three pure
        // rotations, which means mirrored orientations are left unrotated.
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Decodes the file, sampled down by powers of two to no more than twice the screen's size. */
    public static Bitmap decodeBitmap(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int limit = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        int sample = 1;
        // The sample halves the image until its longer side fits. An 8000 px wide photo on a 1080
        // x 2340 screen (limit 4680) gives sample 2, since 8000 / 2 = 4000. If the bounds pass
        // failed, outWidth is -1 and sample stays 1.
        while (limit > 0 && Math.max(options.outWidth, options.outHeight) / sample > limit) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** A rotated copy, or the bitmap itself when degrees is 0. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Any multiple of 360, negatives included, returns the same object, so the caller must not
        // recycle the input when it may also be the result.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated pixels, and the new bitmap takes the size of the
        // rotated bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Saves into dir as name, adding the format's extension when the name lacks it; returns the
     * file, or null on failure.
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format) {
        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        // The check ignores case, so a name such as "IMG.JPG" is kept unchanged for JPEG.
        if (!name.toLowerCase().endsWith(ext)) {
            name += ext;
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality of 90 applies to JPEG and WEBP; PNG is lossless and ignores it. The
            // stream is closed before the file is returned.
            return bitmap.compress(format, 90, out) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Does nothing for null or for a bitmap that is already recycled.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
