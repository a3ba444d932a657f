// Stand-in for Play Billing: the details of a sku.
package com.android.billingclient.api;

/**
 * Holds only the sku, whereas Play Billing's SkuDetails also gives price, title, description and
 * type.
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
