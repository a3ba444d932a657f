package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.PrefsManager;
import app.model.VersionInfo;

import com.jaldavan.rocketvpnfree.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Free account: location, flag, notice, ad text, new-version dialog and title mark; splash -> continue -> connect. */
    @Test
    public void freeAccountScreenAndStartSequence() throws Exception {
        FirstRun.register();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = c.get();
        assertTrue(shown(a, R.id.splashLayout));
        c.start().postCreate(null).resume().visible();
        assertTrue(AppHost.await(() -> shown(a, R.id.checkingContinueLayout), 10000));
        assertFalse(shown(a, R.id.splashLayout) || shown(a, R.id.checkingLayout) || shown(a, R.id.connectWrapper));
        a.findViewById(R.id.btnCheckingContinue).performClick();
        assertTrue(shown(a, R.id.connectWrapper));

        assertTrue(AppHost.await(() -> shown(a, R.id.main_wrapper), 10000));
        assertEquals("United States", text(a, R.id.textCountry));
        assertEquals(R.drawable.flag_us, shadowOf(((ImageView) a.findViewById(R.id.imgActionFlag)).getDrawable()).getCreatedFromResId());
        assertEquals(a.getString(R.string.vip_status_free), text(a, R.id.vipStatusTxt));
        assertEquals(a.getString(R.string.vip_timer_free), text(a, R.id.vipTimerTxt));
        assertEquals("New locations are open in Japan and Singapore.", text(a, R.id.txtNotice));
        assertTrue(shown(a, R.id.txtNoticeWrapper));
        assertEquals("Tips for staying private online", text(a, R.id.txtAd));
        assertTrue(shown(a, R.id.txtAd));

        AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.1", shadowOf(version).getTitle().toString());
        assertTrue(shadowOf(version).isCancelable());
        CharSequence title = a.getSupportActionBar().getTitle();
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length);
    }

    /** VIP and trial accounts: label and countdown from the server's answer; a forced version can't be cancelled. */
    @Test
    public void vipAndTrialLabelsCountdownAndForcedVersion() throws Exception {
        String user = FirstRun.register();
        PrefsManager prefs = FirstRun.prefs();
        prefs.setBatterySaveSkip(true);
        prefs.saveVersion(new VersionInfo(new JSONObject("{versionCode:9,versionName:'2.0',forced:true}")));
        AppHost.server().setVip(user, 1, 3 * DAY + 3600 * 1000);
        MainActivity a = FirstRun.main();
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        AppHost.settle(300);
        assertEquals(a.getString(R.string.vip_status_vip), text(a, R.id.vipStatusTxt));
        assertTrue(text(a, R.id.vipTimerTxt), text(a, R.id.vipTimerTxt).matches("3 days 00:5\\d:\\d\\d"));

        AppHost.server().setVip(user, 2, DAY / 2);
        MainActivity b = FirstRun.main();
        AppHost.settle(300);
        assertEquals(b.getString(R.string.vip_status_vip_trial), text(b, R.id.vipStatusTxt));
        assertTrue(text(b, R.id.vipTimerTxt), text(b, R.id.vipTimerTxt).matches("11:5\\d:\\d\\d"));
    }

    /** With no location chosen a failed fetch shows retry; retry fetches again. */
    @Test
    public void noLocationFailureShowsRetryAndRetryFetches() throws Exception {
        FirstRun.register();
        List<String> gateways = FirstRun.prefs().getGatewayList();
        gateways.set(0, "http://127.0.0.1:1");
        MainActivity a = (MainActivity) AppHost.launch(new Intent(app(), MainActivity.class));
        assertTrue(AppHost.await(() -> shown(a, R.id.retry_wrapper), 10000));
        assertFalse(shown(a, R.id.main_wrapper));
        gateways.set(0, AppHost.server().getUrl());
        a.findViewById(R.id.btn_retry).performClick();
        assertTrue(shown(a, R.id.loading_wrapper));
        assertTrue(AppHost.await(() -> shown(a, R.id.main_wrapper), 10000));
        assertEquals(5, FirstRun.prefs().getLocationList().size());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
