// Stand-in for Play Billing: BillingFlowParams, under the short name the app calls.
package com.android.billingclient.api;

public class e_2 {
    private final SkuDetails skuDetails;

    private e_2(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** newBuilder */
    public static a_2 e() {
        return new a_2();
    }

    SkuDetails skuDetails() {
        return skuDetails;
    }

    public static class a_2 {
        private SkuDetails skuDetails;

        private a_2() {
        }

        /** setSkuDetails */
        public a_2 b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** build */
        public e_2 a() {
            return new e_2(skuDetails);
        }
    }
}
