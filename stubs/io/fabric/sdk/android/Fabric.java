// Stand-in for Fabric, the loader of the Crashlytics kit (crash reporting, not served by a registry).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Starts the given kits for the app. The stand-in kits report nowhere, so starting them only logs.
 */
public class Fabric {
    private static Fabric singleton;

    /**
     * Starts the kits once per process and returns the running Fabric.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", kits.length + " kit(s) for " + context.getPackageName()
                    + ": crash reporting is not served here, crashes go to the log only");
        }
        return singleton;
    }
}
