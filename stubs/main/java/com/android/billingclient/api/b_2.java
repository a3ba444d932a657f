// Stand-in for Play Billing: the billing client (BillingClient), under the short name the app calls.
// It talks to BillingStore; every callback is posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private final j purchasesListener;

    private b_2(j purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** newBuilder */
    public static a_2 e(Context context) {
        return new a_2();
    }

    public static class a_2 {
        private j listener;

        private a_2() {
        }

        /** enablePendingPurchases */
        public a_2 b() {
            return this;
        }

        /** setListener */
        public a_2 c(j listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** startConnection: always connects. */
    public void i(final d_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new f_2(0, "OK"));
            }
        });
    }

    /** isFeatureSupported */
    public f_2 b(String feature) {
        return new f_2(0, "OK");
    }

    /** consumeAsync: 0 and the token when owned and paid, else 8 (ITEM_NOT_OWNED). */
    public void a(g params, final h listener) {
        final String token = params.token();
        final boolean consumed = BillingStore.consume(token);
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(consumed ? new f_2(0, "OK") : new f_2(8, "Item not owned"), token);
            }
        });
    }

    /**
     * launchBillingFlow: delivers the purchase a test set for the sku (0, [purchase]); an owned
     * purchase already delivered answers 7 (ITEM_ALREADY_OWNED); otherwise the flow ends cancelled
     * (1, null).
     */
    public f_2 d(Activity activity, e_2 params) {
        String sku = params.skuDetails().a();
        final Purchase purchase = BillingStore.deliver(sku);
        final boolean alreadyOwned = purchase == null && BillingStore.owns(sku);
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    purchasesListener.a(new f_2(0, "OK"), list);
                } else if (alreadyOwned) {
                    purchasesListener.a(new f_2(7, "Item already owned"), null);
                } else {
                    purchasesListener.a(new f_2(1, "User canceled"), null);
                }
            }
        });
        return new f_2(0, "OK");
    }

    /** queryPurchaseHistoryAsync: every purchase ever set. */
    public void f(String skuType, final i listener) {
        final List<PurchaseHistoryRecord> records = BillingStore.history();
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new f_2(0, "OK"), records);
            }
        });
    }

    /** queryPurchases: owned, unconsumed purchases. */
    public Purchase.a_2 g(String skuType) {
        return new Purchase.a_2(0, BillingStore.owned());
    }

    /** querySkuDetailsAsync: details for each requested sku. */
    public void h(k params, final l listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus()) {
            details.add(new SkuDetails(sku));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(new f_2(0, "OK"), details);
            }
        });
    }
}
