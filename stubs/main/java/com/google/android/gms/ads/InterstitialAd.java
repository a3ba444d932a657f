// Stand-in for Google Mobile Ads: a full-screen ad. No ad network exists here: with a non-empty
// unit id it "loads" a placeholder ad, otherwise the load fails (code 1). Events are posted on the
// main looper; the failure is reported in both listener forms. shownCount counts show() calls
// that showed a loaded ad (tests read and reset it).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public static volatile int shownCount;

    private String adUnitId;
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        // With no ad unit id the failure goes to the listener, whereas the Mobile Ads
        // InterstitialAd throws IllegalStateException when loadAd is called before setAdUnitId.
        final boolean hasUnit = adUnitId != null && !adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hasUnit) {
                    loaded = true;
                    listener.onAdLoaded();
                } else {
                    LoadAdError error = new LoadAdError(1, "Missing ad unit ID");
                    listener.onAdFailedToLoad(error.getCode());
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing and calls no listener, whereas the Mobile Ads InterstitialAd opens a
     * full-screen ad and reports its opening and closing to the AdListener.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            shownCount++;
        }
    }
}
