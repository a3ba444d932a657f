// Stand-in for Play Billing: BillingFlowParams.
package com.android.billingclient.api;

public class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails skuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Builds even when no SkuDetails was set, where Play Billing's build throws
         * IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
