package com.jaldavan.rocketvpnfree.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** Test setup shared by this package's account tests: a registered account and the main screen. */
final class FirstRun {
    private FirstRun() {
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The latest shown dialog with this title that is still showing, or null. */
    static AlertDialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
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
