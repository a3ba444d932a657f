// Stand-in for Google Mobile Ads: the ad event listener. Every event is a no-op until overridden.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
