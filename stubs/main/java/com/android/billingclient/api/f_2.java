// Stand-in for Play Billing: BillingResult, under the short name the app calls.
package com.android.billingclient.api;

public class f_2 {
    private final int responseCode;
    private final String debugMessage;

    f_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** getResponseCode */
    public int b() {
        return responseCode;
    }

    /** getDebugMessage */
    public String a() {
        return debugMessage;
    }
}
