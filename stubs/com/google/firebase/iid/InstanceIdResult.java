// Stand-in for Firebase instance id (a cloud service, not served by a registry).
package com.google.firebase.iid;

/**
 * The token of this install, as handed out by FirebaseInstanceId.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
