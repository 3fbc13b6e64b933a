// Stand-in for the Facebook login manager (a sign-in service, not served). The login dialog is the
// host's part: whoever plays it (a test, or a person driving the app) answers the login intent
// (action ACTION_LOGIN, request code REQUEST_CODE) with RESULT_OK and the account in the extras
// EXTRA_ID, EXTRA_EMAIL and EXTRA_NAME. Any other answer, or one without an id, logs nobody in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Starts the Facebook login and hands its answer to the registered callback.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    /** String-list extra of the login intent: the permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback is told of each login answer that reaches the callback manager.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null
                        && !TextUtils.isEmpty(data.getStringExtra(EXTRA_ID))) {
                    callback.onSuccess(new LoginResult(data.getStringExtra(EXTRA_ID),
                            data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME)));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Starts the login intent for a result; the answer comes back to the activity's onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /**
     * Logs the account out. The stand-in keeps no session past the login answer, and the next
     * login asks again, so there is nothing to end.
     */
    public void logOut() {
    }
}
