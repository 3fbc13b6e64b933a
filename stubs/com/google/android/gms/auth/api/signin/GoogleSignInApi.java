// Stand-in for the Google sign-in API (a sign-in service, not served). The account picker is the
// host's part: whoever plays it (a test, or a person driving the app) answers the sign-in intent
// with RESULT_OK and the account in the extras EXTRA_ID, EXTRA_EMAIL and EXTRA_NAME.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Makes the sign-in intent and reads the account out of its answer.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Boolean extra of the sign-in intent: whether the answer should carry the e-mail. */
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    /**
     * The intent that asks the picker for an account, to be started for a result.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_REQUEST_EMAIL, options != null && options.isEmailRequested());
    }

    /**
     * The account in the picker's answer; a cancelled answer (no data) or one without an id signs
     * nobody in.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || TextUtils.isEmpty(data.getStringExtra(EXTRA_ID))) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME)));
    }

    /**
     * Signs the account out. The stand-in keeps no session past the picker's answer, and the next
     * sign-in asks the picker again, so there is nothing to end.
     */
    public void signOut(GoogleApiClient client) {
    }
}
