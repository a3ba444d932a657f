// Stand-in for Play Billing: ConsumeParams, under the short name the app calls.
package com.android.billingclient.api;

public class g {
    private final String token;

    private g(String token) {
        this.token = token;
    }

    /** newBuilder */
    public static a_2 b() {
        return new a_2();
    }

    String token() {
        return token;
    }

    public static class a_2 {
        private String token;

        private a_2() {
        }

        /** setPurchaseToken */
        public a_2 b(String token) {
            this.token = token;
            return this;
        }

        /** build */
        public g a() {
            return new g(token);
        }
    }
}
