// Stand-in for a Facebook login result (a sign-in service, not served).
package com.facebook.login;

/**
 * The account that logged in, as the one who answered the login intent gave it; the e-mail and
 * name may be null.
 */
public class LoginResult {
    private final String userId;
    private final String email;
    private final String name;

    LoginResult(String userId, String email, String name) {
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
