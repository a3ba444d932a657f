/*
 * Runs ApiClient against AppHost's server and a local HTTP server created for each test. The tests
 * check host fallback order, body encryption, result parsing, and the exceptions and callbacks for
 * failing hosts. The local server records each request body and answers encrypted JSON without a
 * status, with HTTP 500 under /fail and 200 otherwise. The first test needs a registered user, so
 * it launches AutoRegisterActivity and waits for prefs to hold the account.
 */
package app.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.errors.ApiException;
import app.errors.NetworkException;
import app.model.BaseModel;
import app.model.ConfigResponse;
import app.model.PrefsManager;
import app.model.UserAccount;
import app.util.CryptoUtils;

import com.jaldavan.rocketvpnfree.activity.AutoRegisterActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Loopback on port 1, used as a host that refuses the connection.
     */
    private static final String CLOSED = "http://127.0.0.1:1";
    private static final String PATH = "/api/location.json";
    /**
     * Bodies received by the local server, guarded by their own lock because the server handles
     * exchanges off the test thread.
     */
    private final List<String> bodies = new ArrayList<>();
    private HttpServer local;
    private String fail;
    private String bad;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // A loopback host: /fail answers 500, /bad answers an encrypted JSON without "status".
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", ex -> {
            synchronized (bodies) {
                bodies.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            }
            boolean failing = ex.getRequestURI().getPath().startsWith("/fail");
            // The same encrypted body goes out on both paths; only the status code differs.
            byte[] out = CryptoUtils.encrypt("{\"msg\":\"x\"}").getBytes(UTF_8);
            ex.sendResponseHeaders(failing ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        local.start();
        String base = "http://127.0.0.1:" + local.getAddress().getPort();
        fail = base + "/fail";
        bad = base + "/bad";
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        local.stop(0);
    }

    private static ApiRequest request(String... hosts) {
        ApiRequest r = new ApiRequest();
        r.setPath(PATH);
        // Copied into a mutable list.
        r.setHosts(new ArrayList<>(Arrays.asList(hosts)));
        return r;
    }

    @Test
    public void registersThenRequestTriesHostsInOrderWithEncryptedBodies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.launch(new Intent(app, AutoRegisterActivity.class));
        PrefsManager prefs = PrefsManager.getInstance(app);
        // Waits until registration has stored an account.
        assertTrue(AppHost.await(() -> prefs.getUserVo() != null, 10000));
        UserAccount user = prefs.getUserVo();

        // The order matters: CLOSED refuses, /fail answers 500 and AppHost's server succeeds, so
        // bad is never reached.
        ApiRequest r = request(CLOSED, fail, AppHost.server().getUrl(), bad);
        r.putParam("username", user.getUsername());
        r.putParam("password", user.getPassword());
        ApiResult<ConfigResponse> result = ApiClient.request(r);

        assertTrue(result.isSuccess());
        assertFalse(result.getData().getLocationList().isEmpty());
        // getFailedHosts lists exactly the hosts tried before the one that answered, in order.
        assertEquals(Arrays.asList(CLOSED, fail), r.getFailedHosts());
        // Confirms that AppHost's server decoded the parameters it received.
        assertEquals(user.getUsername(), AppHost.server().lastParams(PATH).get("username"));
        // Only the failing host saw a body (the last host was never tried), and it went out encrypted.
        assertEquals(1, bodies.size());
        assertFalse(bodies.get(0).contains(user.getUsername()));
        // Decrypting the captured body gives a JSON object that holds the path as well as the
        // params.
        JSONObject sent = new JSONObject(CryptoUtils.decrypt(bodies.get(0)));
        assertEquals(PATH, sent.getString("path"));
        assertEquals(user.getPassword(), sent.getString("password"));
    }

    @Test
    public void refusalsAndFailures() {
        ApiRequest refused = request(AppHost.server().getUrl());
        refused.putParam("username", "nobody");
        refused.putParam("password", "x");
        ApiResult<BaseModel> result = ApiClient.request(refused);
        // A well-formed refusal comes back as a result, not an exception: status 2, not a success,
        // its message in getErrorMessage and no data.
        assertEquals(2, result.getStatus());
        assertFalse(result.isSuccess());
        assertEquals("invalid account", result.getErrorMessage());
        assertNull(result.getData());

        // All hosts failing, or an empty host list, raise NetworkException; an answer without a
        // status raises ApiException.
        assertThrows(NetworkException.class, () -> ApiClient.request(request(CLOSED, fail)));
        assertThrows(NetworkException.class, () -> ApiClient.request(request()));
        assertThrows(ApiException.class, () -> ApiClient.request(request(bad)));

        List<String> calls = new ArrayList<>();
        ResponseCallback<BaseModel> callback = new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(ApiResult<BaseModel> r) {
                // Each call records whether it ran on the main looper, followed by the message or
                // the word failure.
                calls.add((Looper.myLooper() == Looper.getMainLooper()) + " " + r.getMessage());
            }

            @Override
            public void onFailure() {
                calls.add((Looper.myLooper() == Looper.getMainLooper()) + " failure");
            }
        };
        ApiRequest[] requests = {request(CLOSED, fail), request(bad), refused};
        for (int i = 0; i < requests.length; i++) {
            final int n = i + 1;
            ApiClient.enqueue(requests[i], callback);
            // Waits for each callback before enqueuing the next, so the order in calls matches the
            // order of the requests.
            assertTrue(AppHost.await(() -> calls.size() == n, 10000));
        }
        // Both exception kinds reach onFailure, the refusal reaches onSuccess with its message,
        // and all three run on the main thread.
        assertEquals(Arrays.asList("true failure", "true failure", "true invalid account"), calls);
    }
}
