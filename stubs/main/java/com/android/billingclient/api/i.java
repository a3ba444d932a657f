// Stand-in for Play Billing: PurchaseHistoryResponseListener, under the short name the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface i {
    void a(f_2 result, List<PurchaseHistoryRecord> records);
}
