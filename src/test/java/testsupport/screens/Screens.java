/*
 * Gathers the steps the app's Robolectric tests share, built on AppHost's launching and polling.
 * Registration runs AutoRegisterActivity until it finishes and yields the intent it started. That
 * intent feeds the main-screen helpers, which wait for locations to load before returning.
 * Connecting presses the button with consent already held and polls the state service. The lookups
 * read back what Robolectric recorded: the newest dialog still showing under a title, the next
 * started activity of a class, a drawable's source resource and a view's text.
 */
package testsupport.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.AutoRegisterActivity;
import com.jaldavan.rocketvpnfree.activity.MainActivity;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;

/** Shared steps of the tests: an account, the main screen, a connection, a dialog. */
public final class Screens {
    private Screens() {
    }

    public static PrefsManager prefs() {
        // PrefsManager is a singleton that AppHost.prepare resets, so this reflects the current
        // run's account only when called after prepare.
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Registers as a first run does; answers the intent AutoRegisterActivity starts. */
    public static Intent register() throws Exception {
        Activity reg = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), AutoRegisterActivity.class));
        assertTrue(AppHost.await(reg::isFinishing, 10000));
        // The intent is taken, then the recorded starts are cleared, so later reads of started
        // activities do not return this main-screen intent.
        Intent main = shadowOf(reg).getNextStartedActivity();
        shadowOf(reg).clearNextStartedActivities();
        return main;
    }

    /** The main screen after registering, its locations loaded and VpnStateService bound. */
    public static ActivityController<MainActivity> main() throws Exception {
        // Built from register's intent so MainActivity gets what registration passed; setup drives
        // it to the resumed state.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, register()).setup();
        // A non-null current location shows the location answer arrived; the 500 ms settle lets
        // binding and layout finish.
        assertTrue(AppHost.await(() -> prefs().getCurrentLocation() != null, 10000));
        AppHost.settle(500);
        return c;
    }

    /** Launches the main screen of a registered account and waits until the location answer shows the main layout. */
    public static MainActivity mainShown() throws Exception {
        MainActivity a = (MainActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(AppHost.await(() -> a.findViewById(R.id.main_wrapper).getVisibility() == View.VISIBLE, 10000));
        return a;
    }

    /** The latest shown dialog with this title that is still showing, or null. */
    public static AlertDialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest so the latest match wins, skipping dismissed dialogs; a null
        // title becomes the string null before comparing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Connects from the main screen with VPN consent given; answers the state service. */
    public static VpnStateService connect(Activity main) {
        // A null prepare result means no consent screen, so the click starts the connection
        // directly.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.btnConnect).performClick();
        VpnStateService state = AppHost.service(VpnStateService.class);
        assertTrue(AppHost.await(() -> state.getState() == VpnStateService.State.CONNECTED, 10000));
        return state;
    }

    /** The next intent the activity started (for a result or not) for the class; null if none. */
    public static Intent started(Activity a, Class<?> type) {
        // Each call consumes recorded starts up to and including the match; intents for other
        // classes met on the way are dropped.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (type.getName().equals(i.intent.getComponent().getClassName())) {
                return i.intent;
            }
        }
        return null;
    }

    public static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }
}
