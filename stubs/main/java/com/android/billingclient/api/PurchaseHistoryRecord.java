// Stand-in for Play Billing: a purchase history record, with the short member names the app calls.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String token;
    private final String sku;

    PurchaseHistoryRecord(String token, String sku) {
        this.token = token;
        this.sku = sku;
    }

    /** getPurchaseToken */
    public String b() {
        return token;
    }

    /** getSku */
    public String d() {
        return sku;
    }
}
