package com.android.billingclient.api;

import java.util.List;

/**
 * Test code only: sets the billing stand-in's package-private purchase answer to paid, so a test
 * can see a bought plan reach the server. Nothing outside the tests can reach this class.
 */
public final class PaidStore {

    /** Each purchase flow from now on answers OK with one purchase of this order id. */
    public static void pay(String orderId) {
        BillingClient.purchaseAnswer = (params, listener) -> {
            try {
                listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, List.of(new Purchase("{\"orderId\":\"" + orderId
                        + "\",\"purchaseToken\":\"token-" + orderId + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}")));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Back to the stand-in's own answer: unpaid. */
    public static void reset() {
        BillingClient.purchaseAnswer = BillingClient.UNPAID;
    }
}
