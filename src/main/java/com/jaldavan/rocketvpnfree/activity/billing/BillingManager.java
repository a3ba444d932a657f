/*
 * Wraps the Play Billing client for one activity and turns its callbacks into calls on a
 * BillingListener. The constructor starts a connection. Most later requests go through
 * runWhenReady, which runs them at once when the connected flag is set and otherwise opens a new
 * connection first. The state listener in startSetup keeps that flag current. Purchase-flow
 * results arrive in onPurchasesUpdated because the manager registers itself as the client's
 * purchase listener, while purchase history and restore queries call the client without that gate.
 */
package com.jaldavan.rocketvpnfree.activity.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingListener listener;

    /**
     * Set true only by a successful setup callback and set false when the service disconnects.
     * runWhenReady reads it to decide whether to reconnect first.
     */
    private boolean connected;
    private BillingClient billingClient;
    /**
     * Purchases already passed on from a single-purchase update, compared with equals, so a
     * repeated delivery of the same lone purchase reaches the listener once.
     */
    private final List<Purchase> handledPurchases = new ArrayList<>();
    /**
     * Created on the first consumePurchase call. Tokens are never removed, so a later call with
     * the same token is skipped even after its consume has finished.
     */
    private Set<String> consumingTokens;
    /**
     * Response code of the most recent setup attempt, written after the success or failure
     * callback has run.
     */
    private int lastResponseCode;

    static {
        // Store public key, assembled but not used further
        String key = getKeyPrefix() + "YOUR_BASE64_PUBLIC_KEY";
    }

    /**
     * Receives each outcome the manager reports; each method matches one result of setup,
     * querying, purchasing, consuming or restoring.
     */
    public interface BillingListener {
        void onBillingError(int responseCode);

        void onServiceDisconnected();

        void onSetupSucceeded();

        void onPurchasesQueried(List<Purchase> purchases);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onSetupFailed();

        /**
         * notifyEvent is the flag given to consumePurchase, handed back unchanged.
         */
        void onConsumeFinished(String token, int result, boolean notifyEvent);

        void onQueryPurchasesFailed();

        void onPurchaseCancelled();

        void onPurchaseHistoryQueried(List<PurchaseHistoryRecord> purchaseHistoryRecordList);

        void onPurchaseRestored(PurchaseHistoryRecord purchaseHistoryRecord);
    }

    /**
     * Builds the client and starts the first connection. The listener hears onSetupSucceeded or
     * onSetupFailed once that attempt finishes.
     */
    public BillingManager(final Activity activity, final BillingListener listener) {
        Log.d("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;

        // Registering this object routes purchase-flow results to onPurchasesUpdated; the builder
        // is also set to accept pending purchases.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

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
     * When not connected, r runs only if the new connection succeeds. Because no failure Runnable
     * is passed, a failed setup drops r and nothing reaches the listener.
     */
    private void runWhenReady(Runnable r) {
        if (connected) {
            r.run();
        } else {
            startSetup(r, null);
        }
    }

    /**
     * Uppercases and joins single-letter literals; the static initializer is its only caller.
     */
    private static String getKeyPrefix() {
        String tmpString = "m";

        return tmpString.toUpperCase() + "i".toUpperCase() + "i".toUpperCase();
    }

    /**
     * Reports failure when there is no client or when the response code is nonzero. Only a zero
     * code passes the purchases list on to the listener.
     */
    private void handleQueryResult(Purchase.PurchasesResult result) {
        if ((this.billingClient == null) || result.getResponseCode() != 0) {
            Log.w("BillingManager", "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            this.listener.onQueryPurchasesFailed();
            return;
        }
        Log.d("BillingManager", "Query inventory was successful.");

        this.listener.onPurchasesQueried(result.getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Code 0 is BillingResponseCode.OK and 1 is USER_CANCELED; any other code goes to
        // onBillingError.
        if (result.getResponseCode() == 0) {
            // Only single-purchase updates are checked against handledPurchases. An update with
            // several purchases is always forwarded, and those purchases are not recorded.
            if (purchases.size() == 1) {
                if (!this.handledPurchases.contains(purchases.get(0))) {
                    this.listener.onPurchasesUpdated(purchases);
                    this.handledPurchases.add(purchases.get(0));
                }
            } else {
                this.listener.onPurchasesUpdated(purchases);
            }
        } else if (result.getResponseCode() == 1) {
            Log.i("BillingManager", "onPurchaseCompleted() - user cancelled the purchase flow - skipping");
            this.listener.onPurchaseCancelled();
        } else {
            this.listener.onBillingError(result.getResponseCode());
            Log.w("BillingManager", "onPurchaseCompleted() got unknown error: " + result.getDebugMessage());
        }
    }

    public boolean areSubscriptionsSupported() {
        // The string is the library's subscriptions feature type. The method returns true only for
        // response code 0.
        BillingResult result = this.billingClient.isFeatureSupported("subscriptions");
        if (result.getResponseCode() != 0) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + result.getDebugMessage());
        }
        return result.getResponseCode() == 0;
    }

    public void consumePurchase(final String purchaseToken, final boolean notifyEvent) {
        // The set is created lazily, so the duplicate check can only match once at least one
        // earlier call has added a token.
        if (this.consumingTokens == null) {
            this.consumingTokens = new HashSet<>();
        } else if (this.consumingTokens.contains(purchaseToken)) {
            Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is recorded before consuming, so a second call made while this one still waits
        // for a connection is skipped.
        this.consumingTokens.add(purchaseToken);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                Log.i("BillingManager", "onConsumeResponse() " + result.getDebugMessage());
                listener.onConsumeFinished(purchaseToken, result.getResponseCode(), notifyEvent);
            }
        };


        // Consuming waits for a connection. If reconnecting fails, the token stays recorded and no
        // onConsumeFinished follows.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), consumeListener);
            }
        });
    }

    /**
     * Delegates with no old SKUs; skuType is the library's type string, such as inapp or subs.
     */
    public void launchPurchaseFlow(String sku, String skuType) {
        launchPurchaseFlowWithOldSkus(sku, null, skuType);
    }

    /**
     * Only details for this sku start a flow. A null list ends silently. oldSkus is used
     * only in the log message.
     */
    public void launchPurchaseFlowWithOldSkus(final String sku, final ArrayList<String> oldSkus, final String skuType) {
        // Details are requested for this one SKU. Each returned entry whose SKU equals it gets its
        // own flow request, so a list holding the SKU once launches one flow.
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        querySkuDetails(skuType, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {

                if (list == null) {
                    return;
                }

                for (final SkuDetails details : list) {
                    Log.d("BillingManager", "list sku: " + details);

                    if (details.getSku().equals(sku)) {
                        Log.d("BillingManager", "found sku: " + sku);

                        Runnable purchaseFlowRequest = new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                                BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder();
                                purchaseParams.setSkuDetails(details);

                                billingClient.launchBillingFlow(activity, purchaseParams.build());
                            }
                        };
                        // The launch goes through runWhenReady again, so a connection lost between
                        // the details query and its response is reopened first.
                        runWhenReady(purchaseFlowRequest);

                    }
                }
            }
        });

    }

    /**
     * Calls the client directly rather than through runWhenReady, so it does not wait for setup. A
     * response code of -1 is reported as onServiceDisconnected instead of a result.
     */
    public void queryPurchaseHistory() {

        this.billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {

            @Override
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                // -1 is BillingResponseCode.SERVICE_DISCONNECTED. Any other code, including
                // errors, passes the list to onPurchaseHistoryQueried.
                if (-1 == result.getResponseCode()) {
                    listener.onServiceDisconnected();
                } else {
                    listener.onPurchaseHistoryQueried(list);
                }

            }
        });

    }

    public void queryPurchases() {

        runWhenReady(new Runnable() {

            @Override
            public void run() {
                // Times the synchronous query for the log only.
                long now = System.currentTimeMillis();

                // Only in-app purchases are queried. The subscription check below changes the log
                // messages but not the result passed on.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
                Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - now) + "ms");

                if (!areSubscriptionsSupported()) {
                    if (purchasesResult.getResponseCode() == 0) {
                        Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
                    } else {
                        Log.w("BillingManager", "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                    }
                }
                handleQueryResult(purchasesResult);
            }
        });
    }

    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener detailsListener) {
        // Forwards the library's result and list unchanged. If the connection cannot be made, the
        // details listener is never called.
        runWhenReady(new Runnable() {

            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType(skuType);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                        detailsListener.onSkuDetailsResponse(result, details);
                    }
                });
            }
        });
    }

    /**
     * Either Runnable may be null. The failure one runs for any nonzero setup code.
     */
    public void startSetup(final Runnable updateSucceeded, final Runnable updateFailed) {

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d("BillingManager", "Setup finished. Response: " + result.getDebugMessage());

                if (result.getResponseCode() == 0) {
                    // The flag is set before updateSucceeded runs, so requests made inside that
                    // callback run directly instead of reconnecting.
                    connected = true;
                    if (updateSucceeded != null) {
                        updateSucceeded.run();
                    }
                } else if (updateFailed != null) {
                    updateFailed.run();
                }
                lastResponseCode = result.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenReady call start a new connection.
                connected = false;
            }
        });
    }

    /**
     * Calls onPurchaseRestored for every history record with this purchase token, which may be none
     * or several.
     */
    public void restorePurchase(final String purchaseToken) {
        this.billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                // Same -1 check as queryPurchaseHistory; any other code goes on to scan the
                // records.
                if (-1 == result.getResponseCode()) {
                    listener.onServiceDisconnected();
                } else {
                    for (PurchaseHistoryRecord record : list) {
                        if (record.getPurchaseToken().equals(purchaseToken))
                            listener.onPurchaseRestored(record);
                    }
                }

            }
        });
    }

}
