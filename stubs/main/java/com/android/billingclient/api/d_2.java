// Stand-in for Play Billing: BillingClientStateListener, under the short name the app calls.
package com.android.billingclient.api;

public interface d_2 {
    /** onBillingSetupFinished */
    void a(f_2 result);

    /** onBillingServiceDisconnected */
    void b();
}
