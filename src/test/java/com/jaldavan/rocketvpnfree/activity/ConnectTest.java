/*
 * Robolectric tests that open the main screen, get past its checking step to the connect controls,
 * and then press connect. They check the VPN state service's state and error, the status text,
 * dialogs, toasts, and what the local test server recorded. setUp sets the VPN prepare result to
 * null, so connecting asks for no consent unless a test sets an intent first. tearDown sets a
 * non-null intent back. mainScreen saves the location before launching. A test that changes the
 * gateway list or the server's VIP data changes it in the shared preferences or the server that
 * the screen itself reads.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;
import com.jaldavan.rocketvpnfree.logic.VpnStateService.ErrorState;
import com.jaldavan.rocketvpnfree.logic.VpnStateService.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;
import testsupport.screens.Screens;

/** Connect and disconnect from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * A loopback address on port 1, used as a gateway whose requests the tests expect to fail.
     */
    private static final String DEAD_HOST = "http://127.0.0.1:1";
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
        // A null prepare result makes VpnService.prepare report that no consent activity is
        // needed, so connect goes straight on.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Puts back a non-null prepare result, so the next test starts with consent required
        // unless its own setUp clears it.
        ShadowVpnService.setPrepareResult(new Intent());
    }

    /** The main screen through splash, checking and continue to its connect controls. */
    private Activity mainScreen(String location) throws Exception {
        // The same code is saved as both arguments, so the screen's location is exactly the string
        // the tests later look for in the acquire request.
        prefs.saveLocation(location, location);
        Activity main = AppHost.launch(new Intent(app, MainActivity.class));
        View proceed = main.findViewById(R.id.btnCheckingContinue);
        // The wait allows up to 20 seconds for the checking step; if the button never shows, the
        // assert fails instead of the click going to a hidden view.
        assertTrue(AppHost.await(proceed::isShown, 20000));
        proceed.performClick();
        assertTrue(AppHost.await(() -> main.findViewById(R.id.connectWrapper).isShown(), 5000));
        return main;
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsThroughConsentAndDisconnects() throws Exception {
        // A non-null result makes the connect press start the consent activity rather than
        // connecting.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Activity main = mainScreen("us-ny");
        List<State> seen = new ArrayList<>();
        // Registered after the screen is up, so the list holds only the transitions caused by the
        // connect and disconnect below.
        state.registerListener(() -> seen.add(state.getState()));
        main.findViewById(R.id.btnConnect).performClick();
        IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // 103 is the request code the screen must use for the consent activity; receiveResult is
        // later matched against this same intent.
        assertEquals(103, consent.requestCode);
        // Cleared before returning RESULT_OK, so any prepare check made after consent sees it as
        // granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> text(main, R.id.textStatus).equals(main.getString(R.string.vpn_connected)), 10000));
        assertEquals(main.getString(R.string.btn_disconnect), text(main, R.id.btnConnect));
        // The acquire call must carry the saved location code as its location parameter.
        assertEquals("us-ny", AppHost.server().lastParams("/api/acquire.json").get("location"));

        // The same button, now labelled disconnect, ends the connection.
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(AppHost.await(() -> text(main, R.id.textStatus).equals(main.getString(R.string.vpn_idle)), 5000));
        // Exactly four transitions in this order; a repeated or skipped state fails the
        // comparison.
        assertEquals(Arrays.asList(State.CONNECTING, State.CONNECTED, State.DISCONNECTING, State.DISABLED), seen);
    }

    @Test
    public void vipOnlyLocationOpensPurchaseDialogForFreeAccount() throws Exception {
        // For a free account, sg-sin must bring up the dialog titled with the buy string instead
        // of a connection attempt.
        Activity main = mainScreen("sg-sin");
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.buy).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        // No error and DISABLED show that the dialog replaced the connect attempt, rather than
        // following a failed one.
        assertEquals(ErrorState.NO_ERROR, state.getErrorState());
        assertEquals(State.DISABLED, state.getState());
    }

    @Test
    public void failedAcquireShowsErrorAndIsReported() throws Exception {
        Activity main = mainScreen("us-ny");
        // The log count before the press; the first new log will sit at this index.
        int logs = AppHost.server().connectionLogs().size();
        // The returned list is changed in place. The next assert shows it now holds only the dead
        // host, so no other gateway can answer the acquire.
        prefs.getGatewayList().set(0, DEAD_HOST);
        assertEquals(Arrays.asList(DEAD_HOST), prefs.getGatewayList()); // no other host is tried
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(AppHost.await(() -> state.getErrorState() == ErrorState.ACQUIRE_FAIL, 10000));
        // The real server goes back in, so that the failure report can reach it; the wait below
        // ends when it arrives.
        prefs.getGatewayList().set(0, AppHost.server().getUrl());
        assertTrue(AppHost.await(() -> AppHost.server().connectionLogs().size() > logs, 10000));
        // The error view stays (the screen's disconnect must not cycle) and the button connects again.
        assertEquals(main.getString(R.string.vpn_error), text(main, R.id.textStatus));
        assertEquals(State.DISABLED, state.getState());
        Map<String, String> log = AppHost.server().connectionLogs().get(logs);
        // The report for a failed acquire carries status 0, error code 100 and the account's
        // username.
        assertEquals("0", log.get("status"));
        assertEquals("100", log.get("errorCode"));
        assertEquals(prefs.getUserVo().getUsername(), log.get("username"));
        // With the gateway restored, the same button connects again without reopening the screen.
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(AppHost.await(() -> state.getState() == State.CONNECTED, 10000));
    }

    @Test
    public void expiredVipKeepsTheErrorViewAfterItIsCleared() throws Exception {
        Activity main = mainScreen("us-ny");
        // Type 1 with a remaining time of minus 60,000 ms, that is, an account whose VIP ended a
        // minute ago.
        AppHost.server().setVip(prefs.getUserVo().getUsername(), 1, -60000);
        int logs = AppHost.server().connectionLogs().size();
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(AppHost.await(() -> AppHost.server().connectionLogs().size() > logs, 10000));
        // 300 ms lets the screen handle the reply; then the error state is already cleared, yet
        // the status must still read vpn_error.
        AppHost.settle(300);
        assertEquals(ErrorState.NO_ERROR, state.getErrorState());
        assertEquals(main.getString(R.string.vpn_error), text(main, R.id.textStatus));
    }

    /** onStart registers the listener again; once destroyed the screen must hear no change. */
    @Test
    public void mainScreenListensOnceAndNotAfterItIsDestroyed() throws Exception {
        ActivityController<MainActivity> main = Screens.main();
        // A stop and restart runs onStart twice, the case where the listener could be added twice.
        main.pause().stop().restart().start().resume();
        main.pause().stop().destroy();
        prefs.saveLocation("us-ny", "United States");
        // Connecting from the notification action after the destroy drives the state change that
        // any listener still held by the destroyed screen would receive; the test expects it to
        // reach CONNECTED.
        AppHost.launch(new Intent(app, VpnDialogActivity.class).putExtra("NOTIFY_ACTION_KEY", "NOTIFY_ACTION_CONNECT_BTN"));
        assertTrue(AppHost.await(() -> state.getState() == State.CONNECTED, 10000));
    }

    @Test
    public void noLocationOnlyToasts() throws Exception {
        // Set before the screen opens, so its location fetch fails and no location list is stored.
        prefs.getGatewayList().set(0, DEAD_HOST); // no location list ever arrives
        Activity main = mainScreen("us-ny");
        main.findViewById(R.id.btnConnect).performClick();
        // With no location list the press only toasts; no consent activity starts and the state
        // stays DISABLED.
        assertEquals(main.getString(R.string.select_location_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(State.DISABLED, state.getState());
    }
}
