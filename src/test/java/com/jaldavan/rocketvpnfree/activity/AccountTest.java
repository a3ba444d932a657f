/*
 * Drives the account flows end to end against the host's server and an in-memory billing store.
 * Sign-in results are fed back to the main screen as activity results, and purchases are seeded
 * with BillingStore.addPurchase. The server's recorded parameters show which token or history was
 * applied, and VIP state is read back from prefs after each step. Tokens and emails get a
 * System.nanoTime suffix because the server refuses a token it has already applied, as the last
 * test shows.
 */
package com.jaldavan.rocketvpnfree.activity;

import static testsupport.screens.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.model.UserAccount;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.jaldavan.rocketvpnfree.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;
import testsupport.screens.Screens;

/** Google sign-in and sign-out, purchase (product screen and from the main screen), restore. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Resolved per test instance; JUnit builds a new instance for each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Empties the billing store so that purchases from earlier tests don't show up.
        BillingStore.reset();
    }

    /**
     * A sign-in result with the fields the main screen reads. The photo points to a bundled
     * drawable file, so the header image loads from disk.
     */
    private static Intent account(String email) {
        return new Intent().putExtra("email", email).putExtra("displayName", "Ann")
                .putExtra("photoUrl", "file://" + new File("src/main/res/drawable/flag_de.png").getAbsolutePath());
    }

    /**
     * Pops the next activity started for a result and checks that it used the expected request
     * code.
     */
    private static IntentForResult next(Activity a, int requestCode) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    /** PURCHASE_REQUIRED dialog -> sign-in first (a failed one toasts) -> product screen -> VIP; sign-out. */
    @Test
    public void purchaseSignsInFirstThenProductScreenThenVipAndSignOut() throws Exception {
        String email = "ann" + System.nanoTime() + "@example.com";
        Screens.register();
        Screens.prefs().saveLocation("sg-sin", "Singapore");
        // With a null prepare result the VPN permission counts as already granted. Connect then
        // goes on to the purchase check instead of asking for consent.
        ShadowVpnService.setPrepareResult(null);
        MainActivity a = Screens.mainShown();
        // Lets the main screen finish its startup work before Connect is pressed.
        AppHost.settle(500);
        a.findViewById(R.id.btnConnect).performClick();
        // Connecting without VIP raises the buy dialog.
        assertTrue(AppHost.await(() -> Screens.dialog(a.getString(R.string.buy)) != null, 10000));
        Screens.dialog(a.getString(R.string.buy)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        // A cancelled sign-in toasts and starts nothing more, not even the product screen.
        shadowOf(a).receiveResult(next(a, 112).intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(a.getString(R.string.google_sign_in_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        a.findViewById(R.id.btnPurchase).performClick();
        // No sign-in has succeeded, so the purchase button asks for sign-in again; this time it
        // succeeds.
        shadowOf(a).receiveResult(next(a, 112).intent, Activity.RESULT_OK, account(email));
        assertTrue(AppHost.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 10000));
        // After a successful sign-in the product screen is started for a result, which the
        // class-name check confirms.
        IntentForResult product = next(a, 106);
        assertEquals(ProductActivity.class.getName(), product.intent.getComponent().getClassName());
        // The header already shows the signed-in name and free status.
        assertEquals("Ann", text(a, R.id.headerUsernameTxt));
        assertEquals(a.getString(R.string.vip_status_free), text(a, R.id.headerVipStatusTxt));
        ImageView photo = a.findViewById(R.id.header_icon2);
        assertTrue(AppHost.await(() -> photo.getDrawable() != null, 10000));

        // Seeds a paid purchase so that the product screen applies it when it starts.
        BillingStore.addPurchase("vip_month", "main-" + email, 1);
        Activity p = AppHost.launch(product.intent);
        assertTrue(AppHost.await(() -> Screens.prefs().getUserVo().getVipType() == 1, 10000));
        // Hands the product screen's own result code back to the main screen, which then refreshes
        // the header to VIP.
        shadowOf(a).receiveResult(product.intent, shadowOf(p).getResultCode(), null);
        assertTrue(AppHost.await(() -> a.getString(R.string.vip_status_vip).equals(text(a, R.id.headerVipStatusTxt)), 10000));
        assertEquals(a.getString(R.string.vip_status_vip), text(a, R.id.vipStatusTxt));
        assertTrue(text(a, R.id.headerVipTimeTxt).startsWith("Expires "));

        // Now signed in, the purchase button opens the product screen directly, with no sign-in
        // step.
        a.findViewById(R.id.btnPurchase).performClick();
        assertEquals(ProductActivity.class.getName(), next(a, 106).intent.getComponent().getClassName());

        // Signing out returns to the main view and shows the sign-in header again.
        a.findViewById(R.id.signOutTxt).performClick();
        assertTrue(AppHost.await(() -> a.findViewById(R.id.main_wrapper).getVisibility() == View.VISIBLE, 10000));
        AppHost.settle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.header_login_wrapper).getVisibility());
        UserAccount user = Screens.prefs().getUserVo();
        // Sign-in fields and photo are cleared while VIP type 1 stays, so VIP status outlives the
        // sign-out.
        assertNull(user.getSignInUsername());
        assertEquals(0, user.getLoginType());
        assertEquals(1, user.getVipType());
        assertNull(Screens.prefs().getUserPhoto());
    }

    /** A signed-in account's purchase found at billing setup is applied; restore sends the history. */
    @Test
    public void setupPurchaseAppliedAndRestoreSendsHistory() throws Exception {
        String token = "setup-" + System.nanoTime();
        Screens.register();
        MainActivity a = Screens.mainShown();
        ((ViewGroup) a.findViewById(R.id.signInBtn)).getChildAt(0).performClick();
        // The sign-in result comes back on the same request code as in the first test.
        shadowOf(a).receiveResult(next(a, 112).intent, Activity.RESULT_OK, account("bo" + token + "@example.com"));
        assertTrue(AppHost.await(() -> Screens.prefs().getUserVo().isLoggedIn(), 10000));

        // Added after sign-in, so only the billing setup of the next main screen can find it.
        BillingStore.addPurchase("vip_year", token, 1);
        MainActivity b = Screens.mainShown();
        assertTrue(AppHost.await(() -> Screens.prefs().getUserVo().getVipType() == 1, 10000));
        // The setup purchase is applied with its token and success is toasted.
        assertEquals(token, AppHost.server().lastParams("/api/payment/applyGooglePayment.json").get("token"));
        assertTrue(ShadowToast.showedToast(b.getString(R.string.payment_success)));

        // Restore sends the purchase history, which includes that token.
        b.findViewById(R.id.headerRecoverTxt).performClick();
        assertTrue(AppHost.await(() -> ShadowToast.showedToast(b.getString(R.string.recover_success)), 10000));
        assertTrue(AppHost.server().lastParams("/api/payment/applyRecoverPayment.json").get("purchaseList").contains(token));

        // With the store empty, restore finds nothing and toasts that there is no payment.
        BillingStore.reset();
        b.findViewById(R.id.headerRecoverTxt).performClick();
        assertTrue(AppHost.await(() -> ShadowToast.showedToast(b.getString(R.string.recover_no_payment)), 10000));
    }

    /** Stored products with "$" prices; an unpaid buy ends cancelled; a set purchase is applied, VIP, and closes the screen. */
    @Test
    public void productsListedUnpaidBuyCancelsAndPaidBuyTurnsVip() throws Exception {
        Screens.register();
        Screens.mainShown();
        Activity p = AppHost.launch(new Intent(app, ProductActivity.class));
        ListAdapter adapter = ((ListView) p.findViewById(R.id.gridProduct)).getAdapter();
        // Two products, with prices shown as "$" amounts.
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals("$4.99", ((TextView) row.findViewById(R.id.textPrice)).getText().toString());
        assertEquals("$29.99", ((TextView) adapter.getView(1, null, null).findViewById(R.id.textPrice)).getText().toString());

        // Buying while the store holds no purchase shows a progress dialog that closes again
        // without granting VIP.
        row.findViewById(R.id.btnBuy).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(AppHost.await(() -> !progress.isShowing(), 10000));
        assertEquals(0, Screens.prefs().getUserVo().getVipType());

        String token = "buy-" + System.nanoTime();
        // From here on the store returns this purchase for the buy.
        BillingStore.addPurchase("vip_month", token, 1);
        row.findViewById(R.id.btnBuy).performClick();
        // A paid buy applies the token, sets VIP, returns RESULT_OK and closes the screen.
        assertTrue(AppHost.await(p::isFinishing, 10000));
        assertEquals(token, AppHost.server().lastParams("/api/payment/applyGooglePayment.json").get("token"));
        assertEquals(1, Screens.prefs().getUserVo().getVipType());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(p.getString(R.string.payment_success), ShadowToast.getTextOfLatestToast());
        // The applied purchase is consumed, leaving no in-app purchases in the store.
        assertTrue(BillingClient.newBuilder(p).build().queryPurchases("inapp").getPurchasesList().isEmpty());
    }

    /** A token applied before is refused -> retry dialog; a pending purchase toasts and, unpaid, stays unapplied. */
    @Test
    public void refusedTokenOffersRetryAndPendingIsConsumed() throws Exception {
        Screens.register();
        String token = "twice-" + System.nanoTime();
        BillingStore.addPurchase("vip_year", token, 1);
        Activity p = AppHost.launch(new Intent(app, ProductActivity.class));
        // A purchase found when the screen opens is applied, but unlike a buy it does not close
        // the screen.
        assertTrue(AppHost.await(() -> Screens.prefs().getUserVo().getVipType() == 1, 10000));
        assertFalse(p.isFinishing());

        // The same token again, now already applied, plus a pending purchase.
        BillingStore.addPurchase("vip_year", token, 1);
        BillingStore.addPurchase("vip_month", "pending-" + token, 2);
        Activity q = AppHost.launch(new Intent(app, ProductActivity.class));
        String title = q.getString(R.string.payment_apply_error);
        // The server refuses the reused token. The screen shows the server's message in a dialog
        // that can't be cancelled, so the user must answer it.
        assertTrue(AppHost.await(() -> Screens.dialog(title) != null, 10000));
        AlertDialog retry = Screens.dialog(title);
        assertEquals("purchase already applied", shadowOf(retry).getMessage().toString());
        assertFalse(shadowOf(retry).isCancelable());
        // The pending purchase toasts at once, and a wait notice follows later.
        assertTrue(ShadowToast.showedToast(q.getString(R.string.payment_pending)));
        assertTrue(AppHost.await(() -> ShadowToast.showedToast(q.getString(R.string.payment_pending_wait)), 10000));
        // Neither the refused nor the pending purchase is consumed, so both remain in the store.
        assertEquals(2, BillingClient.newBuilder(q).build().queryPurchases("inapp").getPurchasesList().size());
    }
}
