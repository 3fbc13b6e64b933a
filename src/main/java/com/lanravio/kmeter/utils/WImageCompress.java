/*
 * A bounds-only decode reads the size, a power-of-two sample size lowers memory for the full
 * decode, and a matrix then scales and rotates by the EXIF angle. The result is saved under
 * WFileUtils.DIR_IMAGE, which must already be set.
 */
package com.lanravio.kmeter.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a camera picture for upload.
 */
public class WImageCompress {

    private static final String TAG = "WImageCompress";
    private static final int MAX_SIDE = 1024;
    private static final int QUALITY = 80;

    /**
     * Scales the picture down to at most MAX_SIDE pixels on its long side, turns it upright as its
     * EXIF orientation says and writes it as JPEG into WFileUtils.DIR_IMAGE. Returns the new
     * file's path, or the given path when the picture can't be read or written.
     */
    public static String compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        // Without a size there is no decodable image.
        if (longSide <= 0) {
            return path;
        }
        options.inSampleSize = 1;
        // Doubles the sample size while the halved size still reaches MAX_SIDE, so the decoded
        // long side stays at or above 1024: 4032 gives 2 (4032/4 = 1008 stops it), which decodes
        // to 2016.
        while (longSide / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        // Shrinks the decoded long side to MAX_SIDE but never enlarges it: 2016 px gives about
        // 0.508, and an 800 px picture keeps 1.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // createBitmap moves the rotated result back into the visible area.
        matrix.postRotate(getRotation(path));
        Bitmap compressed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File output = new File(WFileUtils.DIR_IMAGE, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream outputStream = new FileOutputStream(output)) {
            compressed.compress(Bitmap.CompressFormat.JPEG, QUALITY, outputStream);
            return output.getAbsolutePath();
        } catch (IOException e) {
            CommonMethods.showLogs(TAG, "can't write " + output + " " + e);
            return path;
        }
    }

    private static int getRotation(String path) {
        try {
            // Mirrored and transposed orientations fall to default and get no rotation.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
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
            // A file whose EXIF can't be read counts as upright.
            return 0;
        }
    }
}
