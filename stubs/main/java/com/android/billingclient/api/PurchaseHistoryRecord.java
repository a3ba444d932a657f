// Stand-in for Play Billing: a purchase history record.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String token;
    private final String sku;

    PurchaseHistoryRecord(String token, String sku) {
        this.token = token;
        this.sku = sku;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }
}
