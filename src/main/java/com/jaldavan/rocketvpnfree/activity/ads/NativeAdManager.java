/*
 * Manages one banner-height ad view inside a container supplied by the caller. load discards any
 * earlier view, adds a fresh one, shows the container and starts the request; destroy detaches and
 * releases the view. The placement id is fixed per instance, so a change in connection state needs
 * a new manager.
 */
package com.jaldavan.rocketvpnfree.activity.ads;

import android.view.View;
import android.view.ViewGroup;

import app.model.PrefsManager;
import app.util.Logger;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jaldavan.rocketvpnfree.activity.MainActivity;

/**
 * The native ad slot: one ad view placed in the wrapper, which is shown when the ad is loaded.
 */
public class NativeAdManager {
    private final MainActivity activity;
    private final ViewGroup wrapper;
    private final String placementId;
    private AdView adView;

    public NativeAdManager(MainActivity activity, ViewGroup wrapper) {
        this.activity = activity;
        this.wrapper = wrapper;
        PrefsManager settings = PrefsManager.getInstance(activity);
        // Like AdManager, the id is picked once, from the connection state at construction.
        placementId = activity.isConnected() ? settings.getNativeAdOn1() : settings.getNativeAd1();
    }

    public void load() {
        Logger.log("native AD start to load");
        // Calling load twice never stacks views, because the old view is removed and destroyed
        // first.
        destroy();
        adView = new AdView(activity, placementId, AdSize.BANNER_HEIGHT_50);
        wrapper.addView(adView);
        // The container is made visible as soon as the view is added, before loadAd is called.
        wrapper.setVisibility(View.VISIBLE);
        adView.loadAd();
    }

    public void destroy() {
        if (adView != null) {
            wrapper.removeView(adView);
            adView.destroy();
            // Cleared so a second destroy, or the destroy at the start of load, does nothing.
            adView = null;
        }
    }
}
