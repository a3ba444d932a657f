// Stand-in for Play Billing: PurchasesUpdatedListener, under the short name the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface j {
    void a(f_2 result, List<Purchase> purchases);
}
