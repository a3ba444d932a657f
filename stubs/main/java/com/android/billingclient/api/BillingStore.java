// Stand-in for Play Billing: the store on this machine. It answers unpaid; only a test's own call to
// addPurchase records a purchase (the app never calls it).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingStore {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static final List<Purchase> delivered = new ArrayList<>();
    private static int orderCount;

    private BillingStore() {
    }

    /**
     * Test hook: records an owned purchase of sku with the given token and state (1 purchased,
     * 2 pending). The next launchBillingFlow for that sku delivers it; queryPurchases lists it
     * until it is consumed; the purchase history keeps it for good.
     */
    public static synchronized Purchase addPurchase(String sku, String token, int state) {
        if (state != 1 && state != 2) {
            throw new IllegalArgumentException("state must be 1 (purchased) or 2 (pending)");
        }
        Purchase purchase = new Purchase("order-" + (++orderCount), state, token, sku);
        // A second purchase of an already owned sku is simply added beside the first, whereas Play
        // Billing's purchase flow refuses an owned, unconsumed item with ITEM_ALREADY_OWNED.
        owned.add(purchase);
        history.add(purchase);
        return purchase;
    }

    /** Test hook: forgets every purchase. */
    public static synchronized void reset() {
        owned.clear();
        history.clear();
        delivered.clear();
        orderCount = 0;
    }

    /**
     * The purchase flow's answer for sku: the first owned purchase not yet handed to a flow, which
     * is then marked as handed; null when there is none.
     */
    static synchronized Purchase deliver(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku) && !delivered.contains(purchase)) {
                delivered.add(purchase);
                return purchase;
            }
        }
        return null;
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    /**
     * Lists every recorded purchase, consumed ones included, whereas Play Billing's purchase
     * history gives only the most recent purchase of each sku.
     */
    static synchronized List<PurchaseHistoryRecord> history() {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : history) {
            records.add(new PurchaseHistoryRecord(purchase.getPurchaseToken(), purchase.getSku()));
        }
        return records;
    }

    /** Removes the owned purchase with this token; false when none is owned or it is still pending (unpaid). */
    static synchronized boolean consume(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token) && purchase.getPurchaseState() == 1) {
                owned.remove(purchase);
                return true;
            }
        }
        return false;
    }
}
