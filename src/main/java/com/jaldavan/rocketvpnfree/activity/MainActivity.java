/*
 * Runs the app's main screen: it sends a device without a saved user to registration, loads cached
 * and then server-fetched locations and settings, and moves the UI from splash to checking, then
 * to an optional continue panel and finally to the connect panel, timing each step against
 * interstitial-ad readiness. VPN state comes from a bound VpnStateService whose listener calls
 * updateVpnState, which sets the status text and rewires the connect button for each state, while
 * connect and stop requests go out as intents to CharonVpnService. Google Sign-In, purchase and
 * recovery results are posted to the gateway through ApiClient callbacks, which save the returned
 * user in PrefsManager and reload the VIP state and location list. One main-thread Handler runs
 * the check loops, the VIP countdown and the posted service calls, and integer request codes pair
 * each startActivityForResult with a branch of onActivityResult.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResult;
import app.api.ResponseCallback;
import app.model.ConfigResponse;
import app.model.Location;
import app.model.PrefsManager;
import app.model.PurchaseRecord;
import app.model.UserAccount;
import app.model.VersionInfo;
import app.util.AppUtils;
import app.util.DateFormatter;
import app.util.DeviceInfo;
import app.util.FlagUtil;
import app.util.Logger;
import app.util.StringUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.bumptech.glide.Glide;
import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.ads.AdManager;
import com.jaldavan.rocketvpnfree.activity.ads.NativeAdManager;
import com.jaldavan.rocketvpnfree.activity.billing.BillingManager;
import com.jaldavan.rocketvpnfree.activity.billing.BillingManager.BillingListener;
import com.jaldavan.rocketvpnfree.activity.ticket.DrawerMenuAdapter;
import com.jaldavan.rocketvpnfree.activity.ticket.DrawerMenuListener;
import com.jaldavan.rocketvpnfree.activity.ui.ConnectButtonState;
import com.jaldavan.rocketvpnfree.logic.CharonVpnService;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements DrawerMenuListener {
    /**
     * Holds the run count returned by incrementRunCount in onCreate; it stays -1 until then and
     * drives the every-fifth-launch prompt choice.
     */
    private int launchCount = -1;
    private PrefsManager appSettings;
    private boolean adsInitialized;
    /**
     * Set true in onCreate and cleared at the end of the first onStart, so the check that re-runs
     * the checking flow applies only when the activity comes back to the foreground.
     */
    private boolean firstStart;
    /**
     * Written by prepareVpn from getSelectedServer and read by connectVpn, which sends it to the
     * VPN service as the KEY_LOCATION extra.
     */
    private String selectedServer;

    private ImageView flagImage;
    private TextView countryText;
    private TextView statusText;
    private ConnectButtonState connectButton;
    private TextView smartRouteStatusText;
    private TextView vipStatusLabel;
    private TextView vipTimerText;

    private TextView adText;

    private ListView drawerList;
    private ImageView headerIcon;
    private SignInButton signInButton;
    private TextView signOutText;
    private TextView headerRecoverText;
    private TextView headerBatteryText;
    private View loginWrapper;
    private View logoutWrapper;
    private TextView usernameText;
    private TextView headerVipStatusText;
    private TextView vipTimeText;
    private TextView noticeText;
    private View noticeWrapper;
    private View smartRouteWrapper;
    private Button purchaseButton;
    private LinearLayout loadingWrapper;
    private LinearLayout mainWrapper;
    private LinearLayout retryWrapper;
    private LinearLayout selectLocationLayout;

    private View splashLayout;
    private View checkingLayout;
    private View checkingContinueLayout;
    private Button checkingContinueButton;
    /**
     * Once the continue panel has been shown in this activity instance, later calls to
     * showCheckingContinue skip it and open the connect panel directly.
     */
    private boolean continueShown = false;

    /**
     * Reset to false at the start of every updateVpnState and set true only in the CONNECTED case,
     * so it mirrors the last state read from the service; exposed through isConnected.
     */
    private boolean connected = false;

    /**
     * Synchronized list whose contents syncServers replaces in place; getSelectedServer and
     * findServer search it by Location.equals through contains and indexOf.
     */
    private List<Location> serverList = Collections.synchronizedList(new ArrayList<Location>());
    private GoogleSignInClient googleSignInClient;
    private AlertDialog shareDialog;
    private RatingDialog ratingDialog;
    private AlertDialog newVersionDialog;
    private AlertDialog smartRouteDialog;
    private AlertDialog purchaseDialog;
    private AlertDialog vendorAlertDialog;
    private AlertDialog batterySaveDialog;
    /**
     * Set at the very end of onDestroy; showLoadingDialog checks it so no new progress dialog is
     * opened for an activity that is gone.
     */
    private boolean destroyed;

    private ProgressDialog progressDialog;

    /**
     * Loaded in onCreate with an infinite repeat count; the animating flag keeps
     * startConnectingAnimation from restarting it while it already runs.
     */
    private Animation loadingAnimation = null;
    private boolean animating = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; click handlers and
     * onStart check it before use.
     */
    private VpnStateService vpnService;
    private DrawerMenuAdapter drawerAdapter;
    private ViewGroup topAdWrapper;
    private ViewGroup adWrapper;
    private AdView bannerAd;
    private NativeAdManager nativeAd;
    private AdManager interstitialAd;

    private View connectWrapper;
    /**
     * Millisecond limits for the splash and checking loops, set by updateIntervals: vip type 0
     * takes the server-provided splash and checking times, any other type takes 1500 and 10.
     */
    private int connectCheckDelay = 0;
    private int statusCheckDelay = 0;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private BillingManager billingHelper;
    private int statusOnColor;
    private int statusOffColor;
    private int screenHeight;

    /**
     * On connection it takes the service object from the local binder, registers the state
     * listener and syncs the UI at once, so the screen reflects a VPN that was already running
     * before the activity bound.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            vpnService.registerListener(stateListener);
            updateVpnState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Routes every state change reported by the service into updateVpnState; it is registered on
     * connection and again in each onStart.
     */
    private VpnStateService.VpnStateListener stateListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            updateVpnState();
        }
    };

    /**
     * Rebuilds the status area from the bound service, so callers must have a non-null vpnService;
     * both callers check it first. The smart-route label comes from the saved preference, while
     * the connection state and error state are read from the service. States without a case leave
     * the UI as it was.
     */
    private void updateVpnState() {
        connected = false;
        if (appSettings.isSmartProxyActive()) {
            smartRouteStatusText.setText(R.string.smart_route_on);
            smartRouteStatusText.setTextColor(getResources().getColor(R.color.main_smart_proxy_on));
        } else {
            smartRouteStatusText.setText(R.string.smart_route_off);
            smartRouteStatusText.setTextColor(getResources().getColor(R.color.main_smart_proxy_off));
        }

        VpnStateService.State currentState = vpnService.getState();
        VpnStateService.ErrorState errorState = vpnService.getErrorState();
        switch (currentState) {
            case CONNECTED:
                connected = true;
                boolean smartRouteActive = vpnService.isUsingSmartRoute();
                showConnectedState(smartRouteActive);
                break;
            case CONNECTING:
                showConnectingState();
                break;
            case DISCONNECTING:
                showDisconnectingState();
                break;
            case DISABLED:
                showIdleState();
                break;
            default:
                break;
        }
        // Any error first runs showErrorState, which asks the service to disconnect and shows the
        // disconnected button; the branches below add per-error handling on top of that.
        if (errorState != VpnStateService.ErrorState.NO_ERROR) {
            showErrorState();
            // Clearing VIP_EXPIRED and PURCHASE_REQUIRED here means the next updateVpnState reads
            // NO_ERROR and does not stop the VPN or reopen the purchase dialog again.
            if (errorState == VpnStateService.ErrorState.VIP_EXPIRED) {
                if (vpnService != null) {
                    vpnService.clearErrorState();
                }
            } else if (errorState == VpnStateService.ErrorState.PURCHASE_REQUIRED) {
                if (vpnService != null) {
                    vpnService.clearErrorState();
                }
                showPurchaseDialog();
            } else if (errorState == VpnStateService.ErrorState.GENERIC_ERROR) {
                // For a generic error the saved error log is read, and the TUN toast appears only
                // when that log contains the TUN device build failure text; other generic errors
                // only show the error status.
                String lastLog = AppUtils.getErrorLog(this);
                if (lastLog != null && lastLog.contains("failed to build TUN device")) {
                    Toast.makeText(this, R.string.tun_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main looper and every runnable posted through it runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Receives BillingManager events. Setup success queries current purchases only for a logged-in
     * user; several callbacks are deliberately left empty and ignore their events.
     */
    private BillingListener billingListener = new BillingListener() {
        // Builds the purchaseList parameter for applyRecovery, for example two records become
        // [{"productId":"a","purchaseToken":"t1"},{"productId":"b","purchaseToken":"t2"}].
        private String toPurchaseJson(List<PurchaseRecord> records) throws JSONException {
            JSONArray array = new JSONArray();
            for (PurchaseRecord record : records) {
                JSONObject obj = new JSONObject();
                obj.put("productId", record.getProductId());
                obj.put("purchaseToken", record.getPurchaseToken());
                array.put(obj);
            }
            return array.toString();
        }

        @Override
        public void onSetupSucceeded() {
            if (appSettings.getUserVo().isLoggedIn()) {
                billingHelper.queryPurchases();
            }
        }

        @Override
        public void onSetupFailed() {

        }

        // Closes the progress dialog that restorePurchases may have opened and tells the user
        // recovery failed, since the billing connection dropped mid-query.
        @Override
        public void onServiceDisconnected() {
            showToast(R.string.recover_error);
            dismissProgress();
        }

        @Override
        public void onQueryPurchasesFailed() {

        }

        @Override
        public void onPurchasesQueried(List<Purchase> purchasesList) {
            // Entries whose state is 1 go to the backend through handlePurchase. Entries whose state
            // is 2 are consumed with byBackend true, which sends the outcome to onConsumeFinished.
            // All other values are ignored.
            if (purchasesList != null && purchasesList.size() > 0) {
                for (Purchase purchase : purchasesList) {
                    if (purchase.getPurchaseState() == 1) {
                        handlePurchase(purchase);
                    } else if (purchase.getPurchaseState() == 2) {
                        showToast(R.string.payment_pending);
                        billingHelper.consumePurchase(purchase.getPurchaseToken(), true);
                    }
                }
            }
        }

        // Converts the history into PurchaseRecord pairs of sku and token, sends them as JSON
        // through applyRecovery, or shows a no-payment toast when the list is empty. The finally
        // block runs dismissProgress on every path, including when building the JSON or the
        // request throws.
        @Override
        public void onPurchaseHistoryQueried(List<PurchaseHistoryRecord> historyRecords) {
            List<PurchaseRecord> purchaseList = new ArrayList<>();
            if (historyRecords != null) {
                for (PurchaseHistoryRecord item : historyRecords) {
                    purchaseList.add(new PurchaseRecord(item.getSku(), item.getPurchaseToken()));
                }
            }

            // Exceptions are only printed, so a failure here leaves the user with the dialog
            // closed and no message.
            try {
                if (historyRecords.size() > 0) {
                    String purchases = toPurchaseJson(purchaseList);
                    applyRecovery(historyRecords, purchases);
                } else {
                    showToast(R.string.recover_no_payment);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dismissProgress();
            }
        }

        // A purchase restored by token is sent to the backend through handlePurchaseHistory, which
        // uses a fixed order id string because the history record is passed without one.
        @Override
        public void onPurchaseRestored(PurchaseHistoryRecord historyRecord) {
            handlePurchaseHistory(historyRecord);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchasesList) {

        }

        @Override
        public void onPurchaseCancelled() {

        }

        @Override
        public void onBillingError(int responseCode) {

        }

        // Only consumes started from onPurchasesQueried carry byBackend true; consumes started by
        // PaymentCallback and RecoverCallback pass false and are ignored here. A result of 0 hands
        // the token to restorePurchase, any other result tells the user to wait.
        @Override
        public void onConsumeFinished(String token, int result, boolean byBackend) {
            if (byBackend) {
                if (result == 0) {
                    billingHelper.restorePurchase(token);
                } else {
                    showToast(R.string.payment_pending_wait);
                }
            }
        }
    };

    /**
     * Gets user consent before connecting: VpnService.prepare returns an intent when consent is
     * still needed, which is launched with code 103; onActivityResult calls prepareVpn again on
     * RESULT_OK, and then prepare returns null and the connection starts. A failing prepare or
     * consent launch shows the not-supported toast.
     */
    private void prepareVpn() {
        selectedServer = getSelectedServer();
        if (selectedServer != null) {
            Intent intent = null;
            try {
                intent = VpnService.prepare(this);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
                return;
            }

            if (intent != null) {
                try {
                    startActivityForResult(intent, 103);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
                }
            } else {
                // When an interstitial is ready, checkVipTime shows it to a free user before the
                // connect request is sent.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    checkVipTime();
                }
                connectVpn();
            }
        } else {
            Toast.makeText(this, R.string.select_location_first, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Millisecond timestamps taken when each check loop starts; the loops compare the elapsed time
     * against connectCheckDelay and statusCheckDelay.
     */
    private long connectCheckStart = 0;
    private long statusCheckStart = 0;

    /**
     * The flag icon comes from the country of the selected server; invalidateOptionsMenu after a
     * location change or a config fetch rebuilds the menu and so the icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.menu_flag);
        if (item != null) {
            item.setIcon(getFlagResource());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The loading, retry and main wrappers are mutually exclusive: each of the three show methods
     * makes exactly one visible.
     */
    private void showMainLayout() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }


    /**
     * Splash loop polled every 150 ms. It ends as soon as the interstitial is loaded (checkVipTime
     * then shows it to a free user) or skipped, or once connectCheckDelay has passed; for example,
     * with a delay of 1500 the first run past 1500 ms, about 1650 ms after start, calls
     * showCheckingView.
     */
    private Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (interstitialAd != null && (interstitialAd.isLoaded() || interstitialAd.isSkipped())) {
                checkVipTime();

                // The layout switch is posted 50 ms later instead of being made inline right after
                // the ad show request.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCheckingView();
                    }
                }, 50);
            } else {
                long now = Calendar.getInstance().getTimeInMillis();
                if (now - connectCheckStart > connectCheckDelay) {
                    showCheckingView();
                } else {
                    handler.postDelayed(connectCheckTask, 150);
                }
            }
        }
    };

    /**
     * Checking-phase loop with the same timing rules as connectCheckTask, ending in
     * showCheckingContinue; unlike the splash loop it never shows the ad itself.
     */
    private Runnable statusCheckTask = new Runnable() {
        @Override
        public void run() {
            if (interstitialAd != null && (interstitialAd.isLoaded() || interstitialAd.isSkipped())) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCheckingContinue();
                    }
                }, 50);
            } else {
                long now = Calendar.getInstance().getTimeInMillis();
                if (now - statusCheckStart > statusCheckDelay) {
                    showCheckingContinue();
                } else {
                    handler.postDelayed(statusCheckTask, 150);
                }
            }
        }
    };

    /**
     * Does nothing while the dialog is already on screen; a hidden leftover dialog is dismissed
     * and replaced. Buy calls startPurchase(true), so a signed-out user goes through sign-in and
     * then to the product screen.
     */
    private void showPurchaseDialog() {
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            return;
        }

        if (purchaseDialog != null) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.buy).setMessage(R.string.vip_timer_free);
        alertBuilder.setPositiveButton(R.string.buy_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startPurchase(true);
            }
        });

        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        purchaseDialog = alertBuilder.show();
    }

    /**
     * The connecting state is shown immediately, before the posted start intent reaches the
     * service and before any state callback arrives.
     */
    private void connectVpn() {
        showConnectingState();
        startVpnWithLocation(selectedServer);
    }

    /**
     * Reads the user from PrefsManager and reloads locations from the gateway; nothing happens
     * when there is no user. With allowRetry true the loading layout covers the screen and a
     * failed fetch shows the retry layout; with false the main layout stays and a failed fetch
     * changes nothing.
     */
    private void refreshVipState(boolean allowRetry) {
        PrefsManager settings = PrefsManager.getInstance(this);
        UserAccount userVo = settings.getUserVo();
        if (userVo != null) {
            updateVipUi(userVo);
            if (allowRetry) {
                showLoadingLayout();
            } else {
                showMainLayout();
            }
            fetchLocation(allowRetry);
        }
    }

    private void showRetryLayout() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.VISIBLE);
        mainWrapper.setVisibility(View.GONE);
    }

    private void showLoadingLayout() {
        loadingWrapper.setVisibility(View.VISIBLE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.GONE);
    }

    private long lastConnectTime = 0;
    private boolean versionDialog = false;

    /**
     * The title is the plain app name unless a newer version is available or isVipOverride is
     * true, in which case the whole name gets a bold colored span.
     */
    private void updateTitle() {
        boolean hasNewVersion = isNewVersionAvailable();
        boolean isVipOverride = isVipOverride();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            CharSequence title;
            if (!hasNewVersion && !isVipOverride) {
                title = getString(R.string.app_name);
            } else {
                actionBar.setTitle(getString(R.string.app_name));
                SpannableString styledTitle = new SpannableString(getString(R.string.app_name));
                title = styledTitle;
                styledTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_new_version_indicator)), 0, styledTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                styledTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, styledTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            actionBar.setTitle(title);
        }
    }

    /**
     * In fake mode no consent is requested: the service gets a KEY_START_ONLY intent at once, and
     * a KEY_FAKE_MODE intent 2500 ms later while the connecting state is shown. Otherwise a saved
     * user is required before prepareVpn.
     */
    private void onConnectClicked() {
        if (appSettings.isFakeMode()) {
            startVpnServiceStart();
            showConnectingState();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFakeMode();
                }
            }, 2500);
            return;
        }

        if (appSettings.getUserVo() == null) {
            return;
        }
        prepareVpn();
    }

    /**
     * Scans every server without breaking, so when several share the selected location the last
     * match supplies the country; with no match the country stays empty.
     */
    private int getFlagResource() {
        String serverLocation = getSelectedServer();
        String country = "";
        if (serverLocation != null) {
            for (Location server : serverList) {
                if (server.getLocation().equals(serverLocation)) {
                    country = server.getCountry();
                }
            }
        }

        return FlagUtil.getFlagResource(country);
    }

    /**
     * Matches by display name against the saved current location name rather than by location
     * string, stops at the first match, and leaves the flag and country text unchanged when
     * nothing matches.
     */
    private void selectServerFlag() {
        String serverLocation = getSelectedServer();
        if (serverLocation != null) {
            String currentName = appSettings.getCurrentLocationName();
            for (Location server : serverList) {
                String locationName = server.getName();
                if (locationName.equals(currentName)) {
                    countryText.setText(locationName);
                    flagImage.setImageDrawable(FlagUtil.getFlagDrawable(server.getCountry()));
                    break;
                }
            }
        }
    }

    /**
     * A logged-in user goes straight to the product screen with code 106; otherwise sign-in
     * starts, and showProductAfter decides whether the product screen follows it.
     */
    private void startPurchase(boolean showProductAfter) {
        if (appSettings.getUserVo().isLoggedIn()) {
            Intent intent = new Intent(this, ProductActivity.class);
            startActivityForResult(intent, 106);
        } else {
            startGoogleSignIn(showProductAfter);
        }
    }

    /**
     * Records the start time before the first run so connectCheckTask measures its delay from this
     * moment; the first poll comes after 150 ms.
     */
    private void startConnectCheck() {
        connectCheckStart = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(connectCheckTask, 150);
    }

    /**
     * Same as startConnectCheck for the checking loop, with its first run after 50 ms.
     */
    private void startStatusCheck() {
        statusCheckStart = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(statusCheckTask, 50);
    }

    /**
     * Same single-instance rule as the purchase dialog; the set button opens SmartRouteActivity
     * with code 108, whose result shows a toast and calls onSmartReturn.
     */
    private void showSmartRouteDialog() {
        if (smartRouteDialog != null && smartRouteDialog.isShowing()) {
            return;
        }

        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.smart_route).setMessage(R.string.smart_route_message);
        alertBuilder.setPositiveButton(R.string.smart_route_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(getSelfActivity(), SmartRouteActivity.class);
                startActivityForResult(intent, 108);
            }
        });

        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        smartRouteDialog = alertBuilder.show();
    }

    /**
     * The versionDialog flag limits this dialog to one display per activity instance, even though
     * both onCreate and every successful config fetch call it.
     */
    private void showNewVersionDialog() {
        if (versionDialog) {
            return;
        }
        if (isNewVersionAvailable()) {
            if (newVersionDialog != null) {
                newVersionDialog.dismiss();
                newVersionDialog = null;
            }
            final VersionInfo version = appSettings.getVersion();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.new_version_title) + " " + version.getVersionName()).setMessage(version.getDescription());
            builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openUrlIfValid(version.getDownloadUrl());
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // A forced update cannot be closed with back or an outside tap, but the cancel button
            // still dismisses it.
            if (version.isForced()) {
                builder.setCancelable(false);
            }

            newVersionDialog = builder.show();
            versionDialog = true;
        }
    }

    /**
     * The text link appears only when both the saved title and link are non-empty; otherwise it is
     * hidden, so an emptied server value removes it on the next call.
     */
    private void showAdText() {
        String adTitle = appSettings.getAdTitle();
        String adLink = appSettings.getAdLink();
        if (StringUtils.isNotEmpty(adTitle) && StringUtils.isNotEmpty(adLink)) {
            adText.setVisibility(View.VISIBLE);
            adText.setText(adTitle);
            adText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrlIfValid(adLink);
                }
            });
        } else {
            adText.setVisibility(View.GONE);
        }
    }

    private boolean isVipOverride() {
        appSettings.getUserVo();
        return false;
    }

    private boolean shouldShowVendorAlert() {
        return false;
    }

    /**
     * Adds a new banner to the top wrapper only when the top-ad flag is on and the vip type is 0;
     * showConnectWrapper hides that wrapper later.
     */
    private void loadBannerAd() {
        UserAccount userVo = appSettings.getUserVo();
        if (appSettings.isTopAd() && userVo.getVipType() == 0) {
            bannerAd = new AdView(this, getResources().getString(R.string.facebook_top_1), AdSize.BANNER_HEIGHT_50);
            topAdWrapper.addView(bannerAd);
            bannerAd.loadAd();
        }
    }

    /**
     * The progress dialog opened here is closed in handleSignInResult; code 112 marks that the
     * product screen should follow and 111 that it should not.
     */
    private void startGoogleSignIn(final boolean showProductAfter) {
        showLoadingDialog();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, showProductAfter ? 112 : 111);
    }

    /**
     * After the sign-out task completes, the user is refreshed from PrefsManager, the header is
     * redrawn, and locations are reloaded with the loading layout.
     */
    private void signOutGoogle() {
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                UserAccount user = appSettings.refreshUser();
                updateAccountUi(user);
                refreshVipState(true);
            }
        });
    }

    /**
     * Posts the device and sign-in credentials plus app identifiers to the location endpoint on
     * the saved gateway hosts; ConnectCallback applies the returned locations, user and settings.
     */
    private void fetchLocation(final boolean allowRetry) {
        UserAccount user = appSettings.getUserVo();
        if (user == null) {
            return;
        }

        ApiRequest request = new ApiRequest();
        request.setHosts(appSettings.getGatewayList());
        request.setPath("/api/location.json");
        request.putParam("username", user.getUsername());
        request.putParam("password", user.getPassword());
        request.putParam("signInUsername", user.getSignInUsername());
        request.putParam("signInPassword", user.getSignInPassword());
        request.putParam("loginType", "" + user.getLoginType());
        request.putParam("platform", "a");
        request.putParam("channel", AppUtils.getChannel(this));
        request.putParam("alias", AppUtils.getAlias(this));
        request.putParam("appVersionCode", String.valueOf(DeviceInfo.getAppVersionCode(this)));
        request.putParam("sign", AppUtils.getSign(this));
        request.putParam("localGeo", AppUtils.getLocalGeo(this));
        ApiClient.enqueue(request, new ConnectCallback(allowRetry));
    }

    /**
     * Native and interstitial ads are requested only after the ads SDK reports initialization
     * complete; the volume call sets ad audio to a tenth of the app volume.
     */
    private void initAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                adsInitialized = true;
                loadNativeAd();
                refreshInterstitial();
            }
        });
        MobileAds.setAppVolume(0.1f);
    }

    private void initBilling() {
        billingHelper = new BillingManager(getSelfActivity(), billingListener);
    }

    /**
     * The toggle rebuilds the options menu whenever the drawer opens or closes. The header is
     * added after drawerList is found and before setAdapter, which older Android versions require
     * for list header views.
     */
    private void setupDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout.setDrawerListener(drawerToggle);

        drawerList = (ListView) findViewById(R.id.left_drawer);

        setupDrawerHeader();

        drawerAdapter = new DrawerMenuAdapter(this);
        drawerAdapter.setListener(this);
        drawerList.setAdapter(drawerAdapter);
        // Menu rows carry an Integer code as their view tag; a tapped view without a tag, such as
        // the header, is ignored.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object tag = view.getTag();
                if (tag != null) {
                    int code = ((Integer) tag).intValue();
                    drawerAdapter.onItemClick(code);
                }
            }
        });
    }

    /**
     * Vip type 0 shows the free labels and stops the countdown, type 2 shows the trial label and
     * any other value the VIP label, and every non-zero type restarts the countdown from the
     * user's expire time.
     */
    private void updateVipUi(UserAccount user) {
        updateIntervals(user);
        updateAccountUi(user);

        if (user.getVipType() == 0) {
            vipStatusLabel.setText(R.string.vip_status_free);
            vipTimerText.setText(R.string.vip_timer_free);

            stopVipTimer();
        } else {
            if (user.getVipType() == 2) {
                vipStatusLabel.setText(R.string.vip_status_vip_trial);
            } else {
                vipStatusLabel.setText(R.string.vip_status_vip);
            }

            startVipTimer(user.getVipExpireTime());
        }
    }

    private void updateIntervals(UserAccount user) {
        if (user.getVipType() == 0) {
            connectCheckDelay = appSettings.getSplashTime();
            statusCheckDelay = appSettings.getCheckingTime();
        } else {
            connectCheckDelay = 1500;
            statusCheckDelay = 10;
        }
    }

    /**
     * Inflates the drawer header, hides the recover entry (its click starts purchase recovery),
     * and hides the header sign-in button while showing the app name.
     */
    private void setupDrawerHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.drawer_header, null);

        headerIcon = headerView.findViewById(R.id.header_icon2);
        headerRecoverText = headerView.findViewById(R.id.headerRecoverTxt);
        headerRecoverText.setVisibility(View.GONE);
        headerRecoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });

        headerBatteryText = headerView.findViewById(R.id.headerBatteryTxt);
        if (StringUtils.isNotEmpty("")) {
            View wrapper = headerView.findViewById(R.id.header_battery_wrapper);
            wrapper.setVisibility(View.VISIBLE);
        }

        headerBatteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.open_url_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Header added before setupDrawer calls setAdapter on the same list.
        drawerList.addHeaderView(headerView);

        View headerSignIn = headerView.findViewById(R.id.signInBtn);
        headerSignIn.setVisibility(View.GONE);

        View appNameTxt = headerView.findViewById(R.id.header_app_name);
        appNameTxt.setVisibility(View.VISIBLE);
    }

    /**
     * The sign-in client requests an ID token for the configured server client id plus email and
     * profile; that token is what signInWithGoogle sends to the gateway.
     */
    private void setupSignIn() {
        signInButton = findViewById(R.id.signInBtn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn(true);
            }
        });

        signOutText = findViewById(R.id.signOutTxt);
        signOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOutGoogle();
            }
        });

        loginWrapper = findViewById(R.id.header_login_wrapper);
        logoutWrapper = findViewById(R.id.header_logout_wrapper);
        usernameText = findViewById(R.id.headerUsernameTxt);
        headerVipStatusText = (TextView) findViewById(R.id.headerVipStatusTxt);
        vipTimeText = (TextView) findViewById(R.id.headerVipTimeTxt);


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.server_client_id)).requestEmail().requestProfile().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        UserAccount userAccount = appSettings.getUserVo();
        updateAccountUi(userAccount);
    }

    /**
     * A null or logged-out user shows the login area; a logged-in one shows the saved photo
     * through Glide when present, the display name and VIP status, and the expire text only for
     * non-free users.
     */
    private void updateAccountUi(UserAccount userAccount) {
        if (userAccount != null && userAccount.isLoggedIn()) {
            loginWrapper.setVisibility(View.GONE);
            logoutWrapper.setVisibility(View.VISIBLE);

            String photo = appSettings.getUserPhoto();
            if (StringUtils.isNotEmpty(photo) && headerIcon != null) {
                Glide.with(this).load(photo).into(headerIcon);
            }

            if (userAccount.getVipType() == 0) {
                usernameText.setText(userAccount.getDisplayName());
                headerVipStatusText.setText(R.string.vip_status_free);
                vipTimeText.setVisibility(View.GONE);
            } else {
                usernameText.setText(userAccount.getDisplayName());
                if (userAccount.getVipType() == 2) {
                    headerVipStatusText.setText(R.string.vip_status_vip_trial);
                } else {
                    headerVipStatusText.setText(R.string.vip_status_vip);
                }

                vipTimeText.setVisibility(View.VISIBLE);
                vipTimeText.setText(userAccount.getExpireText());
            }
        } else {
            loginWrapper.setVisibility(View.VISIBLE);
            logoutWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * The progress dialog is closed first on every path; getResult throws ApiException when
     * sign-in failed, which shows a toast and redraws the header. A successful account goes to the
     * gateway and its photo URL is saved.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean showProductAfter) {
        try {
            dismissProgress();
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                signInWithGoogle(account, showProductAfter);
                if (account.getPhotoUrl() != null) {
                    appSettings.setUserPhoto(account.getPhotoUrl().toString());
                }
            } else {
                updateAccountUi(appSettings.getUserVo());
            }
        } catch (ApiException e) {
            Logger.log("signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
            updateAccountUi(appSettings.getUserVo());
        }
    }

    /**
     * Requires the device user saved at registration; its credentials are sent together with the
     * Google ID token, and SignInCallback closes the dialog opened here.
     */
    private void signInWithGoogle(final GoogleSignInAccount account, boolean showProductAfter) {
        UserAccount user = appSettings.getUserVo();
        if (user == null) {
            return;
        }

        showLoadingDialog();

        ApiRequest request = new ApiRequest();
        request.setHosts(appSettings.getGatewayList());
        request.setPath("/api/googleSignIn.json");
        request.putParam("username", user.getUsername());
        request.putParam("password", user.getPassword());
        request.putParam("idToken", account.getIdToken());
        request.putParam("platform", "a");
        request.putParam("channel", AppUtils.getChannel(this));
        request.putParam("alias", AppUtils.getAlias(this));
        request.putParam("appVersionCode", String.valueOf(DeviceInfo.getAppVersionCode(this)));

        ApiClient.enqueue(request, new SignInCallback(showProductAfter));
    }

    /**
     * Starts the service explicitly so it keeps running after the activity unbinds, then binds
     * through the application context; onDestroy unbinds with that same context. Any failure is
     * only printed.
     */
    private void bindVpnService() {
        try {
            Context appContext = getApplicationContext();
            Intent intent = new Intent(appContext, VpnStateService.class);
            intent.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true);
            appContext.startService(intent);

            intent = new Intent(appContext, VpnStateService.class);
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the server's version code with the installed versionCode and, as a side effect,
     * toggles the about dot in the drawer menu, so drawerAdapter must already exist. Any exception
     * counts as no new version.
     */
    private boolean isNewVersionAvailable() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;

            VersionInfo version = appSettings.getVersion();
            if (version != null && version.getVersionCode() > versionCode) {
                drawerAdapter.setShowAboutDot(true);
                return true;
            } else {
                drawerAdapter.setShowAboutDot(false);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing while an ad is loading or loaded. Otherwise a fresh AdManager is made; within
     * the gap since the last shown ad it is marked skipped, which lets the check loops proceed at
     * once. For example, a gap of 60000 ms and an ad shown 30 s ago skips it.
     */
    private void refreshInterstitial() {
        if (interstitialAd != null && (interstitialAd.isLoading() || interstitialAd.isLoaded())) {
            return;
        }
        final UserAccount userVo = appSettings.getUserVo();
        interstitialAd = new AdManager(this);

        long now = Calendar.getInstance().getTimeInMillis();
        long lastShown = appSettings.getLastFullAdShowTime();
        long gap = appSettings.getFullGapTime();
        if (now - lastShown <= gap) {
            interstitialAd.skip();
            return;
        }

        // Outside the gap, paid users and disabled full ads leave the manager neither loading nor
        // skipped, so the check loops wait out their full delays.
        if (appSettings.isFullAd() && userVo.getVipType() == 0) {
            interstitialAd.loadFirstAd();
        }
    }

    /**
     * A new manager is created on every call, but it loads only when the native-ad flag is on and
     * the vip type is 0.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAdManager(this, adWrapper);
        final UserAccount userVo = appSettings.getUserVo();
        if (appSettings.isNativeAd() && userVo.getVipType() == 0) {
            nativeAd.load();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            super.onBackPressed();
        }
    }

    private void showToast(int messageId) {
        showToastWithDuration(messageId, Toast.LENGTH_LONG);
    }

    private void showToastWithDuration(int messageId, int duration) {
        Toast.makeText(getSelfActivity(), messageId, duration).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here: a missing user leaves for registration before any view exists, the
     * intervals are set before the check loops, the drawer exists before updateTitle reads
     * drawerAdapter, and billing is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
        firstStart = true;

        appSettings = PrefsManager.getInstance(this);
        continueShown = false;
        UserAccount user = appSettings.getUserVo();
        if (user == null) {
            startActivity(new Intent(this, AutoRegisterActivity.class));
            finish();
            return;
        }

        updateIntervals(user);

        setContentView(R.layout.main_activity);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        splashLayout = findViewById(R.id.splashLayout);
        checkingLayout = findViewById(R.id.checkingLayout);
        checkingContinueLayout = findViewById(R.id.checkingContinueLayout);
        checkingContinueButton = findViewById(R.id.btnCheckingContinue);

        // The action bar stays hidden during the splash; showCheckingView and showCheckingContinue
        // show it again.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        screenHeight = getResources().getConfiguration().screenHeightDp;
        Logger.log("screenHeight:" + screenHeight);

        // The default allowed-app list is added once; the init flag stops later launches from
        // adding it again.
        if (!appSettings.isAllowInit()) {
            appSettings.addDefaultAllowedApps();
            appSettings.setAllowInit();
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.connect_loading);
        anim.setRepeatCount(Animation.INFINITE);

        loadingAnimation = anim;

        statusOnColor = getResources().getColor(R.color.main_status_on);
        statusOffColor = getResources().getColor(R.color.main_status_off);

        setupDrawer();

        setupSignIn();

        // Loads the cached location list before the network fetch, so the flag and selection work
        // while the fetch is pending.
        syncServers(appSettings.getLocationList());

        loadingWrapper = findViewById(R.id.loading_wrapper);
        mainWrapper = findViewById(R.id.main_wrapper);
        retryWrapper = findViewById(R.id.retry_wrapper);
        connectWrapper = findViewById(R.id.connectWrapper);
        flagImage = findViewById(R.id.imgActionFlag);
        countryText = findViewById(R.id.textCountry);
        statusText = findViewById(R.id.textStatus);
        smartRouteStatusText = findViewById(R.id.smartRouteStatus);
        vipStatusLabel = findViewById(R.id.vipStatusTxt);
        vipTimerText = findViewById(R.id.vipTimerTxt);
        connectButton = findViewById(R.id.btnConnectCommon);

        selectLocationLayout = findViewById(R.id.selectLocation);
        // Location changes are allowed only while the VPN is DISABLED; with no bound service the
        // tap does nothing.
        selectLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vpnService != null) {
                    VpnStateService.State curState = vpnService.getState();
                    if (curState == VpnStateService.State.DISABLED) {
                        Intent intent = new Intent(MainActivity.this, LocationActivity.class);
                        startActivityForResult(intent, 109);
                    } else {
                        Toast.makeText(getSelfActivity(), R.string.disconnect_first, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        selectLocationLayout.setVisibility(View.GONE);

        purchaseButton = findViewById(R.id.btnPurchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(true);
            }
        });

        noticeText = (TextView) findViewById(R.id.txtNotice);
        noticeWrapper = findViewById(R.id.txtNoticeWrapper);

        vipStatusLabel.setVisibility(View.GONE);
        vipTimerText.setVisibility(View.GONE);
        purchaseButton.setVisibility(View.GONE);

        smartRouteWrapper = findViewById(R.id.smartRouteWrapper);
        smartRouteWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(MainActivity.this, SmartRouteActivity.class);
                    startActivityForResult(intent, 108);
                }
            }
        });

        onSmartReturn();

        launchCount = appSettings.incrementRunCount();

        // Every fifth launch up to the 60th shows at most one prompt, tried in order: rating if
        // not rated, then smart route on API 21 and later if smart proxy is off, then share if not
        // shared. For example, launch 10 with rating done and smart proxy on shows share; launch
        // 65 shows nothing.
        if (launchCount <= 60 && launchCount % 5 == 0) {
            boolean isShowing = false;
            if (!appSettings.isRated()) {
                showRatingDialog();
                isShowing = true;
            }

            if (!isShowing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!appSettings.isSmartProxyActive()) {
                    showSmartRouteDialog();
                    isShowing = true;
                }
            }

            if (!isShowing && !appSettings.isShared()) {
                showShareDialog();
            }
        }

        String selectedLocation = appSettings.getCurrentLocation();
        // With no saved location the loading layout covers the screen until the config arrives;
        // with one the main layout shows at once and the fetch refreshes it quietly.
        refreshVipState(selectedLocation == null);

        topAdWrapper = findViewById(R.id.top_ad_wrapper);
        adWrapper = findViewById(R.id.ad_wrapper);
        adText = findViewById(R.id.txtAd);

        initAds();
        loadBannerAd();
        showAdText();

        updateTitle();

        showNewVersionDialog();

        if (shouldShowVendorAlert()) {
            showVendorAlert();
        } else {
            showBatterySaveDialog();
        }

        // Binding is delayed by 300 ms after the rest of onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindVpnService();
            }
        }, 300);

        // Starts the splash loop that leads to the checking view.
        startConnectCheck();

        initBilling();
    }

    /**
     * Destroys the ads and dismisses every dialog the activity still holds before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }

        if (ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }

        if (newVersionDialog != null) {
            newVersionDialog.dismiss();
            newVersionDialog = null;
        }

        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }

        if (purchaseDialog != null) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }

        if (vendorAlertDialog != null) {
            vendorAlertDialog.dismiss();
            vendorAlertDialog = null;
        }

        if (batterySaveDialog != null) {
            batterySaveDialog.dismiss();
            batterySaveDialog = null;
        }

        dismissProgress();

        super.onDestroy();

        // The listener is removed and the service unbound only when a binding was made; errors are
        // printed rather than thrown.
        try {
            if (vpnService != null) {
                vpnService.unregisterListener(stateListener);
                getApplicationContext().unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        destroyed = true;
    }

    /**
     * The drawer toggle gets the first chance at the item; the flag item follows the same
     * DISABLED-only rule as the location row and then falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.menu_flag) {
            if (vpnService != null) {
                VpnStateService.State curState = vpnService.getState();
                if (curState == VpnStateService.State.DISABLED) {
                    Intent intent = new Intent(this, LocationActivity.class);
                    startActivityForResult(intent, 109);
                } else {
                    Toast.makeText(getSelfActivity(), R.string.disconnect_first, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the countdown while hidden; onResume runs updateVipUi, which restarts it for non-free
     * users.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopVipTimer();
    }

    /**
     * Syncs the toggle's indicator with the drawer state after the activity's own restore has run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches results by request code: 103 VPN consent, 106 product screen, 108 smart route,
     * 109 location, 110 battery settings, 111 and 112 sign-in; 104 and 105 refresh the title, and
     * 105 also reloads locations.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                prepareVpn();
            }
        } else if (requestCode == 105) {
            updateTitle();
            refreshVipState(true);
        } else if (requestCode == 104) {
            updateTitle();
        } else if (requestCode == 107) {
            // RESULT_OK for 107 relaunches this activity with CLEAR_TOP and finishes the current
            // instance, rebuilding the whole screen.
            if (resultCode == Activity.RESULT_OK) {
                Intent main = new Intent(getSelfActivity(), MainActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(main);
                finish();
            }
        } else if (requestCode == 106) {
            if (resultCode == Activity.RESULT_OK) {
                refreshVipState(true);
            }
        } else if (requestCode == 108 || requestCode == 110) {
            if (requestCode == 108) {
                Toast.makeText(this, R.string.smart_return_msg, Toast.LENGTH_SHORT).show();
            }
            onSmartReturn();
        } else if (requestCode == 109) {
            invalidateOptionsMenu();
        } else if (requestCode == 111) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task, false);
        } else if (requestCode == 112){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task, true);
        }
    }

    /**
     * The dialog cannot be dismissed with back; the share button marks the app as shared as soon
     * as the chooser opens, whether or not anything is sent.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_to_friend).setMessage(R.string.share_msg);
        builder.setCancelable(false);

        final String msg = getString(R.string.share_content);
        builder.setPositiveButton(R.string.menu_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share)));
                appSettings.setShared(true);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        shareDialog = builder.show();
    }

    /**
     * The connected button's tap disconnects, showing a ready interstitial first.
     */
    private void showConnectedState(boolean smartRouteOn) {
        statusText.setText(R.string.vpn_connected);
        statusText.setTextColor(statusOnColor);
        stopAnimation();
        connectButton.showConnected();
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectAndRefresh();
            }
        });
    }

    /**
     * Removing the click listener makes taps on the button do nothing during connecting; the
     * disconnecting state below does the same.
     */
    private void showConnectingState() {
        statusText.setText(R.string.vpn_connecting);
        statusText.setTextColor(statusOffColor);
        connectButton.showConnecting();
        startConnectingAnimation();
        connectButton.setOnClickListener(null);
    }

    private void showDisconnectingState() {
        statusText.setText(R.string.vpn_disconnecting);
        statusText.setTextColor(statusOffColor);
        connectButton.showDisconnecting();
        startConnectingAnimation();
        connectButton.setOnClickListener(null);
    }

    /**
     * Besides showing the error, it asks the service to disconnect, then offers the normal connect
     * action on the button.
     */
    private void showErrorState() {
        stopVpnService();
        statusText.setText(R.string.vpn_error);
        statusText.setTextColor(statusOffColor);
        stopAnimation();
        connectButton.showDisconnected();
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConnectClicked();
            }
        });
    }

    private void showIdleState() {
        statusText.setText(R.string.vpn_idle);
        statusText.setTextColor(statusOffColor);
        stopAnimation();
        connectButton.showReadyToConnect();
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConnectClicked();
            }
        });
    }

    /**
     * Starts the loading animation only if it is not already running, so repeated connecting or
     * disconnecting states keep one animation going.
     */
    private void startConnectingAnimation() {
        if (!animating) {
            animating = true;
            connectButton.startAnimation(loadingAnimation);
        }
    }

    private void stopAnimation() {
        animating = false;
        connectButton.clearAnimation();
    }

    /**
     * Tries the store app link first, then the store web page, and shows a toast when neither can
     * be opened.
     */
    private void openMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only ActivityNotFoundException is caught.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty or null URLs are ignored before parsing.
     */
    private void openUrlIfValid(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        openUrl(url);
    }

    /**
     * Any click marks the app as rated; a rating under 5, such as 4.5, only thanks the user, while
     * 5 opens the store listing.
     */
    private void showRatingDialog() {
        ratingDialog = new RatingDialog(this);
        ratingDialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.setRated(true);
                if (ratingDialog.getRating() < 5) {
                    Toast.makeText(getSelfActivity(), R.string.thank_you, Toast.LENGTH_SHORT).show();
                } else {
                    openMarket();
                }
                ratingDialog.dismiss();
            }
        });

        ratingDialog.setRatingChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            }
        });

        ratingDialog.show();
    }

    @Override
    public void onShare() {
        showShareDialog();
    }

    @Override
    public void onRate() {
        showRatingDialog();
    }

    /**
     * When returning to the foreground (not the first start) more than 120000 ms after
     * lastConnectTime, the interstitial is refreshed and the checking flow runs again;
     * lastConnectTime starts at 0, so the first return always qualifies until an ad has been
     * shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!firstStart && Calendar.getInstance().getTimeInMillis() - lastConnectTime > 2 * 60 * 1000) {
            refreshInterstitial();
            showCheckingView();
        }

        // Registers the listener again and resyncs the UI, since the VPN state may have changed
        // while the activity was stopped.
        if (vpnService != null) {
            vpnService.registerListener(stateListener);
            updateVpnState();
        }

        selectServerFlag();
        firstStart = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateVipUi(appSettings.getUserVo());
    }

    /**
     * Shows a loaded interstitial to a free user and records the time, which refreshInterstitial
     * uses for the ad gap and onStart for the two-minute check.
     */
    private void checkVipTime() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            UserAccount user = appSettings.getUserVo();
            if (user.getVipType() == 0) {
                appSettings.setLastFullAdShowTime(Calendar.getInstance().getTimeInMillis());
                lastConnectTime = Calendar.getInstance().getTimeInMillis();
                interstitialAd.showAd();
            }
        }
    }

    /**
     * Leaves the splash for the checking panel, cancels any pending splash poll, refreshes the
     * interstitial 50 ms later and starts the checking loop.
     */
    private void showCheckingView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        splashLayout.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);

        handler.removeCallbacks(connectCheckTask);
        checkingLayout.setVisibility(View.VISIBLE);
        checkingContinueLayout.setVisibility(View.GONE);
        connectWrapper.setVisibility(View.GONE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshInterstitial();

            }
        }, 50);

        startStatusCheck();
    }

    /**
     * Ends both loops; vip type 1, or a continue panel shown earlier, goes straight to the connect
     * panel, while other types, trial included, first see the continue button.
     */
    private void showCheckingContinue() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        splashLayout.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);

        handler.removeCallbacks(connectCheckTask);
        handler.removeCallbacks(statusCheckTask);

        UserAccount userAccount = appSettings.getUserVo();
        if (userAccount.getVipType() == 1 || continueShown) {
            showConnectWrapper();
        } else {
            checkingLayout.setVisibility(View.GONE);
            checkingContinueLayout.setVisibility(View.VISIBLE);
            connectWrapper.setVisibility(View.GONE);

            continueShown = true;

            checkingContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConnectWrapper();
                }
            });
        }
    }

    /**
     * Hides the top banner area and binds the service if no binding exists yet.
     */
    private void showConnectWrapper() {
        topAdWrapper.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.GONE);
        checkingContinueLayout.setVisibility(View.GONE);
        connectWrapper.setVisibility(View.VISIBLE);

        if (vpnService == null) {
            bindVpnService();
        }
    }

    /**
     * Sends the purchase token, product id and order id with the user's credentials;
     * PaymentCallback consumes the purchase only after the gateway accepts it.
     */
    private void applyPayment(String token, String productId, String orderId) {
        UserAccount user = appSettings.getUserVo();
        ApiRequest request = new ApiRequest();
        request.setHosts(appSettings.getGatewayList());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.putParam("username", user.getUsername());
        request.putParam("password", user.getPassword());
        request.putParam("signInUsername", user.getSignInUsername());
        request.putParam("signInPassword", user.getSignInPassword());
        request.putParam("token", token);
        request.putParam("productId", productId);
        request.putParam("orderId", orderId);

        ApiClient.enqueue(request, new PaymentCallback(token));
    }

    /**
     * Opens a progress dialog and sends the whole purchase list; RecoverCallback consumes each
     * record's token on success.
     */
    private void applyRecovery(List<PurchaseHistoryRecord> records, String purchases) {
        showLoadingDialog();

        UserAccount user = appSettings.getUserVo();
        ApiRequest request = new ApiRequest();
        request.setHosts(appSettings.getGatewayList());
        request.setPath("/api/payment/applyRecoverPayment.json");
        request.putParam("username", user.getUsername());
        request.putParam("password", user.getPassword());
        request.putParam("signInUsername", user.getSignInUsername());
        request.putParam("signInPassword", user.getSignInPassword());
        request.putParam("purchaseList", purchases);

        ApiClient.enqueue(request, new RecoverCallback(records));
    }

    /**
     * The three start helpers send intents to CharonVpnService that differ only in their extra:
     * start only, a location to connect to, or fake mode.
     */
    private void startVpnServiceStart() {
        Intent startIntent = new Intent(getSelfActivity(), CharonVpnService.class);
        startIntent.putExtra("KEY_START_ONLY", true);
        getSelfActivity().startService(startIntent);
    }

    /**
     * Posted to the handler, so the service start runs after the current UI update finishes.
     */
    private void startVpnWithLocation(final String locationName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent startIntent = new Intent(getSelfActivity(), CharonVpnService.class);
                startIntent.putExtra("KEY_LOCATION", locationName);
                getSelfActivity().startService(startIntent);
            }
        });
    }

    private void startFakeMode() {
        Intent startIntent = new Intent(getSelfActivity(), CharonVpnService.class);
        startIntent.putExtra("KEY_FAKE_MODE", true);
        getSelfActivity().startService(startIntent);
    }

    /**
     * Posted, and the null check runs when the runnable executes, so a service unbound in the
     * meantime is skipped; disconnect errors are printed.
     */
    private void stopVpnService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (vpnService != null) {
                    try {
                        vpnService.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows a ready interstitial to a free user before disconnecting.
     */
    private void disconnectAndRefresh() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            checkVipTime();
        }
        stopVpnService();
    }

    private Activity getSelfActivity() {
        return this;
    }

    /**
     * Forwards a current purchase's token, sku and order id to the gateway.
     */
    private void handlePurchase(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        String productId = purchase.getSku();
        String orderId = purchase.getOrderId();
        applyPayment(purchaseToken, productId, orderId);
    }

    /**
     * Uses the fixed order id string because a history record is passed without an order id.
     */
    private void handlePurchaseHistory(PurchaseHistoryRecord record) {
        applyPayment(record.getPurchaseToken(), record.getSku(), "PENDING_ORDER_ID");
    }

    /**
     * Does nothing until initBilling has run; the dialog opened here is closed when the history
     * query or the billing disconnect callback returns.
     */
    private void restorePurchases() {
        if (billingHelper != null) {
            showLoadingDialog();
            billingHelper.queryPurchaseHistory();
        }
    }

    /**
     * Keeps at most one progress dialog: a showing one is closed first. The new one is
     * indeterminate and cannot be cancelled by the user.
     */
    private void showLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (destroyed) {
            return;
        }

        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading), true, false);
    }

    /**
     * Safe to call when no dialog exists or it is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Shown only while the app is not exempt from battery optimizations and the user has not opted
     * out. The go button opens the system exemption request with code 110; if that fails, the
     * opt-out is saved so the dialog stops appearing.
     */
    private void showBatterySaveDialog() {
        if (!needsBatteryOptimization()) {
            return;
        }

        if (appSettings.isBatterySaveSkip()) {
            return;
        }

        if (batterySaveDialog != null) {
            batterySaveDialog.dismiss();
            batterySaveDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.battery_save_title);
        builder.setMessage(R.string.battery_save_msg);

        // Checking or unchecking the box saves the choice and closes the dialog at once.
        final CheckBox dontShowAgain = new AppCompatCheckBox(this);
        dontShowAgain.setText(R.string.battery_save_dont_show_again);
        dontShowAgain.setLeft(20);
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setBatterySaveSkip(isChecked);
                if (batterySaveDialog != null) {
                    batterySaveDialog.dismiss();
                }
            }
        });

        RelativeLayout checkRL = new RelativeLayout(this);
        checkRL.setPadding(50, 50, 0, 0);
        checkRL.addView(dontShowAgain);
        builder.setView(checkRL);

        builder.setPositiveButton(R.string.battery_save_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 110);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.battery_save_error, Toast.LENGTH_LONG).show();
                    appSettings.setBatterySaveSkip(true);
                }
            }
        });
        builder.setCancelable(false);

        batterySaveDialog = builder.show();
    }

    /**
     * Before API 23 there is no exemption API, so it reports true; a failing check also reports
     * true.
     */
    private boolean needsBatteryOptimization() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Chooses a manufacturer-specific settings screen and message by matching a substring of the
     * lower-cased manufacturer name, falling back to the general settings screen; the checkbox
     * saves the opt-out and closes the dialog.
     */
    private void showVendorAlert() {
        if (vendorAlertDialog != null) {
            vendorAlertDialog.dismiss();
            vendorAlertDialog = null;
        }

        if (appSettings.isHuaWeiAlertSkip()) {
            return;
        }

        String brand = DeviceInfo.getManufacturer().toLowerCase();
        String packageName = null;
        String className = null;
        int messageResId = R.string.battery_save_msg;
        if (brand.contains("huawei")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                className = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
            } else {
                className = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
            }
            messageResId = R.string.hua_wei_alert_msg;
            packageName = "com.huawei.systemmanager";
        } else if (brand.contains("xiaomi")) {
            messageResId = R.string.xiaomi_alert_msg;
            packageName = "com.miui.powerkeeper";
            className = "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity";
        } else if (brand.contains("vivo")) {
            messageResId = R.string.vivo_alert_msg;
            packageName = "com.iqoo.secure";
            className = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
        } else if (brand.contains("oppo")) {
            messageResId = R.string.oppo_alert_msg;
            packageName = "com.coloros.oppoguardelf";
            className = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
        } else if (brand.contains("samsung")) {
            messageResId = R.string.samsung_alert_msg;
            packageName = "com.samsung.android.sm_cn";
            className = "com.samsung.android.sm.ui.ram.AutoRunActivity";
        }

        final Intent intent = new Intent();
        if (packageName != null) {
            intent.setClassName(packageName, className);
        } else {
            intent.setAction(Settings.ACTION_SETTINGS);
        }

        final CheckBox dontShowAgain = new AppCompatCheckBox(this);
        dontShowAgain.setText(R.string.battery_alert_dont_show_again);
        dontShowAgain.setLeft(20);
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setHuaWeiAlertSkip(isChecked);
                if (vendorAlertDialog != null) {
                    vendorAlertDialog.dismiss();
                }
            }
        });

        RelativeLayout checkRL = new RelativeLayout(this);
        checkRL.setPadding(50, 50, 0, 0);
        checkRL.addView(dontShowAgain);
        vendorAlertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.hua_wei_alert_title).setMessage(String.format(getString(messageResId), getString(R.string.app_name)))
                .setView(checkRL)
                .setPositiveButton(R.string.hua_wei_go_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startIntentSafely(intent);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Adds NEW_TASK and shows the battery error toast for any failure to start the screen.
     */
    private void startIntentSafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.battery_save_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Merges the incoming list into the current one: a server equal to an existing entry keeps the
     * existing object with its fields overwritten, new servers are added, servers missing from the
     * incoming list are dropped, and the order follows the incoming list. For example, current
     * [A,B] and incoming [B',C] give [B updated from B', C].
     */
    private void syncServers(List<Location> locations) {
        List<Location> list = new ArrayList<Location>();
        for (Location location : locations) {
            Location cur = findServer(location);
            if (cur != null) {
                cur.setLocation(location.getLocation());
                cur.setCountry(location.getCountry());
                cur.setName(location.getName());
                cur.setInfo(location.getInfo());
                cur.setLocale(location.getLocale());
                list.add(cur);
            } else {
                list.add(location);
            }
        }
        // Clearing and refilling the same synchronized list keeps every reference to serverList
        // valid; the result is then saved to preferences.
        serverList.clear();
        serverList.addAll(list);

        appSettings.saveLocationList(serverList);
    }

    /**
     * Builds a probe Location holding only the saved location string, so the match depends on
     * Location.equals. Falls back to the first server when the saved one is not in the list, and
     * returns null only when the list is empty.
     */
    private String getSelectedServer() {
        String location = appSettings.getCurrentLocation();
        Location selected = new Location();
        selected.setLocation(location);
        if (serverList.contains(selected)) {
            return location;
        }
        if (serverList.size() > 0) {
            return serverList.get(0).getLocation();
        }
        return null;
    }

    /**
     * Returns the stored instance equal to the argument, or null, so syncServers can update it in
     * place.
     */
    private Location findServer(Location other) {
        int index = serverList.indexOf(other);
        if (index != -1) {
            return serverList.get(index);
        }
        return null;
    }

    /**
     * Cancels only the pending countdown run; the displayed text stays.
     */
    private void stopVipTimer() {
        handler.removeCallbacks(vipTimerTask);
    }

    /**
     * Resets the base time to now and restarts the countdown, removing any pending run first so
     * only one loop is active.
     */
    private void startVipTimer(long expireTime) {
        vipExpireTime = expireTime;
        vipTimerBase = DateFormatter.now();
        handler.removeCallbacks(vipTimerTask);
        handler.post(vipTimerTask);
    }

    private long vipExpireTime = 0;
    private long vipTimerBase = 0;
    /**
     * Treats vipExpireTime as the amount left when the timer started and subtracts the time
     * elapsed since vipTimerBase; for example, 86400000 with 1000 ms elapsed formats 86399000. At
     * zero or below the text is left unchanged, and the task reposts itself every 200 ms until
     * stopVipTimer removes it.
     */
    private Runnable vipTimerTask = new Runnable() {
        @Override
        public void run() {
            long remain = vipExpireTime - (DateFormatter.now() - vipTimerBase);
            if (remain > 0) {
                String formatStr = DateFormatter.formatRemaining(remain, getResources().getString(R.string.time_left_day));
                vipTimerText.setText(formatStr);
            }
            handler.postDelayed(this, 200);
        }
    };

    private void onSmartReturn() {

    }

    /**
     * Handles the gateway's Google sign-in reply; the progress dialog is closed on every path.
     */
    private class SignInCallback implements ResponseCallback<UserAccount> {
        private boolean showProductAfter;

        public SignInCallback(boolean showProductAfter) {
            this.showProductAfter = showProductAfter;
        }

        @Override
        public void onSuccess(ApiResult<UserAccount> result) {
            if (result.isSuccess()) {
                appSettings.saveUser(result.getData());
                // When the server flags that a restore is needed, purchase history is queried;
                // locations are then reloaded and, for the buy flow, the product screen opens with
                // code 106.
                if (result.getData().isRestoreNeeded()) {
                    restorePurchases();
                }
                refreshVipState(true);

                if (showProductAfter) {
                    Intent intent = new Intent(getSelfActivity(), ProductActivity.class);
                    startActivityForResult(intent, 106);
                }
            } else {
                Toast.makeText(MainActivity.this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
            dismissProgress();
        }

        @Override
        public void onFailure() {
            Toast.makeText(MainActivity.this, R.string.network_error_retry, Toast.LENGTH_LONG).show();
            dismissProgress();
        }
    }

    /**
     * Applies the location endpoint reply to the saved state and the UI.
     */
    private class ConnectCallback implements ResponseCallback<ConfigResponse> {
        private boolean allowRetry;

        public ConnectCallback(boolean allowRetry) {
            this.allowRetry = allowRetry;
        }

        /**
         * Shows the retry layout and makes its button reload with allowRetry true.
         */
        private void showRetry() {
            showRetryLayout();
            Button retryButton = findViewById(R.id.btn_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshVipState(true);
                }
            });
        }

        @Override
        public void onSuccess(ApiResult<ConfigResponse> result) {
            // If the user was cleared while the request was pending, the reply is dropped.
            if (appSettings.getUserVo() == null) {
                return;
            }

            if (result.isSuccess()) {
                ConfigResponse setting = result.getData();
                syncServers(setting.getLocationList());
                // Preferences choose the current location from the merged list before the flag and
                // menu are refreshed.
                appSettings.selectLocation(serverList);
                selectServerFlag();
                invalidateOptionsMenu();

                appSettings.saveUser(setting.getUserAccount());
                updateVipUi(appSettings.getUserVo());
                appSettings.saveActivity(setting.getActivity());
                appSettings.saveProductList(setting.getProductList());
                appSettings.saveVersion(setting.getVersionInfo());
                appSettings.setFullAd(setting.getFullAd());
                appSettings.setNativeAd(setting.getNativeAd());
                appSettings.setTopAd(setting.getTopAd());
                appSettings.setSplashTime(setting.getSplashTime());
                appSettings.setCheckingTime(setting.getCheckingTime());
                appSettings.setSendSpeedStat(setting.getSendSpeedStat());
                appSettings.setPreferGateway(setting.getPreferGateway());
                appSettings.setAdTitle(setting.getAdTitle());
                appSettings.setAdLink(setting.getAdLink());
                appSettings.setFullAd1(setting.getFullAd1());
                appSettings.setFullAd2(setting.getFullAd2());
                appSettings.setFullAdOn1(setting.getFullAdOn1());
                appSettings.setFullAdOn2(setting.getFullAdOn2());
                appSettings.setNativeAd1(setting.getNativeAd1());
                appSettings.setNativeAd2(setting.getNativeAd2());
                appSettings.setNativeAdOn1(setting.getNativeAdOn1());
                appSettings.setNativeAdOn2(setting.getNativeAdOn2());
                appSettings.setFullGapTime(setting.getFullGapTime());

                updateTitle();
                showNewVersionDialog();
                showMainLayout();

                String notice = setting.getNoticeText();
                if (notice != null && notice.length() > 0) {
                    noticeText.setText(notice);
                    noticeWrapper.setVisibility(View.VISIBLE);
                    Animation slideDown = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_down);
                    noticeWrapper.startAnimation(slideDown);
                } else {
                    noticeWrapper.setVisibility(View.GONE);
                }

                showAdText();
            } else if (allowRetry) {
                showRetry();
            }
        }

        @Override
        public void onFailure() {
            if (allowRetry) {
                showRetry();
            }
        }
    }

    /**
     * Handles the gateway reply for one purchase token; the purchase is consumed only after the
     * gateway accepts it.
     */
    private class PaymentCallback implements ResponseCallback<UserAccount> {
        private String purchaseToken;

        public PaymentCallback(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        @Override
        public void onSuccess(ApiResult<UserAccount> result) {
            dismissProgress();
            if (!result.isSuccess()) {
                Toast.makeText(MainActivity.this, R.string.payment_apply_error, Toast.LENGTH_LONG).show();
            } else {
                // byBackend false makes onConsumeFinished ignore this consume result.
                billingHelper.consumePurchase(purchaseToken, false);
                appSettings.saveUser(result.getData());
                Toast.makeText(MainActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();
                refreshVipState(true);
            }
        }

        @Override
        public void onFailure() {
            Toast.makeText(MainActivity.this, R.string.payment_apply_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the recovery reply; on success every recovered token is consumed with byBackend
     * false, the user is saved, and the VIP state reload is posted to the handler.
     */
    private class RecoverCallback implements ResponseCallback<UserAccount> {
        private List<PurchaseHistoryRecord> records;

        public RecoverCallback(List<PurchaseHistoryRecord> records) {
            this.records = records;
        }

        @Override
        public void onSuccess(ApiResult<UserAccount> result) {
            dismissProgress();
            if (!result.isSuccess()) {
                showToast(R.string.recover_apply_error);
            } else {
                for (PurchaseHistoryRecord record : records) {
                    billingHelper.consumePurchase(record.getPurchaseToken(), false);
                }

                appSettings.saveUser(result.getData());
                showToast(R.string.recover_success);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshVipState(true);
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            Toast.makeText(MainActivity.this, R.string.recover_apply_error, Toast.LENGTH_LONG).show();
        }
    }
}
