package com.jaldavan.rocketvpnfree.activity;

import android.content.Intent;
import android.view.View;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;

import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

/** Test setup shared by this package's account tests: a registered account and the main screen. */
final class FirstRun {
    private FirstRun() {
    }

    static PrefsManager prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Registers the device through AutoRegisterActivity; returns the username. */
    static String register() throws Exception {
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), AutoRegisterActivity.class));
        if (!AppHost.await(() -> prefs().getUserVo() != null, 10000)) {
            throw new AssertionError("registration did not finish");
        }
        return prefs().getUserVo().getUsername();
    }

    /** Launches the main screen and waits until the location answer shows the main layout. */
    static MainActivity main() throws Exception {
        MainActivity a = (MainActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        if (!AppHost.await(() -> a.findViewById(R.id.main_wrapper).getVisibility() == View.VISIBLE, 10000)) {
            throw new AssertionError("main screen did not load");
        }
        return a;
    }
}
