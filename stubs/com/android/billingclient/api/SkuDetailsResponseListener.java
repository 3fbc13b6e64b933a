// Stand-in for Google Play Billing 1.x (a billing service; the registry serves only 4.0 and later).
package com.android.billingclient.api;

import java.util.List;

/**
 * Told on the main thread the details of the queried SKUs.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
