package com.jaldavan.rocketvpnfree.activity.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests made through runWhenReady run only once setup has connected. When the service is not
 * connected, they start a new setup first.
 */
public class BillingManager implements j {
    private final Activity activity;
    private final BillingListener listener;

    private boolean connected;
    private b_2 billingClient;
    private final List<Purchase> handledPurchases = new ArrayList<>();
    private Set<String> consumingTokens;
    private int lastResponseCode;

    static {
        // Store public key, assembled but not used further
        String key = getKeyPrefix() + "YOUR_BASE64_PUBLIC_KEY";
    }

    public interface BillingListener {
        void onBillingError(int responseCode);

        void onServiceDisconnected();

        void onSetupSucceeded();

        void onPurchasesQueried(List<Purchase> purchases);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onSetupFailed();

        void onConsumeFinished(String token, int result, boolean notifyEvent);

        void onQueryPurchasesFailed();

        void onPurchaseCancelled();

        void onPurchaseHistoryQueried(List<PurchaseHistoryRecord> purchaseHistoryRecordList);

        void onPurchaseRestored(PurchaseHistoryRecord purchaseHistoryRecord);
    }

    /**
     * The client is built with this object as its purchase listener. Setup starts at once and ends
     * in either onSetupSucceeded or onSetupFailed.
     */
    public BillingManager(final Activity activity, final BillingListener listener) {
        Log.d("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;

        b_2.a_2 a = b_2.e(activity);
        a.b();
        a.c(this);
        billingClient = a.a();

        Log.d("BillingManager", "Starting setup.");

        startSetup(new Runnable() {
            @Override
            public void run() {
                listener.onSetupSucceeded();
                Log.d("BillingManager", "Setup successful.");
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onSetupFailed();
            }
        });
    }

    /**
     * When not connected, r runs only if the new setup succeeds. On failure it is dropped without
     * any callback.
     */
    private void runWhenReady(Runnable r) {
        if (connected) {
            r.run();
        } else {
            startSetup(r, null);
        }
    }

    private static String getKeyPrefix() {
        String tmpString = "m";

        return tmpString.toUpperCase() + "i".toUpperCase() + "i".toUpperCase();
    }

    /**
     * Reports failure when there is no client or when c() is nonzero. Only a zero c() passes b()
     * on to the listener.
     */
    private void handleQueryResult(Purchase.a_2 result) {
        if ((this.billingClient == null) || result.c() != 0) {
            Log.w("BillingManager", "Billing client was null or result code (" + result.c() + ") was bad - quitting");
            this.listener.onQueryPurchasesFailed();
            return;
        }
        Log.d("BillingManager", "Query inventory was successful.");

        this.listener.onPurchasesQueried(result.b());
    }

    /**
     * A one-item update is forwarded only the first time that purchase is seen, compared by
     * equals. Lists of any other size are always forwarded and are not recorded. Entries are never
     * removed from handledPurchases.
     */
    @Override
    public void a(f_2 br, List<Purchase> purchases) {
        if (br.b() == 0) {
            if (purchases.size() == 1) {
                if (!this.handledPurchases.contains(purchases.get(0))) {
                    this.listener.onPurchasesUpdated(purchases);
                    this.handledPurchases.add(purchases.get(0));
                }
            } else {
                this.listener.onPurchasesUpdated(purchases);
            }
        } else if (br.b() == 1) {
            Log.i("BillingManager", "onPurchaseCompleted() - user cancelled the purchase flow - skipping");
            this.listener.onPurchaseCancelled();
        } else {
            this.listener.onBillingError(br.b());
            Log.w("BillingManager", "onPurchaseCompleted() got unknown error: " + br.a());
        }
    }

    public boolean areSubscriptionsSupported2() {
        f_2 tmpf_2 = this.billingClient.b("subscriptions");
        if (tmpf_2.b() != 0) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + tmpf_2.a());
        }
        return tmpf_2.b() == 0;
    }

    /**
     * The set is created on first use, and tokens are never removed from it. Each token is
     * therefore sent for consumption at most once per manager, even if that attempt fails.
     */
    public void consumePurchase(final String purchaseToken, final boolean notifyEvent) {
        if (this.consumingTokens == null) {
            this.consumingTokens = new HashSet<>();
        } else if (this.consumingTokens.contains(purchaseToken)) {
            Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        this.consumingTokens.add(purchaseToken);

        final h tmph = new h() {
            @Override
            public void a(f_2 br, String purchaseToken) {
                Log.i("BillingManager", "onConsumeResponse() " + br.a());
                listener.onConsumeFinished(purchaseToken, br.b(), notifyEvent);
            }
        };


        runWhenReady(new Runnable() {
            @Override
            public void run() {
                g.a_2 a = g.b();
                a.b(purchaseToken);
                g tmpg = a.a();
                billingClient.a(tmpg, tmph);
            }
        });
    }

    public void launchPurchaseFlow(String sku, String skuType) {
        launchPurchaseFlowWithOldSkus(sku, null, skuType);
    }

    /**
     * Only details whose a() equals sku start a flow. A null list ends silently. oldSkus is used
     * only in the log message.
     */
    public void launchPurchaseFlowWithOldSkus(final String sku, final ArrayList<String> oldSkus, final String skuType) {
        List<String> tmpList = new ArrayList<>();
        tmpList.add(sku);

        querySkuDetails(skuType, tmpList, new l() {
            @Override
            public void a(f_2 result, List<SkuDetails> list) {

                if (list == null) {
                    return;
                }

                for (final SkuDetails details : list) {
                    Log.d("BillingManager", "list sku: " + details);

                    if (details.a().equals(sku)) {
                        Log.d("BillingManager", "found sku: " + sku);

                        Runnable purchaseFlowRequest = new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                                e_2.a_2 purchaseParams = e_2.e();
                                purchaseParams.b(details);

                                e_2 tmpe_2 = purchaseParams.a();
                                billingClient.d(activity, tmpe_2);
                            }
                        };
                        // Each matching entry launches its own flow.
                        runWhenReady(purchaseFlowRequest);

                    }
                }
            }
        });

    }

    /**
     * Calls the client directly rather than through runWhenReady, so it does not wait for setup. A
     * b() of -1 is reported as onServiceDisconnected instead of a result.
     */
    public void queryPurchaseHistory() {

        this.billingClient.f("inapp", new i() {

            @Override
            public void a(f_2 br, List<PurchaseHistoryRecord> list) {
                if (-1 == br.b()) {
                    listener.onServiceDisconnected();
                } else {
                    listener.onPurchaseHistoryQueried(list);
                }

            }
        });

    }

    /**
     * The subscriptions check only adds log lines. The purchases result always goes to
     * handleQueryResult.
     */
    public void queryPurchases2() {

        runWhenReady(new Runnable() {

            @Override
            public void run() {
                long now = System.currentTimeMillis();

                Purchase.a_2 purchasesResult = billingClient.g("inapp");
                Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - now) + "ms");

                if (!areSubscriptionsSupported2()) {
                    if (purchasesResult.c() == 0) {
                        Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
                    } else {
                        Log.w("BillingManager", "queryPurchases() got an error response code: " + purchasesResult.c());
                    }
                }
                handleQueryResult(purchasesResult);
            }
        });
    }

    public void querySkuDetails(final String skuType, final List<String> skuList, final l detailsListener) {
        runWhenReady(new Runnable() {

            @Override
            public void run() {
                k.a_2 p = k.c();
                p.b(skuList);
                p.c(skuType);
                billingClient.h(p.a(), new l() {
                    @Override
                    public void a(f_2 result, List<SkuDetails> details) {
                        detailsListener.a(result, details);
                    }
                });
            }
        });
    }

    public void startSetup(final Runnable updateSucceeded, final Runnable updateFailed) {

        this.billingClient.i(new d_2() {
            @Override
            public void a(f_2 result) {
                Log.d("BillingManager", "Setup finished. Response: " + result.a());

                if (result.b() == 0) {
                    // connected is set before updateSucceeded runs, so requests made inside it run
                    // at once instead of starting another setup.
                    connected = true;
                    if (updateSucceeded != null) {
                        updateSucceeded.run();
                    }
                } else if (updateFailed != null) {
                    updateFailed.run();
                }
                // Recorded after the callbacks have run.
                lastResponseCode = result.b();
            }

            @Override
            public void b() {
                // On a disconnect the next runWhenReady call starts setup again.
                connected = false;
            }
        });
    }

    /**
     * Calls onPurchaseRestored for every history record whose b() equals sku, which may be none or
     * several.
     */
    public void restorePurchase(final String sku) {
        this.billingClient.f("inapp", new i() {
            @Override
            public void a(f_2 br, List<PurchaseHistoryRecord> list) {
                if (-1 == br.b()) {
                    listener.onServiceDisconnected();
                } else {
                    for (PurchaseHistoryRecord record : list) {
                        if (record.b().equals(sku))
                            listener.onPurchaseRestored(record);
                    }
                }

            }
        });
    }

}
