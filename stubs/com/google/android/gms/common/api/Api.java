// Stand-in for Google Play services' API keys (the Google sign-in service is not served).
package com.google.android.gms.common.api;

/**
 * Names one API that a GoogleApiClient is built with; O is the type of its options.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
