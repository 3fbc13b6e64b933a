// Stand-in for Google Play services' API client (the Google sign-in service is not served). It needs
// no connection: it reports itself connected once built, and never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The client the sign-in calls go through, holding the options of each API it was built with.
 */
public class GoogleApiClient {
    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Map<Api<?>, Object> apiOptions) {
        this.apiOptions = apiOptions;
    }

    /**
     * The options the client was built with for this API, or null.
     */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Map<Api<?>, Object> apiOptions = new HashMap<>();
        private ConnectionCallbacks connectionCallbacks;

        public Builder(Context context) {
        }

        /**
         * The real client connects and disconnects with the activity; this one is always connected.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        /**
         * Builds the client and tells the connection callbacks, on the main looper, that it is connected.
         */
        public GoogleApiClient build() {
            final ConnectionCallbacks callbacks = connectionCallbacks;
            if (callbacks != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onConnected(null);
                    }
                });
            }
            return new GoogleApiClient(new HashMap<>(apiOptions));
        }
    }
}
