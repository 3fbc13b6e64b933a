// Stand-in for Google Play Billing 1.x (a billing service; the registry serves only 4.0 and later).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told on the main thread how a purchase flow ended: the purchases made, or null with a non-OK code.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
