/*
 * Checks the reports the app sends to the host's server: error and grouped connection logs,
 * gateway speed stats, and the mapping from VPN error states to numeric codes. Each report is
 * scheduled on a handler that records its delay and is then posted on its own thread. Because of
 * that, the tests wait on the server's logs rather than on the handler. Log counts are taken
 * before each test acts, since earlier tests leave their entries behind.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.model.Location;
import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.logic.CharonVpnService;
import com.jaldavan.rocketvpnfree.logic.GatewaySpeed;
import com.jaldavan.rocketvpnfree.logic.VpnStateService.ErrorState;

import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;
import testsupport.screens.Screens;

/** The connection and speed reports. */
@RunWith(RobolectricTestRunner.class)
public class ApiReporterTest {
    private Application app;
    private PrefsManager prefs;
    /**
     * Delays in milliseconds of every message scheduled through the handler below, in scheduling
     * order.
     */
    private final List<Long> delays = new ArrayList<>();
    /**
     * Bound to the main looper. Every post or postDelayed ends in sendMessageAtTime, so overriding
     * it captures each report's delay as target uptime minus the current uptime, e.g. 4000 for a
     * post due four seconds out.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            delays.add(uptimeMillis - SystemClock.uptimeMillis());
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Resets the host and its server before the application and prefs are read.
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsManager.getInstance(app);
    }

    /**
     * A gateway with only a name set; the speed report keys each speed by this name.
     */
    private static Location gateway(String name) {
        Location location = new Location();
        location.setName(name);
        return location;
    }

    @Test
    public void reportsPostFourSecondsLaterWithTheAccount() throws Exception {
        Screens.register();
        prefs.setUserIp("203.0.113.7");
        // Entries already logged, so that only this test's two are counted.
        int logs = AppHost.server().connectionLogs().size();
        ApiReporter.reportError(app, handler, prefs, "198.51.100.1", 0, 100);
        ApiReporter.postConnectionLog(app, handler, prefs, "198.51.100.1", 1, 0, "grp", "");
        ApiReporter.postSpeedStat(app, handler, prefs, Arrays.asList(
                new GatewaySpeed(gateway("us-ny-1"), 120), new GatewaySpeed(gateway("gb-lon-1"), 80)));
        // One 4000 ms delay per report, in call order, before any of them has run.
        assertEquals(Arrays.asList(4000L, 4000L, 4000L), delays);
        // Both connection logs and the speed report must reach the server within ten seconds.
        assertTrue(AppHost.await(() -> AppHost.server().connectionLogs().size() == logs + 2
                && AppHost.server().lastParams("/api/speedStat.json") != null, 10000));

        Map<String, String> error = AppHost.server().connectionLogs().get(logs);
        Map<String, String> grouped = AppHost.server().connectionLogs().get(logs + 1);
        if (!"0".equals(error.get("status"))) { // the two posts race on their own threads
            Map<String, String> swap = error;
            error = grouped;
            grouped = swap;
        }
        // The error log carries the stored account's name and password, the user IP set above, and
        // the gateway IP and code passed in; no error group is sent when none is given.
        assertEquals(prefs.getUserVo().getUsername(), error.get("username"));
        assertEquals(prefs.getUserVo().getPassword(), error.get("password"));
        assertEquals("203.0.113.7", error.get("userIp"));
        assertEquals("198.51.100.1", error.get("ip"));
        assertEquals("100", error.get("errorCode"));
        assertFalse(error.containsKey("errorGroup"));
        assertEquals("1", grouped.get("status"));
        assertEquals("grp", grouped.get("errorGroup"));
        // An empty last value is left out of the post rather than sent as an empty field.
        assertFalse(grouped.containsKey("last"));

        Map<String, String> speed = AppHost.server().lastParams("/api/speedStat.json");
        assertEquals(prefs.getUserVo().getUsername(), speed.get("username"));
        // The speed stats arrive as one JSON object mapping each gateway name to its speed, here
        // two entries.
        JSONObject stat = new JSONObject(speed.get("speedStat"));
        assertEquals(2, stat.length());
        assertEquals(120, stat.getLong("us-ny-1"));
        assertEquals(80, stat.getLong("gb-lon-1"));
    }

    @Test
    public void nothingIsPostedWithoutAnAccount() throws Exception {
        int logs = AppHost.server().connectionLogs().size();
        ApiReporter.reportError(app, handler, prefs, "", 0, 4);
        // Advances the main looper past the four-second delay, so the first report runs while no
        // account exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Screens.register(); // the account is read when the report runs, not when it is made
        ApiReporter.reportError(app, handler, prefs, "", 0, 3);
        assertTrue(AppHost.await(() -> AppHost.server().connectionLogs().size() > logs, 10000));
        // Gives a late post time to arrive, so the exact count below proves the first report was
        // dropped and not just delayed.
        AppHost.settle(300);
        assertEquals(logs + 1, AppHost.server().connectionLogs().size());
        assertEquals("3", AppHost.server().connectionLogs().get(logs).get("errorCode"));
    }

    @Test
    public void errorToCodeSplitsGenericErrorByTheLastLoggedError() throws Exception {
        // Expected code per error state, indexed by ordinal. It needs exactly as many entries as
        // ErrorState has values, in declaration order. The GENERIC_ERROR entry applies before this
        // test writes the log.
        int[] codes = {0, 1, 2, 3, 4, 98, 100, 99, 101};
        for (ErrorState error : ErrorState.values()) {
            assertEquals(error.name(), codes[error.ordinal()], ApiReporter.errorToCode(error, app));
        }
        // Overwrites the VPN log with a single error line; GENERIC_ERROR then yields 97 instead of
        // its plain code.
        try (FileWriter log = new FileWriter(CharonVpnService.getLogFile(app))) {
            log.write("ERROR: failed to build TUN device\n");
        }
        assertEquals(97, ApiReporter.errorToCode(ErrorState.GENERIC_ERROR, app));
        // Appends a later error line and a line without the prefix. The code then follows the last
        // ERROR line, 98, so earlier errors and unprefixed lines don't decide it.
        try (FileWriter log = new FileWriter(CharonVpnService.getLogFile(app), true)) {
            log.write("ERROR: IKE engine failed: no gateway\ntunnel closed\n");
        }
        assertEquals(98, ApiReporter.errorToCode(ErrorState.GENERIC_ERROR, app));
    }
}
