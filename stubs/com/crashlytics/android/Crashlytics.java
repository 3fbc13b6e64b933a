// Stand-in for the Crashlytics crash-reporting kit (a cloud service, not served by a registry).
// It reports nowhere: an uncaught crash still goes to the log and the default handler as usual.
package com.crashlytics.android;

/**
 * The crash-reporting kit handed to Fabric.with.
 */
public class Crashlytics {
}
