// Stand-in for Play Billing: ConsumeResponseListener, under the short name the app calls.
package com.android.billingclient.api;

public interface h {
    void a(f_2 result, String purchaseToken);
}
