package com.jaldavan.rocketvpnfree.activity;

import android.content.Context;

import app.util.FlagUtil;

public class ExApplication extends b.n.b_2 {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        b.n.a_2.k(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only in onCreate, so getAppContext returns null before the application is created.
        appContext = this;
        FlagUtil.init(this);
    }
}
