package com.lanravio.kmeter.helper;

import android.app.Activity;

import com.lanravio.kmeter.model.SocialModel;
import com.lanravio.kmeter.utils.CommonMethods;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in for the login screen. The account picker answers the activity with request code
 * 100, and the activity hands the result to handleSignIn.
 */
public class GoogleLogin {
    public static final int RC_SIGN_IN = 100;
    private static final String TAG = "GoogleLogin";
    private final Activity activity;
    private final SocialUserCallback callback;
    private GoogleApiClient googleApiClient;

    public GoogleLogin(Activity activity, SocialUserCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Opens the account picker.
     */
    public void processSignIn(GoogleApiClient client) {
        googleApiClient = client;
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), RC_SIGN_IN);
    }

    /**
     * Hands the chosen account on as a SocialModel; a failed or cancelled sign-in only logs.
     */
    public void handleSignIn(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            SocialModel socialModel = new SocialModel();
            socialModel.setGmail_id(account.getId());
            socialModel.setEmail(account.getEmail());
            socialModel.setName(account.getDisplayName());
            callback.onSocialSuccess(socialModel);
        } else {
            CommonMethods.showLogs(TAG, "google sign-in not completed");
        }
    }

    /**
     * Signs the Google account out, so that the next sign-in asks for an account again.
     */
    public void gmailLogOut() {
        if (googleApiClient != null) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }
}
