package com.lanravio.kmeter.webservices;

import android.app.Activity;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Base of APICalling: the loader, the response cache state and the request parameter maps.
 */
public class BaseRequestParser {

    protected FileCache mFileCache;
    protected ProgressBarHandler mProgressBarHandler;
    /**
     * The keyboard is closed when a request starts.
     */
    protected boolean hideKeyBoard = true;
    /**
     * Off: every request goes to the server and no reply is stored or replayed.
     */
    protected boolean cacheEnabled = false;
    /**
     * Cache file of the running request, or null when caching is off.
     */
    protected String fileName;

    /**
     * Shows the loader over the activity; each call is matched by one hideLoader.
     */
    public void showLoader(Activity activity) {
        if (mProgressBarHandler != null) {
            mProgressBarHandler.show();
        }
    }

    public void hideLoader(Activity activity) {
        if (mProgressBarHandler != null) {
            mProgressBarHandler.hide();
        }
    }

    /**
     * Builds form fields from alternating keys and values. A null value is sent as "", because
     * Retrofit's @FieldMap refuses null values.
     */
    public HashMap<String, Object> getHashMapObject(Object... keyValuePairs) {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            Object value = keyValuePairs[i + 1];
            hashMap.put(String.valueOf(keyValuePairs[i]), value == null ? "" : value);
        }
        return hashMap;
    }

    /**
     * Builds multipart text parts from alternating keys and values; a null value is sent as "".
     */
    public HashMap<String, RequestBody> getHashMapObjectPart(Object... keyValuePairs) {
        HashMap<String, RequestBody> hashMap = new HashMap<>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            Object value = keyValuePairs[i + 1];
            hashMap.put(String.valueOf(keyValuePairs[i]),
                    RequestBody.create(MediaType.parse("text/plain"), value == null ? "" : String.valueOf(value)));
        }
        return hashMap;
    }
}
