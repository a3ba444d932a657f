/*
 * Application subclass that installs multidex support and keeps a static reference to itself for
 * code without a Context of its own; getAppContext returns null until onCreate runs.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.util.FlagUtil;

public class ExApplication extends MultiDexApplication {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        FlagUtil.init(this);
    }
}
