// Stand-in for a signed-in Google account (a sign-in service, not served).
package com.google.android.gms.auth.api.signin;

/**
 * The account chosen in the sign-in, as the one who answered the sign-in intent gave it.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
