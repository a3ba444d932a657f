// Stand-in for Play Billing: SkuDetailsParams, under the short name the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class k {
    private final List<String> skus;

    private k(List<String> skus) {
        this.skus = skus;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    List<String> skus() {
        return skus;
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();

        private a_2() {
        }

        /** setSkusList */
        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** setType: the stand-in store sells one kind of item, so the type is not kept. */
        public a_2 c(String type) {
            return this;
        }

        /** build */
        public k a() {
            return new k(skus);
        }
    }
}
