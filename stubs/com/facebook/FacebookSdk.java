// Stand-in for the Facebook SDK's entry point (a sign-in service, not served).
package com.facebook;

import android.content.Context;

/**
 * Gives the running app's context, which the real SDK learns at start from its init provider.
 */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
