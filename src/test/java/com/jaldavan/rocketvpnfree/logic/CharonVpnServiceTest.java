/*
 * Drives CharonVpnService through the start intents the app sends it, carrying KEY_LOCATION and
 * the toggle flag. It checks the state VpnStateService ends in and the connection log the server
 * receives. Each connect waits for exactly one new log, so an outcome reported twice or not at all
 * fails the test. ShadowVpnServiceBuilder can make building the TUN interface fail and records the
 * allowed apps; tearDown clears the failure flag so it cannot leak into other tests. A last test
 * round-trips a Gateway through a Parcel.
 */
package com.jaldavan.rocketvpnfree.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import app.model.Gateway;
import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.logic.VpnStateService.ErrorState;
import com.jaldavan.rocketvpnfree.logic.VpnStateService.State;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;
import testsupport.screens.Screens;
import stubs.host.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class CharonVpnServiceTest {
    private Application app;
    private PrefsManager prefs;
    private VpnStateService state;
    /**
     * Read after register in setUp; the server's setVip calls pick the account by this name.
     */
    private String username;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsManager.getInstance(app);
        state = AppHost.service(VpnStateService.class);
        Screens.register();
        username = prefs.getUserVo().getUsername();
    }

    @After
    public void tearDown() {
        ShadowVpnServiceBuilder.setFailEstablish(false);
    }

    /**
     * Only queues the intent; AppHost hands it to the service on the next await or settle.
     */
    private void start(String location, boolean toggle) {
        app.startService(new Intent(app, CharonVpnService.class).putExtra("KEY_LOCATION", location)
                .putExtra("KEY_CONNECT_OR_DISCONNECT", toggle));
    }

    /** Connects to location and answers the one connection log the outcome posts. */
    private Map<String, String> connect(String location, State expected) {
        // Counting first lets the new log be found by index, whatever earlier tests left on the
        // server shared by this JVM.
        int logs = AppHost.server().connectionLogs().size();
        start(location, false);
        assertTrue(AppHost.await(() -> AppHost.server().connectionLogs().size() > logs, 15000));
        // The extra 300 ms gives a duplicate log time to arrive before the exact count check.
        AppHost.settle(300);
        List<Map<String, String>> all = AppHost.server().connectionLogs();
        assertEquals(logs + 1, all.size());
        assertEquals(expected, state.getState());
        return all.get(logs);
    }

    @Test
    public void eachFailureIsItsErrorStateAndReportedOnce() throws Exception {
        // An unknown location fails at acquire; each case pins the errorCode in the log next to
        // the ErrorState the service is left in.
        assertEquals("100", connect("xx-none", State.DISABLED).get("errorCode"));
        assertEquals(ErrorState.ACQUIRE_FAIL, state.getErrorState());

        // With the TUN build failing, the log has status 0 and the service's own log file records
        // the failure text.
        ShadowVpnServiceBuilder.setFailEstablish(true);
        Map<String, String> log = connect("us-ny", State.DISABLED);
        assertEquals(ErrorState.GENERIC_ERROR, state.getErrorState());
        assertEquals("97", log.get("errorCode"));
        assertEquals("0", log.get("status"));
        assertTrue(new String(Files.readAllBytes(Paths.get(CharonVpnService.getLogFile(app))))
                .contains("failed to build TUN device"));
        ShadowVpnServiceBuilder.setFailEstablish(false);

        // These setVip calls move the account into the expired case and then the purchase-required
        // case; each still ends DISABLED with one log.
        AppHost.server().setVip(username, 1, -60000);
        assertEquals("99", connect("us-ny", State.DISABLED).get("errorCode"));
        assertEquals(ErrorState.VIP_EXPIRED, state.getErrorState());

        AppHost.server().setVip(username, 0, 0);
        assertEquals("101", connect("sg-sin", State.DISABLED).get("errorCode"));
        assertEquals(ErrorState.PURCHASE_REQUIRED, state.getErrorState());
    }

    @Test
    public void connectsRoutingOnlyAllowedAppsUnderSmartRoute() throws Exception {
        prefs.setSmartProxyEnable(true);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(app.getPackageManager()).installPackage(browser);
        // Only allowed apps that are installed reach the builder, so the uninstalled package is
        // dropped and a single entry remains.
        prefs.addAllowedApp("org.example.browser");
        prefs.addAllowedApp("org.example.not.installed");
        Map<String, String> log = connect("jp-tyo", State.CONNECTED);
        assertEquals("1", log.get("status"));
        assertEquals("0", log.get("errorCode"));
        assertEquals(Collections.singletonList("org.example.browser"), ShadowVpnServiceBuilder.lastAllowedApplications());
        assertTrue(state.isUsingSmartRoute());
        Map<String, String> acquire = AppHost.server().lastParams("/api/acquire.json");
        assertEquals(prefs.getUserVo().getPassword(), acquire.get("password"));
        assertEquals("jp-tyo", acquire.get("location"));
        assertEquals("127.0.0.1", prefs.getUserIp());

        start("de-fra", true); // connected: toggles off
        assertTrue(AppHost.await(() -> state.getState() == State.DISABLED, 5000));

        // With smart routing off, a toggle from DISABLED connects, and no app is added to the
        // builder's allowed list.
        prefs.setSmartProxyEnable(false);
        start("de-fra", true);
        assertTrue(AppHost.await(() -> state.getState() == State.CONNECTED, 10000));
        assertEquals("de-fra", AppHost.server().lastParams("/api/acquire.json").get("location"));
        assertEquals(Collections.emptyList(), ShadowVpnServiceBuilder.lastAllowedApplications());
        assertFalse(state.isUsingSmartRoute());
    }

    @Test
    public void gatewayWithoutPortGoesThroughAParcel() throws Exception {
        // Writes a Gateway built without a port, rewinds the parcel and reads it back; the port
        // must come back null.
        Parcel parcel = Parcel.obtain();
        new Gateway(new JSONObject("{\"ip\":\"gw.example\"}")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Gateway read = Gateway.CREATOR.createFromParcel(parcel);
        assertEquals("gw.example", read.getIp());
        assertNull(read.getPort());
    }
}
