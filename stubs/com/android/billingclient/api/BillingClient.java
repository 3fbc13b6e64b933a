// Stand-in for Google Play Billing 1.x (a billing service; the registry serves only 4.0 and later).
// Setup succeeds, a SKU query answers one SkuDetails per queried SKU, and a purchase flow answers
// unpaid: USER_CANCELED with no purchase. Only a test in this package can replace that answer
// (purchaseAnswer is package-private); nothing in the app's code can make a purchase paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection to the store. Every answer reaches its listener later on the main thread.
 */
public class BillingClient {

    /**
     * Answers one launched purchase flow by telling the listener its outcome.
     */
    interface PurchaseAnswer {
        void answer(BillingFlowParams params, PurchasesUpdatedListener listener);
    }

    /** The store's answer: the user leaves the flow and nothing is bought. */
    static final PurchaseAnswer UNPAID = new PurchaseAnswer() {
        @Override
        public void answer(BillingFlowParams params, PurchasesUpdatedListener listener) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        }
    };

    /** How each purchase flow is answered; only tests in this package put another one here. */
    static PurchaseAnswer purchaseAnswer = UNPAID;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Drops the answers not yet delivered; no listener is told anything after this.
     */
    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Answers one SkuDetails for each queried SKU, of the queried type.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Launches the purchase flow; its outcome reaches the PurchasesUpdatedListener.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final PurchaseAnswer answer = purchaseAnswer;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                answer.answer(params, purchasesUpdatedListener);
            }
        });
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The response codes the app reads.
     */
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String SUBS = "subs";
    }
}
