// Stand-in for Play Billing: a purchase. Made only by BillingStore.addPurchase (a test's call).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final int state;
    private final String token;
    private final String sku;

    /**
     * Takes the fields directly, unlike the library's public constructor, which parses the
     * purchase JSON and a signature.
     */
    Purchase(String orderId, int state, String token, String sku) {
        this.orderId = orderId;
        this.state = state;
        this.token = token;
        this.sku = sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /** 1 purchased, 2 pending */
    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }
}
