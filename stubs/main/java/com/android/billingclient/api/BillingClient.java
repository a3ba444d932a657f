// Stand-in for Play Billing: the billing client. It talks to BillingStore; every callback is posted
// on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call queries BillingStore at once and posts only the callback on the main looper, so a
 * listener sees the store as it was at the call. No call here needs a finished connection, unlike
 * Play Billing, which answers SERVICE_DISCONNECTED before setup completes.
 */
public class BillingClient {
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing here, where Play Billing's build() refuses a builder that did not enable
         * pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Always connects. */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(0, "OK"));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0, "OK");
    }

    /** 0 and the token when owned and paid, else 8 (ITEM_NOT_OWNED). */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.token();
        final boolean consumed = BillingStore.consume(token);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumed ? new BillingResult(0, "OK") : new BillingResult(8, "Item not owned"), token);
            }
        });
    }

    /**
     * Delivers the purchase a test set for the sku (0, [purchase]); an owned purchase already
     * delivered answers 7 (ITEM_ALREADY_OWNED); otherwise the flow ends cancelled (1, null).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails().getSku();
        final Purchase purchase = BillingStore.deliver(sku);
        final boolean alreadyOwned = purchase == null && BillingStore.owns(sku);
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    purchasesListener.onPurchasesUpdated(new BillingResult(0, "OK"), list);
                } else if (alreadyOwned) {
                    purchasesListener.onPurchasesUpdated(new BillingResult(7, "Item already owned"), null);
                } else {
                    purchasesListener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null);
                }
            }
        });
        return new BillingResult(0, "OK");
    }

    /** Every purchase ever set. */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = BillingStore.history();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(0, "OK"), records);
            }
        });
    }

    /** Owned, unconsumed purchases. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(0, BillingStore.owned());
    }

    /** Details for each requested sku. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus()) {
            details.add(new SkuDetails(sku));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(0, "OK"), details);
            }
        });
    }
}
