package com.lanravio.kmeter.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folder on external storage and file paths of picked images.
 */
public class WFileUtils {

    private static final String TAG = "WFileUtils";
    /**
     * Images folder inside the app folder; set by createApplicationFolder, which the app calls at
     * start.
     */
    public static String DIR_IMAGE;

    private static File appFolder(String folderName) {
        return new File(Environment.getExternalStorageDirectory(), folderName);
    }

    /**
     * Creates the app folder on external storage with its images folder, and points DIR_IMAGE at
     * the latter.
     */
    public static void createApplicationFolder(String folderName) {
        File imageFolder = new File(appFolder(folderName), "Images");
        DIR_IMAGE = imageFolder.getAbsolutePath();
        if (!imageFolder.exists() && !imageFolder.mkdirs()) {
            CommonMethods.showLogs(TAG, "can't create " + DIR_IMAGE);
        }
    }

    public static boolean directoryExist(String folderName) {
        return appFolder(folderName).isDirectory();
    }

    public static boolean isSdPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Path of the file behind a file or content Uri. Content that has no readable file of its own
     * (documents, other apps' pictures) is copied into the cache directory first. Null when the
     * content can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            CommonMethods.showLogs(TAG, "no data column for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        File copy = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }
            try (OutputStream outputStream = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            CommonMethods.showLogs(TAG, "can't copy " + uri + " " + e);
            return null;
        }
    }
}
