// Stand-in for Play Billing: the details of a sku, with the short member names the app calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    /** getSku */
    public String a() {
        return sku;
    }
}
