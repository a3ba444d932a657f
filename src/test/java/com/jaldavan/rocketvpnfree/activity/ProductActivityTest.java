package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.b_2;
import com.jaldavan.rocketvpnfree.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        BillingStore.reset();
        FirstRun.register();
    }

    private static Activity launch() throws Exception {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class));
    }

    private static AlertDialog retryDialog(Activity a) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && a.getString(R.string.payment_apply_error).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Stored products with "$" prices; an unpaid buy ends cancelled; a set purchase is applied, VIP, and closes the screen. */
    @Test
    public void listsProductsUnpaidBuyCancelsAndPaidBuyTurnsVip() throws Exception {
        FirstRun.main();
        Activity p = launch();
        ListAdapter adapter = ((ListView) p.findViewById(R.id.gridProduct)).getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals("VIP 1 month", ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals("$4.99", ((TextView) row.findViewById(R.id.textPrice)).getText().toString());
        assertEquals("$29.99", ((TextView) adapter.getView(1, null, null).findViewById(R.id.textPrice)).getText().toString());

        row.findViewById(R.id.btnBuy).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(AppHost.await(() -> !progress.isShowing(), 10000));
        assertEquals(0, FirstRun.prefs().getUserVo().getVipType());

        String token = "buy-" + System.nanoTime();
        BillingStore.addPurchase("vip_month", token, 1);
        row.findViewById(R.id.btnBuy).performClick();
        assertTrue(AppHost.await(p::isFinishing, 10000));
        Map<String, String> sent = AppHost.server().lastParams("/api/payment/applyGooglePayment.json");
        assertEquals(token, sent.get("token"));
        assertEquals("vip_month", sent.get("productId"));
        assertEquals(1, FirstRun.prefs().getUserVo().getVipType());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(p.getString(R.string.payment_success), ShadowToast.getTextOfLatestToast());
        assertTrue(b_2.e(p).a().g("inapp").b().isEmpty());
    }

    /** A token applied before is refused -> retry dialog; a pending purchase toasts and is consumed. */
    @Test
    public void refusedTokenOffersRetryAndPendingIsConsumed() throws Exception {
        String token = "twice-" + System.nanoTime();
        BillingStore.addPurchase("vip_year", token, 1);
        Activity p = launch();
        assertTrue(AppHost.await(() -> FirstRun.prefs().getUserVo().getVipType() == 1, 10000));
        assertFalse(p.isFinishing());

        BillingStore.addPurchase("vip_year", token, 1);
        BillingStore.addPurchase("vip_month", "pending-" + token, 2);
        Activity q = launch();
        assertTrue(AppHost.await(() -> retryDialog(q) != null, 10000));
        AlertDialog retry = retryDialog(q);
        assertEquals("purchase already applied", shadowOf(retry).getMessage().toString());
        assertFalse(shadowOf(retry).isCancelable());
        assertTrue(ShadowToast.showedToast(q.getString(R.string.payment_pending)));
        assertTrue(AppHost.await(() -> b_2.e(q).a().g("inapp").b().size() == 1, 10000));
    }
}
