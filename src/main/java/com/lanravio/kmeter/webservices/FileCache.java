package com.lanravio.kmeter.webservices;

import android.content.Context;

import com.lanravio.kmeter.utils.CommonMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores API replies as files in a folder of the app's cache directory.
 */
public class FileCache {

    private static final String TAG = "FileCache";
    private final File cacheDir;

    public FileCache(String dirName, Context context) {
        cacheDir = new File(context.getCacheDir(), dirName);
    }

    /**
     * Path of the cache file with the given name; the folder is created when missing.
     */
    public String getFile(String name) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, name).getAbsolutePath();
    }

    /**
     * Text of the file, or "" when the path is null or the file can't be read.
     */
    public static String readFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        try (InputStream inputStream = new FileInputStream(path)) {
            byte[] data = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < data.length) {
                int count = inputStream.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            CommonMethods.showLogs(TAG, "read " + path + " " + e);
            return "";
        }
    }

    public static void writeFile(String path, byte[] data) {
        try (OutputStream outputStream = new FileOutputStream(path)) {
            outputStream.write(data);
        } catch (IOException e) {
            CommonMethods.showLogs(TAG, "write " + path + " " + e);
        }
    }
}
