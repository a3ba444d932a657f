// Stand-in for Play Billing: SkuDetailsParams.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> skus() {
        return skus;
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** The stand-in store sells one kind of item, so the type is not kept. */
        public Builder setType(String type) {
            return this;
        }

        /**
         * Builds with no type and an empty sku list, where Play Billing's build throws when the
         * type or the sku list was never set.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
