// Stand-in for Play Billing: SkuDetailsResponseListener, under the short name the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface l {
    void a(f_2 result, List<SkuDetails> details);
}
