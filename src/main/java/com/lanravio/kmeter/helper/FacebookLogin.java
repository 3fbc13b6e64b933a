package com.lanravio.kmeter.helper;

import android.app.Activity;

import com.lanravio.kmeter.model.SocialModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook login for the login screen. The activity passes its activity results to the
 * CallbackManager, which hands the login answer back here.
 */
public class FacebookLogin {
    private static final String TAG = "FacebookLogin";
    private final SocialUserCallback callback;

    public FacebookLogin(SocialUserCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the login asking for the public profile and e-mail; a logged-in account is handed on
     * as a SocialModel.
     */
    public void loginViaFB(Activity activity, CallbackManager callbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                SocialModel socialModel = new SocialModel();
                socialModel.setFb_id(loginResult.getUserId());
                socialModel.setEmail(loginResult.getEmail());
                socialModel.setName(loginResult.getName());
                callback.onSocialSuccess(socialModel);
            }

            @Override
            public void onCancel() {
                CommonMethods.showLogs(TAG, "facebook login cancelled");
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Logs the Facebook account out, so that the next login asks again.
     */
    public void facebookLogOut() {
        LoginManager.getInstance().logOut();
    }
}
