/*
 * Loads and shows a full-screen interstitial, falling back to a second ad unit. loadFirstAd starts
 * the first unit, and a failure there loads the second. Both unit ids come from PrefsManager and
 * are chosen by whether the activity reports a connection at construction. For callers,
 * loadFirstAd sets loading; a successful load of either unit, or a failure of the second, clears
 * loading and sets loaded; showAd clears both. Each unit's load time, measured from loadFirstAd,
 * is logged to Firebase Analytics.
 */
package com.jaldavan.rocketvpnfree.activity.ads;

import android.os.Bundle;

import app.model.PrefsManager;
import app.util.Logger;

import com.jaldavan.rocketvpnfree.activity.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

public class  AdManager {
    private boolean loading = false;
    private boolean loaded = false;
    /**
     * Set only by skip; nothing in this class resets it.
     */
    private boolean skipped = false;
    /**
     * Set by loadFirstAd; the second unit's interval is also measured from it, so that figure
     * includes the first unit's failed attempt.
     */
    private long loadStartTime = 0;
    private InterstitialAd firstAd;
    private InterstitialAd secondAd;
    private FirebaseAnalytics analytics;

    public AdManager(MainActivity activity) {
        PrefsManager settings = PrefsManager.getInstance(activity);
        analytics = FirebaseAnalytics.getInstance(activity);

        firstAd = new InterstitialAd(activity);
        // The choice of unit id is fixed here; a later change in connection state does not switch
        // units.
        firstAd.setAdUnitId(activity.isConnected() ? settings.getFullAdOn1() : settings.getFullAd1());
        secondAd = new InterstitialAd(activity);
        secondAd.setAdUnitId(activity.isConnected() ? settings.getFullAdOn2() : settings.getFullAd2());

        firstAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                Logger.log("full AD 1 fail to load: " + adError);
                // The first unit failed: loading stays true while the second unit is tried.
                loadSecondAd();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.log("full AD 1 loaded");
                loading = false;
                loaded = true;
                long interval = System.currentTimeMillis() - loadStartTime;
                // Only positive intervals are logged.
                if (interval > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("interval", interval);
                    analytics.logEvent("ad_load_full_s1", bundle);
                }
            }
        });

        secondAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger.log("full AD 2 fail to load: " + errorCode);
                // A failure here still sets loaded true, so loaded means the cycle ended, not that
                // an ad is ready; showAd then finds neither unit loaded and shows nothing.
                loading = false;
                loaded = true;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.log("full AD 2 loaded");
                loading = false;
                loaded = true;
                long interval = System.currentTimeMillis() - loadStartTime;
                if (interval > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("interval", interval);
                    analytics.logEvent("ad_load_full_s2", bundle);
                }
            }
        });
    }

    private void loadSecondAd() {
        Logger.log("full AD 2 start to load");
        AdRequest.Builder builder = new AdRequest.Builder();
        secondAd.loadAd(builder.build());
    }

    public void skip() {
        skipped = true;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadFirstAd() {
        Logger.log("full AD 1 start to load");
        loadStartTime = System.currentTimeMillis();
        loading = true;
        loaded = false;
        AdRequest.Builder builder = new AdRequest.Builder();
        firstAd.loadAd(builder.build());
    }

    /**
     * Prefers the first unit, then the second. The finally clears both flags whether or not an ad
     * was shown or show threw, so another loadFirstAd is needed before the next cycle.
     */
    public void showAd() {
        try {
            if (firstAd.isLoaded()) {
                Logger.log("full AD 1 to show");
                firstAd.show();
            } else if (secondAd.isLoaded()) {
                Logger.log("full AD 2 to show");
                secondAd.show();
            }
        } finally {
            loading = false;
            loaded = false;
        }
    }
}
