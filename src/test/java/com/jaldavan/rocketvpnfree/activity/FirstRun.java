package com.jaldavan.rocketvpnfree.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    /** Registers the device through AutoRegisterActivity (taking the MainActivity it starts); returns the username. */
    static String register() throws Exception {
        Activity reg = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), AutoRegisterActivity.class));
        if (!AppHost.await(() -> shadowOf(reg).peekNextStartedActivity() != null, 10000)) {
            throw new AssertionError("registration did not finish");
        }
        shadowOf(reg).clearNextStartedActivities();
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
