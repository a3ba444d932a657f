/*
 * Tests the main screen as the server's answers change it. The tests cover the splash, checking
 * and continue steps, and the location, notice and ad text. They also cover the VIP or trial label
 * with its countdown, the retry after a failed location fetch, the battery saver dialog, the
 * prompts by launch count, and interstitial and banner ads. launch records how many dialogs were
 * shown before the screen opens and returns the titles of only those shown after. ads counts a
 * wrapper only when it shows a single AdView. Screens.register runs first in every test, and the
 * server's VIP data and the preferences set before a launch decide what that launch shows.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.model.PrefsManager;
import app.model.VersionInfo;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jaldavan.rocketvpnfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;
import testsupport.screens.Screens;

/** The main screen: location answer, VIP state, start sequence, dialogs on start, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Launches the main screen; returns the titles of the dialogs its start showed ("rating" for the rating dialog). */
    private List<String> launch() throws Exception {
        int before = ShadowDialog.getShownDialogs().size();
        main = AppHost.launch(new Intent(app, MainActivity.class));
        List<String> titles = new ArrayList<>();
        // The subList from the earlier count skips dialogs from earlier launches.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            titles.add(d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "rating");
        }
        return titles;
    }

    /** 1 if the wrapper shows an ad view. */
    private static int ads(Activity a, int wrapper) {
        ViewGroup g = a.findViewById(wrapper);
        // Returns 1 only when the wrapper holds exactly one child, that child is an AdView, and
        // the wrapper is visible; otherwise 0.
        return g.getChildCount() == 1 && g.getChildAt(0) instanceof AdView && g.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    /** Free account: location, flag, notice, ad text, new-version dialog and title mark; splash -> continue -> connect. */
    @Test
    public void freeAccountScreenAndStartSequence() throws Exception {
        Screens.register();
        // Only create runs first, so the splash can be checked before start and resume replace it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = c.get();
        assertTrue(shown(a, R.id.splashLayout));
        c.start().postCreate(null).resume().visible();
        // After checking, only the continue layout shows: the splash, checking and connect views
        // are all hidden.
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
        // Version 1.1 is not forced, so its dialog can be cancelled.
        assertTrue(shadowOf(Screens.dialog("New version 1.1")).isCancelable());
        CharSequence title = a.getSupportActionBar().getTitle();
        // The action bar title carries exactly one colour span.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length);
    }

    /** VIP and trial accounts: label and countdown from the server's answer; a forced version can't be cancelled. */
    @Test
    public void vipAndTrialLabelsCountdownAndForcedVersion() throws Exception {
        Screens.register();
        String user = Screens.prefs().getUserVo().getUsername();
        PrefsManager prefs = Screens.prefs();
        // Skipping the battery dialog keeps it out of the way of the version dialog.
        prefs.setBatterySaveSkip(true);
        // A forced version 2.0 must give a dialog that cannot be cancelled.
        prefs.saveVersion(new VersionInfo(new JSONObject("{versionCode:9,versionName:'2.0',forced:true}")));
        // Type 1 with three days and one hour left. The countdown shows "3 days 00:5m:ss", so the
        // pattern allows between one and ten minutes to pass.
        AppHost.server().setVip(user, 1, 3 * DAY + 3600 * 1000);
        MainActivity a = Screens.mainShown();
        assertFalse(shadowOf(Screens.dialog("New version 2.0")).isCancelable());
        AppHost.settle(300);
        assertEquals(a.getString(R.string.vip_status_vip), text(a, R.id.vipStatusTxt));
        assertTrue(text(a, R.id.vipTimerTxt), text(a, R.id.vipTimerTxt).matches("3 days 00:5\\d:\\d\\d"));

        // Type 2 with half a day (43,200,000 ms) left reads as a trial, and under a day the timer
        // has no days part: "11:5m:ss".
        AppHost.server().setVip(user, 2, DAY / 2);
        MainActivity b = Screens.mainShown();
        AppHost.settle(300);
        assertEquals(b.getString(R.string.vip_status_vip_trial), text(b, R.id.vipStatusTxt));
        assertTrue(text(b, R.id.vipTimerTxt), text(b, R.id.vipTimerTxt).matches("11:5\\d:\\d\\d"));
    }

    /** With no location chosen a failed fetch shows retry; retry fetches again. */
    @Test
    public void noLocationFailureShowsRetryAndRetryFetches() throws Exception {
        Screens.register();
        List<String> gateways = Screens.prefs().getGatewayList();
        // The list is changed in place before launch, so the first location fetch fails.
        gateways.set(0, "http://127.0.0.1:1");
        launch();
        assertTrue(AppHost.await(() -> shown(main, R.id.retry_wrapper), 10000));
        assertFalse(shown(main, R.id.main_wrapper));
        gateways.set(0, AppHost.server().getUrl());
        // The retry button shows the loading view at once, and once the gateway answers the five
        // locations are stored.
        main.findViewById(R.id.btn_retry).performClick();
        assertTrue(shown(main, R.id.loading_wrapper));
        assertTrue(AppHost.await(() -> shown(main, R.id.main_wrapper), 10000));
        assertEquals(5, Screens.prefs().getLocationList().size());
    }

    @Test
    public void batterySaverGoRequests110AndDontShowAgainIsStored() throws Exception {
        Screens.register();
        String title = app.getString(R.string.battery_save_title);
        assertTrue(launch().contains(title));
        AlertDialog dialog = Screens.dialog(title);
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button starts the battery optimisation request with code 110 and this
        // package's URI; settle(0) lets the start run first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, r.requestCode);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", r.intent.getAction());
        assertEquals("package:" + main.getPackageName(), r.intent.getDataString());

        assertTrue(launch().contains(title));
        ((ViewGroup) shadowOf(Screens.dialog(title)).getView()).getChildAt(0).performClick();   // don't show again
        assertNull(Screens.dialog(title));
        assertTrue(Screens.prefs().isBatterySaveSkip());
        assertFalse(launch().contains(title));
    }

    @Test
    public void launchesFiveToSixtyPromptRatingThenSmartRouteThenShare() throws Exception {
        Screens.register();
        PrefsManager prefs = Screens.prefs();
        prefs.setBatterySaveSkip(true);
        String smartRoute = app.getString(R.string.smart_route);
        String share = app.getString(R.string.share_to_friend);
        // rating until rated, then smart route until it is active, then share until shared; none past 60
        int[] counts = {4, 5, 10, 15, 20, 60, 65};
        String[] prompts = {null, "rating", smartRoute, share, null, "rating", null};
        int runs = 0;
        for (int i = 0; i < counts.length; i++) {
            while (runs < counts[i] - 1) {
                runs = prefs.incrementRunCount();
            }
            runs = counts[i];
            prefs.setRated(runs >= 10 && runs < 60);
            prefs.setSmartProxyEnable(runs >= 15);
            prefs.setShared(runs >= 20);
            List<String> titles = launch();
            titles.retainAll(Arrays.asList("rating", smartRoute, share));
            // Only the three prompts are counted; each launch shows exactly the expected one, or
            // none.
            assertEquals("launch " + runs, prompts[i] == null ? 0 : 1, titles.size());
            assertTrue("launch " + runs, prompts[i] == null || titles.contains(prompts[i]));
        }
    }

    /** Free: interstitial at start, not again within the gap time, before connect once loaded again; banner and native ad. VIP: none. */
    @Test
    public void adsForFreeAccountsRespectingTheGapAndNoneForVip() throws Exception {
        // The counter is static and outlives a test, so it is reset before this one.
        InterstitialAd.shownCount = 0;
        Screens.register();
        String user = Screens.prefs().getUserVo().getUsername();
        MainActivity a = Screens.mainShown();
        // The first launch shows one interstitial, and both wrappers show a banner or native
        // AdView.
        assertTrue(AppHost.await(() -> InterstitialAd.shownCount == 1, 10000));
        assertEquals(2, ads(a, R.id.top_ad_wrapper) + ads(a, R.id.ad_wrapper));

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity b = c.get();
        assertTrue(AppHost.await(() -> shown(b, R.id.checkingContinueLayout), 10000));
        b.findViewById(R.id.btnCheckingContinue).performClick();
        // The second screen opens within the gap time, so continuing shows no new interstitial.
        assertEquals(1, InterstitialAd.shownCount);
        Screens.prefs().setLastFullAdShowTime(0);   // the gap time has passed
        c.pause().stop().restart().start().resume();
        assertTrue(AppHost.await(() -> shown(b, R.id.connectWrapper), 10000));
        // Without a consent step, the connect press reaches the interstitial shown before
        // connecting.
        ShadowVpnService.setPrepareResult(null);
        b.findViewById(R.id.btnConnect).performClick();
        assertEquals(2, InterstitialAd.shownCount);

        // One VIP day. After that a new screen neither shows an interstitial, even with the gap
        // time reset, nor fills either ad wrapper.
        AppHost.server().setVip(user, 1, DAY);
        Screens.mainShown();
        Screens.prefs().setLastFullAdShowTime(0);
        MainActivity v = Screens.mainShown();
        assertTrue(AppHost.await(() -> shown(v, R.id.connectWrapper), 10000));
        assertEquals(2, InterstitialAd.shownCount);
        assertEquals(0, ads(v, R.id.top_ad_wrapper) + ads(v, R.id.ad_wrapper));
    }
}
