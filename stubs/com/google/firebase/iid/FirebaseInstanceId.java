// Stand-in for Firebase instance id (a cloud service, not served by a registry). The token is made
// here once per install and kept in the app's SharedPreferences instead of being issued by a server.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Hands out the token of this install.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * A task whose result holds the token: the kept one, or a new random one kept from now on.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new Callable<InstanceIdResult>() {
            @Override
            public InstanceIdResult call() throws Exception {
                SharedPreferences prefs = application().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String token = prefs.getString(KEY_TOKEN, null);
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "")
                            + UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
                return new InstanceIdResult(token);
            }
        });
    }

    /**
     * The running app; the real library learns it at start from its init provider.
     */
    private static Context application() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
