/*
 * Checks the two intents carried by the VPN status notification, its action button and its content
 * tap, both aimed at VpnDialogActivity with a NOTIFY_ACTION_KEY extra. setUp starts
 * VpnStateService with INIT_SHOW_NOTIFY so a notification exists. The tests read the intents saved
 * in its PendingIntents and launch them directly. ShadowVpnService.setPrepareResult decides what
 * VpnService.prepare returns: a non-null intent makes the activity ask for consent, while null
 * means consent is already held.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;
import com.jaldavan.rocketvpnfree.logic.VpnStateService.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;
import testsupport.screens.Screens;

/** The status notification's actions through VpnDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class VpnDialogTest {
    private Application app;
    private PrefsManager prefs;
    private VpnStateService state;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsManager.getInstance(app);
        state = AppHost.service(VpnStateService.class);
        Screens.register();
        // The service is started through the app, and the settle hands that intent to it via
        // AppHost, so the notification is posted before any test reads it.
        app.startService(new Intent(app, VpnStateService.class).putExtra(VpnStateService.INIT_SHOW_NOTIFY, true));
        AppHost.settle(100);
    }

    @After
    public void tearDown() {
        // Puts back a consent intent so tests that run later in the same JVM do not inherit held
        // consent from the null set here.
        ShadowVpnService.setPrepareResult(new Intent());
    }

    /**
     * Always the first posted notification; the tests rely on the status notification being the
     * only one.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private static Intent opened(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void notificationActionsConnectToggleAndReconnect() throws Exception {
        prefs.saveLocation("gb-lon", "United Kingdom");
        Intent button = opened(notification().actions[0].actionIntent);
        Intent icon = opened(notification().contentIntent);
        assertEquals(VpnDialogActivity.class.getName(), button.getComponent().getClassName());
        assertEquals("NOTIFY_ACTION_CONNECT_BTN", button.getStringExtra("NOTIFY_ACTION_KEY"));
        assertEquals("NOTIFY_ACTION_CONNECT_ICON", icon.getStringExtra("NOTIFY_ACTION_KEY"));
        assertEquals(app.getString(R.string.notify_connect), notification().actions[0].title.toString());

        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Activity dialog = AppHost.launch(button);
        IntentForResult consent = shadowOf(dialog).getNextStartedActivityForResult();
        // The test pins the request code the activity uses; prepare is switched to null before
        // RESULT_OK is delivered, as consent would then be held.
        assertEquals(103, consent.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(dialog).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(dialog.isFinishing());
        // Connecting happens in the service, so the test polls for CONNECTED; the acquire call
        // must carry the saved location.
        assertTrue(AppHost.await(() -> state.getState() == State.CONNECTED, 10000));
        assertEquals("gb-lon", AppHost.server().lastParams("/api/acquire.json").get("location"));
        AppHost.settle(100);
        // The settle lets the notification be rebuilt, after which its action reads disconnect.
        assertEquals(app.getString(R.string.notify_connected), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notify_disconnect), notification().actions[0].title.toString());

        assertTrue(AppHost.launch(button).isFinishing()); // consent held: toggles at once
        // The same button intent now disconnects, so it acts as a toggle on the current state.
        assertTrue(AppHost.await(() -> state.getState() == State.DISABLED, 5000));

        prefs.saveLocation("de-fra", "Germany");
        // Tapping the content with a new saved location toasts, then reconnects, and the acquire
        // request names the new location.
        AppHost.launch(icon);
        assertEquals(app.getString(R.string.vpn_reconnect_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.await(() -> state.getState() == State.CONNECTED, 10000));
        assertEquals("de-fra", AppHost.server().lastParams("/api/acquire.json").get("location"));
    }

    @Test
    public void noLocationOrRefusedConsentStartsNothing() throws Exception {
        // Consent is held here, so the first launch can only stop for lack of a location.
        ShadowVpnService.setPrepareResult(null);
        Intent button = opened(notification().actions[0].actionIntent);
        assertTrue(AppHost.launch(button).isFinishing());
        assertEquals(app.getString(R.string.select_location_first), ShadowToast.getTextOfLatestToast());
        // Without a location, nothing is asked to start; the same holds below after a cancelled
        // consent.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.saveLocation("us-ny", "United States");
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Activity dialog = AppHost.launch(button);
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
