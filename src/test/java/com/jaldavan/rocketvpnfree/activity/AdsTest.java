package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jaldavan.rocketvpnfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        InterstitialAd.shownCount = 0;
    }

    private static int ads(MainActivity a, int wrapper) {
        ViewGroup g = a.findViewById(wrapper);
        return g.getChildCount() == 1 && g.getChildAt(0) instanceof AdView && g.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    private static boolean connectShown(MainActivity a) {
        return a.findViewById(R.id.connectWrapper).getVisibility() == View.VISIBLE;
    }

    /** Free: interstitial at start, then not within the gap time, then before connect once it loads again; banner and native ad. VIP: none. */
    @Test
    public void interstitialRespectsGapAndShowsBeforeConnectBannerNativeNotForVip() throws Exception {
        String user = FirstRun.register();
        MainActivity a = FirstRun.main();
        assertTrue(AppHost.await(() -> InterstitialAd.shownCount == 1, 10000));
        assertEquals(1, ads(a, R.id.top_ad_wrapper));
        assertEquals(1, ads(a, R.id.ad_wrapper));

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity b = c.get();
        assertTrue(AppHost.await(() -> b.findViewById(R.id.checkingContinueLayout).getVisibility() == View.VISIBLE, 10000));
        b.findViewById(R.id.btnCheckingContinue).performClick();
        assertEquals(1, InterstitialAd.shownCount);

        FirstRun.prefs().setLastFullAdShowTime(0);   // the gap time has passed
        c.pause().stop().restart().start().resume();
        assertTrue(AppHost.await(() -> connectShown(b), 10000));
        ShadowVpnService.setPrepareResult(null);
        b.findViewById(R.id.btnConnect).performClick();
        assertEquals(2, InterstitialAd.shownCount);

        AppHost.server().setVip(user, 1, 86400000L);
        FirstRun.main();
        FirstRun.prefs().setLastFullAdShowTime(0);
        MainActivity v = FirstRun.main();
        assertTrue(AppHost.await(() -> connectShown(v), 10000));
        assertEquals(2, InterstitialAd.shownCount);
        assertEquals(0, ads(v, R.id.top_ad_wrapper) + ads(v, R.id.ad_wrapper));
    }
}
