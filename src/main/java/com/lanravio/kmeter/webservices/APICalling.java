/*
 * Sends Retrofit calls, shows a loader while they run, and hands JSON object replies to the
 * callback held by the application object, tagged with a method name. callAPI answers from a
 * per-method cache file when caching is on and the device is offline, and otherwise enqueues the
 * call; a successful reply is cached before the callback runs. Other status codes and failures are
 * routed to the ServiceCallback handlers. Gson helpers map replies to model objects, and the Gson
 * and last-reply fields are overwritten by every call.
 */
package com.lanravio.kmeter.webservices;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanravio.kmeter.LanravioApp;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.utils.CommonMethods;
import com.lanravio.kmeter.utils.WNetworkCheck;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class APICalling extends BaseRequestParser implements ServiceCallback<JsonElement> {

    /**
     * The host comes from the kmeter.api.host system property when it is set, or the default
     * otherwise; all URLs below are fixed when the class loads.
     */
    private static final String HOST = System.getProperty("kmeter.api.host", "https://data.trainer-app.example");
    private static final String IMAGE_URL = HOST + "/uploads/";
    private static final String EXERCISE_URL = HOST + "/uploads/exercise/";

    private static final String BASE_URL = HOST + "/Kmeter_api/";
    private String TAG = "APICalling";
    private Activity activity;
    private String result = "";
    private Gson gson;

    /**
     * context must be an Activity because it is cast; any other Context throws ClassCastException
     * here.
     */
    public APICalling(Context context) {
        this.activity = (Activity) context;
        mFileCache = new FileCache(activity.getResources().getString(R.string.app_name), activity);
        mProgressBarHandler = new ProgressBarHandler(context);
    }

    /**
     * Json webServiceInterface
     **/
    public static RestAPI webServiceInterface() {

        // Builds a new client and Retrofit instance on each call, with connect, write and read
        // timeouts of two minutes each.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Request bodies may carry credentials, so only request/response lines are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES);
        okHttpBuilder.addInterceptor(httpLoggingInterceptor);

        // Retrofit picks the first converter able to handle a type, so String and primitive bodies
        // use the scalars converter and other types, such as JsonElement, use Gson.
        return new Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpBuilder.build())
                .build().create(RestAPI.class);
    }

    /**
     * Plain concatenation with no encoding, so "a.jpg" gives HOST + "/uploads/a.jpg".
     */
    public static String getImageUrl(String image) {
        return IMAGE_URL + image;
    }

    public static String getExerciseImageUrl(String image) {
        return EXERCISE_URL + image;
    }

    /**
     * Serializes the object to text and parses it again into type; a null object returns null.
     */
    public <T> T getDataObject(JsonObject jsonObject, Class<T> type) {
        final Gson gson = new Gson();
        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())) return null;
        return gson.fromJson(jsonObject.toString(), type);
    }

    /**
     * Keeps, in order, only the non-null entries whose class is type or a subtype: [1, "a", null]
     * with String.class gives ["a"].
     */
    public <T> List<T> castCollection(final List data, final Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (Object entry : data) {
            if (entry != null && type.isAssignableFrom(entry.getClass())) {
                result.add(type.cast(entry));
            }
        }
        return result;
    }


    /**
     * Converts each element under key on its own; entries that become null or are not instances of
     * type are dropped, and a null object gives an empty list.
     */
    public <T> List<T> getDataList(JsonObject jsonObject, String key, Class<T> type) {
        final Gson gson = new Gson();
        final List<T> result = new ArrayList<>();
        if (jsonObject != null) {
            JsonArray jsonArray = jsonObject.getAsJsonArray(key);
            for (int i = 0; i < jsonArray.size(); i++) {
                Object entry = gson.fromJson(jsonArray.get(i), type);
                if (entry != null && type.isAssignableFrom(entry.getClass())) {
                    result.add(type.cast(entry));
                }
            }
        }
        return result;
    }

    /**
     * The loader is shown and the keyboard closed first, then the cache file is chosen, then
     * either the cached reply or the network call is used. Both branches hide the loader before
     * any callback or handler runs.
     */
    public void callAPI(LanravioApp lanravioApp,Call<JsonElement> call, String method) {
        gson = new Gson();
        APICallback apiCallback = lanravioApp.getApiCallback();
        showLoader(activity);
        if (hideKeyBoard) {
            try {
                CommonMethods.closeKeyboard(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mFileCache = new FileCache(method, activity);

        // Cleared so that a call with caching off does not reuse the previous call's file.
        fileName = null;

        if (cacheEnabled) {
            // One cache file per method, so an offline call finds the reply the last online call
            // wrote.
            fileName = mFileCache.getFile(method.hashCode() + ".req");
        }
        // The response writes to this call's own file, even when a later call has changed fileName.
        final String cacheFile = fileName;

        // Offline: answer from the cached response instead of calling the server
        if (!TextUtils.isEmpty(FileCache.readFile(fileName)) && cacheEnabled && WNetworkCheck.TYPE_NOT_CONNECTED == WNetworkCheck.getConnectivityStatus(activity)) {

            // Reached only when the file has text, caching is on and connectivity reports no
            // connection.
            String cachedReply = FileCache.readFile(fileName);

            hideLoader(activity);
            if (apiCallback != null) {
                JsonElement jsonElement = gson.fromJson(cachedReply, JsonElement.class);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                apiCallback.apiCallback(jsonObject, method);
            }
        } else {
            // Retrofit runs the request in the background and, on Android, delivers onResponse and
            // onFailure on the main thread, so the toasts and the callback may touch views.
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                    // Routing: 2xx goes to the callback, and 401 is tested before the 4xx range so
                    // it reaches unauthenticated. For example, 404 goes to clientError, 503 to
                    // serverError, and 304 to unexpectedError.
                    int code = response.code();
                    hideLoader(activity);
                    try {
                        // The cache is written before calling back, so it stays fresh even if the
                        // callback throws. A body that is not a JSON object is an unexpected error;
                        // any exception here is only logged.
                        if ((code >= 200 && code < 300) && response.isSuccessful()) {
                            JsonElement gsonE = response.body();
                            // The shared result field holds the reply text, which is both cached
                            // and parsed again for the callback.
                            result = gson.toJson(gsonE);

                            if (cacheFile != null) {
                                FileCache.writeFile(cacheFile, result.getBytes());
                            }

                            if (gsonE == null || !gsonE.isJsonObject()) {
                                unexpectedError(new IllegalStateException("Not a JSON object: " + result));
                            } else if (apiCallback != null) {
                                JsonObject mainObject = gson.fromJson(result, JsonElement.class).getAsJsonObject();
                                apiCallback.apiCallback(mainObject, method);
                            }
                        } else if (code == 401) {
                            unauthenticated(response);
                        } else if ((code >= 400 && code < 500)) {
                            clientError(response);
                        } else if ((code >= 500 && code < 600)) {
                            serverError(response);
                        } else {
                            unexpectedError(new RuntimeException("Unexpected response " + response));
                        }
                    } catch (Exception e) {
                        // Exceptions from caching, parsing or the callback are only logged; no
                        // toast is shown for them.
                        CommonMethods.showLogs(TAG, "api calling  " + e.toString());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable e) {
                    // IOExceptions, such as a timeout or a lost connection, go to networkError;
                    // any other Throwable goes to unexpectedError.
                    hideLoader(activity);
                    if (e instanceof IOException) {
                        networkError((IOException) e);
                    } else {
                        unexpectedError(e);
                    }
                }
            });
        }
    }

    /**
     * Each of these handlers shows a fixed localized toast on the held Activity and does not read
     * the response or exception passed in.
     */
    @Override
    public void unauthenticated(Response<?> response) {
        CommonMethods.showToast(activity, activity.getResources().getString(R.string.unable_auth));
    }

    @Override
    public void clientError(Response<?> response) {
        CommonMethods.showToast(activity, activity.getResources().getString(R.string.client_not_response));
    }

    @Override
    public void serverError(Response<?> response) {
        CommonMethods.showToast(activity, activity.getResources().getString(R.string.server_not_response));
    }

    @Override
    public void networkError(IOException e) {
        CommonMethods.showToast(activity, activity.getResources().getString(R.string.network_conn));
    }

    @Override
    public void unexpectedError(Throwable t) {
        CommonMethods.showToast(activity, activity.getResources().getString(R.string.something_wrong));

    }
}
