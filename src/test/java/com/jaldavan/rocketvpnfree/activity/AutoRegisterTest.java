/*
 * Covers first run. The launcher screen finds no account and hands off to AutoRegisterActivity.
 * That screen registers the device with the host's server, stores the account and server settings,
 * and opens the main screen, which then loads the locations. The second test covers a refused
 * registration, a network failure and a retry, all on one registration screen.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.util.HashUtil;

import com.jaldavan.rocketvpnfree.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class AutoRegisterTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    /** Launcher with no account -> registration -> account and settings stored -> main screen with locations. */
    @Test
    public void firstRunRegistersThenMainScreenLoadsLocations() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Launches whatever activity the package declares as its launcher, as the system would.
        Activity main = AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no account it finishes at once and starts registration.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoRegisterActivity.class.getName(), next.getComponent().getClassName());

        Activity reg = AppHost.launch(next);
        assertTrue(AppHost.await(reg::isFinishing, 10000));
        String deviceId = Screens.prefs().getDeviceId();
        // The username is "rocket_" plus HashUtil.hash of the device ID, while the request itself
        // carries the raw ID.
        assertEquals("rocket_" + HashUtil.hash(deviceId), Screens.prefs().getUserVo().getUsername());
        assertEquals(deviceId, AppHost.server().lastParams("/api/register.json").get("deviceId"));
        // Settings from the register reply are stored in the "ship_preference" file under these
        // keys.
        SharedPreferences sp = app.getSharedPreferences("ship_preference", Context.MODE_PRIVATE);
        assertEquals("https://example.com/share", sp.getString("KEY_SHARE_URL", null));
        assertEquals("Welcome", sp.getString("KEY_NOTICE_TITLE", null));
        assertEquals(60, sp.getInt("KEY_FREE_MINUTES", 0));

        next = shadowOf(reg).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity shown = AppHost.launch(next);
        // Locations load after the main screen starts; five come back and "us-ny" becomes current.
        assertTrue(AppHost.await(() -> Screens.prefs().getLocationList().size() == 5, 10000));
        assertEquals("us-ny", Screens.prefs().getCurrentLocation());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.main_wrapper).getVisibility());
    }

    /** A refusal shows the server's message, no host answering network_error_retry; retry registers again. */
    @Test
    public void refusalAndFailureShowRetryAndRetryRegisters() throws Exception {
        // Blocks this device on the server, so registration is refused.
        String deviceId = Screens.prefs().getDeviceId();
        AppHost.server().setDeviceBlocked(deviceId, true);
        Activity reg = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), AutoRegisterActivity.class));
        View retry = reg.findViewById(R.id.retry_wrapper);
        assertTrue(AppHost.await(() -> retry.getVisibility() == View.VISIBLE, 10000));
        // A refusal swaps the loading view for the retry view and shows the server's own message.
        assertEquals(View.GONE, reg.findViewById(R.id.loading_wrapper).getVisibility());
        assertEquals("This device is blocked", Screens.text(reg, R.id.textError));

        AppHost.server().setDeviceBlocked(deviceId, false);
        List<String> gateways = Screens.prefs().getGatewayList();
        // Points the first gateway at a port where nothing listens. The next attempt then fails at
        // the network level and shows the generic retry message.
        gateways.set(0, "http://127.0.0.1:1");
        reg.findViewById(R.id.btn_retry).performClick();
        String networkError = reg.getString(R.string.network_error_retry);
        assertTrue(AppHost.await(() -> networkError.equals(Screens.text(reg, R.id.textError)), 10000));

        // Restores the server's URL as the first gateway, so the next retry can reach it.
        gateways.set(0, AppHost.server().getUrl());
        reg.findViewById(R.id.btn_retry).performClick();
        // The retry view hides as soon as the button is pressed, before the request returns.
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(AppHost.await(reg::isFinishing, 10000));
        // Registration finished and left an account stored.
        assertTrue(Screens.prefs().getUserVo() != null);
    }
}
