package testsupport.screens;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.activity.AutoRegisterActivity;
import com.jaldavan.rocketvpnfree.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.host.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the screen tests (issue 5): a registered account and the main screen. */
public final class Screens {
    private Screens() {
    }

    public static PrefsManager prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Registers as a first run does; answers the intent AutoRegisterActivity starts. */
    public static Intent register() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity reg = AppHost.launch(new Intent(app, AutoRegisterActivity.class));
        assertTrue(AppHost.await(() -> reg.isFinishing(), 10000));
        return shadowOf(reg).getNextStartedActivity();
    }

    /** The main screen after registering, its locations loaded and VpnStateService bound. */
    public static ActivityController<MainActivity> main() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, register()).setup();
        assertTrue(AppHost.await(() -> prefs().getCurrentLocation() != null, 10000));
        AppHost.settle(500);
        return c;
    }
}
