// Stand-in for a Google sign-in result (a sign-in service, not served).
package com.google.android.gms.auth.api.signin;

/**
 * The outcome of a sign-in: the account, or null when nobody signed in.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
