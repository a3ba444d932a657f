/*
 * Sells in-app products through Google Play billing and reports each purchase to the backend so
 * the account is updated. BillingManager calls billingListener: after setup it queries existing
 * purchases, and after a purchase flow it reports updated purchases. Purchased items go to
 * applyPurchase, which posts the token to the server; PurchaseCallback consumes the purchase and
 * saves the returned account only once the server accepts it. Pending purchases are consumed with
 * the flag set to true, and a successful consume then leads through restorePurchase and
 * onPurchaseRestored to applyHistoryPurchase. progressDialog is shared by all these steps, and
 * showProgress first dismisses any dialog already open.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResult;
import app.api.ResponseCallback;
import app.model.PrefsManager;
import app.model.Product;
import app.model.UserAccount;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.billing.BillingManager;
import com.jaldavan.rocketvpnfree.activity.ticket.ProductAdapter;

import java.util.List;

public class ProductActivity extends BaseActivity {
    private PrefsManager settings;
    private ListView productGrid;
    private BillingManager billingHelper;
    private ProgressDialog progressDialog = null;
    private Handler handler = new Handler();

    /**
     * Same server call as applyPurchase, but built from a purchase history record. The orderId
     * parameter is a fixed literal rather than a value read from the record, and the reply goes to
     * HistoryCallback, which offers no retry.
     */
    private void applyHistoryPurchase(PurchaseHistoryRecord purchase) {
        UserAccount user = settings.getUserVo();
        ApiRequest request = new ApiRequest();
        request.setHosts(settings.getGatewayList());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.putParam("username", user.getUsername());
        request.putParam("password", user.getPassword());
        request.putParam("signInUsername", user.getSignInUsername());
        request.putParam("signInPassword", user.getSignInPassword());
        request.putParam("token", purchase.getPurchaseToken());
        request.putParam("productId", purchase.getSku());
        request.putParam("orderId", "PENDING_ORDER_ID");
        ApiClient.enqueue(request, new HistoryCallback(purchase));
        showProgress();
    }

    /**
     * Sends the stored user's device and sign-in credentials with the purchase token, product id
     * and order id to the payment endpoint. restore is carried through to PurchaseCallback, where
     * a true value finishes the activity after success.
     */
    private void applyPurchase(final Purchase purchase, final boolean restore) {
        UserAccount user = settings.getUserVo();
        ApiRequest request = new ApiRequest();
        request.setHosts(settings.getGatewayList());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.putParam("username", user.getUsername());
        request.putParam("password", user.getPassword());
        request.putParam("signInUsername", user.getSignInUsername());
        request.putParam("signInPassword", user.getSignInPassword());
        request.putParam("token", purchase.getPurchaseToken());
        request.putParam("productId", purchase.getSku());
        request.putParam("orderId", purchase.getOrderId());
        ApiClient.enqueue(request, new PurchaseCallback(purchase, restore));
        showProgress();
    }

    /**
     * Handles the server reply for a restored history record. On acceptance it consumes the token
     * with the flag false, saves the returned account and sets RESULT_OK; on rejection or network
     * failure it only shows a toast.
     */
    private class HistoryCallback implements ResponseCallback<UserAccount> {
        private PurchaseHistoryRecord record;

        public HistoryCallback(PurchaseHistoryRecord purchase) {
            this.record = purchase;
        }

        @Override
        public void onSuccess(ApiResult<UserAccount> result) {
            dismissProgress();
            if (!result.isSuccess()) {
                showToast(R.string.purchase_error);
            } else {
                billingHelper.consumePurchase(record.getPurchaseToken(), false);
                settings.saveUser(result.getData());
                Toast.makeText(ProductActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
            }
        }

        @Override
        public void onFailure() {
            dismissProgress();
            showToast(R.string.network_error_retry);
        }
    }

    /**
     * Handles the server reply for a live purchase. Consumption happens only after the server
     * accepts the token, so a rejected or failed request leaves the purchase for showRetryDialog
     * to send again.
     */
    private class PurchaseCallback implements ResponseCallback<UserAccount> {
        private Purchase purchase;
        private boolean restore;

        public PurchaseCallback(Purchase purchase, boolean restore) {
            this.purchase = purchase;
            this.restore = restore;
        }

        @Override
        public void onSuccess(ApiResult<UserAccount> result) {
            dismissProgress();
            if (!result.isSuccess()) {
                showRetryDialog(result.getErrorMessage(), purchase, restore);
            } else {
                billingHelper.consumePurchase(purchase.getPurchaseToken(), false);
                settings.saveUser(result.getData());
                Toast.makeText(ProductActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
                // restore is true for purchases that arrived through a purchase flow
                // (onPurchasesUpdated) and false for ones found by queryPurchases, so only the
                // former close the screen.
                if (restore) {
                    finish();
                }
            }
        }

        @Override
        public void onFailure() {
            dismissProgress();
            showRetryDialog(getResources().getString(R.string.network_error_retry), purchase, restore);
        }
    }

    /**
     * Lets the anonymous billing listener refer to this activity as a Context.
     */
    private Activity getActivity() {
        return this;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick retry or cancel. Retry sends the
     * purchase again only while it is still in the purchased state.
     */
    private void showRetryDialog(String msg, final Purchase purchase, final boolean restore) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.payment_apply_error).setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 1: purchased
                if (purchase.getPurchaseState() == 1) {
                    applyPurchase(purchase, restore);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onSetupSucceeded() {
            // Querying right after setup picks up purchases that were bought earlier but not yet
            // applied; onPurchasesQueried then sends them to the server.
            billingHelper.queryPurchases();
        }

        @Override
        public void onPurchaseCancelled() {
            // Listener methods that touch the dialog post to handler, so that UI work runs on the
            // main thread, which created the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }

        @Override
        public void onSetupFailed() {
            Toast.makeText(getActivity(), R.string.billing_setup_fail, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onServiceDisconnected() {

        }

        @Override
        public void onQueryPurchasesFailed() {

        }

        @Override
        public void onPurchaseHistoryQueried(List<PurchaseHistoryRecord> histories) {

        }

        @Override
        public void onPurchasesUpdated(final List<Purchase> purchases) {
            // Each purchased item is applied with restore set, so a success closes the screen.
            // Pending items are consumed with the flag set to true, so onConsumeFinished can
            // follow up.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Purchase purchase : purchases) {
                        // 1: purchased, 2: pending
                        if (purchase.getPurchaseState() == 1) {
                            applyPurchase(purchase, true);
                        } else if (purchase.getPurchaseState() == 2) {
                            showToast(R.string.payment_pending);
                            billingHelper.consumePurchase(purchase.getPurchaseToken(), true);
                        }
                    }
                    dismissProgress();
                }
            });
        }

        @Override
        public void onPurchaseRestored(PurchaseHistoryRecord purchase) {
            applyHistoryPurchase(purchase);
        }

        @Override
        public void onPurchasesQueried(final List<Purchase> purchases) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Purchase purchase : purchases) {
                        // 1: purchased, 2: pending
                        if (purchase.getPurchaseState() == 1) {
                            applyPurchase(purchase, false);
                        } else if (purchase.getPurchaseState() == 2) {
                            showToast(R.string.payment_pending);
                            billingHelper.consumePurchase(purchase.getPurchaseToken(), true);
                        }
                    }
                }
            });
        }

        @Override
        public void onConsumeFinished(String token, int responseCode, boolean restore) {
            if (restore) {
                // 0 is the billing OK response code
                if (responseCode == 0) {
                    billingHelper.restorePurchase(token);
                } else {
                    showToast(R.string.payment_pending_wait);
                }
            }
        }

        @Override
        public void onBillingError(final int responseCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            // 7: the item is already owned
            if (responseCode == 7) {
                Toast.makeText(getActivity(), R.string.payment_owned_message, Toast.LENGTH_LONG).show();
                billingHelper.queryPurchases();
            } else {
                Toast.makeText(getActivity(), R.string.purchase_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Dismisses any open dialog first so only one exists at a time, and skips showing a new one
     * while the activity is finishing. The dialog here can be cancelled by the user.
     */
    private void showProgress() {
        dismissProgress();
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                    getString(R.string.loading_msg), true, true);
        }
    }

    /**
     * Progress is shown before the billing flow starts; onPurchasesUpdated, onPurchaseCancelled or
     * onBillingError clears it.
     */
    private void purchaseProduct(Product product) {
        showProgress();
        billingHelper.launchPurchaseFlow(product.getProductId(), "inapp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);

        settings = PrefsManager.getInstance(this);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        productGrid = (ListView) findViewById(R.id.gridProduct);
        ProductAdapter adapter = new ProductAdapter(this, new ProductSelectListener() {
            @Override
            public void onProductSelected(Product product) {
                purchaseProduct(product);
            }
        });

        productGrid.setAdapter(adapter);
        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows carry their Product in the view tag; a row without one is ignored.
                Product product = (Product) view.getTag();
                if (product != null) {
                    purchaseProduct(product);
                }
            }
        });

        // Billing starts here, and the rest of the screen's flow is driven from billingListener
        // callbacks.
        billingHelper = new BillingManager(this, billingListener);
    }

    private void showToast(int msgRes) {
        showToast(msgRes, Toast.LENGTH_SHORT);
    }

    private void showToast(int msgRes, int duration) {
        Toast.makeText(ProductActivity.this, msgRes, duration).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing on destroy keeps an open dialog from outliving its activity window.
        dismissProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callback that ProductAdapter uses to report a chosen product; here it starts the purchase
     * flow just as a row click does.
     */
    public interface ProductSelectListener {
        void onProductSelected(Product product);
    }
}
