// Stand-in for Google Play Billing 1.x (a billing service; the registry serves only 4.0 and later).
package com.android.billingclient.api;

/**
 * Told on the main thread when the billing setup has finished or the service went away.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
