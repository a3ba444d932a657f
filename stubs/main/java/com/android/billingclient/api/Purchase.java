// Stand-in for Play Billing: a purchase, with the short member names the app calls. Made only by
// BillingStore.addPurchase (a test's call).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final int state;
    private final String token;
    private final String sku;

    Purchase(String orderId, int state, String token, String sku) {
        this.orderId = orderId;
        this.state = state;
        this.token = token;
        this.sku = sku;
    }

    /** getOrderId */
    public String a() {
        return orderId;
    }

    /** getPurchaseState: 1 purchased, 2 pending */
    public int c() {
        return state;
    }

    /** getPurchaseToken */
    public String d() {
        return token;
    }

    /** getSku */
    public String f() {
        return sku;
    }

    /** PurchasesResult */
    public static class a_2 {
        private final int responseCode;
        private final List<Purchase> purchases;

        a_2(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** getPurchasesList */
        public List<Purchase> b() {
            return purchases;
        }

        /** getResponseCode */
        public int c() {
            return responseCode;
        }
    }
}
