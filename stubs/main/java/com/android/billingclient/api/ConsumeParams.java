// Stand-in for Play Billing: ConsumeParams.
package com.android.billingclient.api;

public class ConsumeParams {
    private final String token;

    private ConsumeParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String token() {
        return token;
    }

    public static class Builder {
        private String token;

        private Builder() {
        }

        public Builder setPurchaseToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Builds with a null token when none was set, where Play Billing's build throws.
         */
        public ConsumeParams build() {
            return new ConsumeParams(token);
        }
    }
}
