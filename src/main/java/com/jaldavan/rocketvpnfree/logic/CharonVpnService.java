/*
 * Runs the device VPN as a service that is both started and bound to VpnStateService. Start
 * intents are routed by their extras to connect, disconnect or a fake connection without a tunnel.
 * Each connect fetches a gateway over the API on a worker thread, builds the TUN device and starts
 * the IKE engine on its descriptor. handle, connect, disconnect and fail all assume stateService
 * is non-null, which is why intents are queued until the binding arrives. jobId ties each
 * asynchronous answer to the request that caused it, and closeTunnel runs before each new attempt,
 * so at most one engine and one descriptor are held.
 */
package com.jaldavan.rocketvpnfree.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.api.ApiClient;
import app.api.ApiReporter;
import app.api.ApiRequest;
import app.api.ApiResult;
import app.model.Gateway;
import app.model.GatewayResponse;
import app.model.PrefsManager;
import app.model.UserAccount;
import app.util.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ike.IkeEngine;

/**
 * The VPN service: acquires a gateway for a location, builds the TUN device and hands both to the
 * IKE engine. It reports its state to VpnStateService, which it binds on creation; start requests
 * that arrive before the binding wait for it. Every step and error is appended to getLogFile.
 */
public class CharonVpnService extends VpnService implements IkeEngine.Callback {
    /**
     * Every deferred step, whether an acquire answer or the final DISABLED of a disconnect, runs
     * through this main-thread handler, so its jobId check and the state updates it makes happen
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Start intents that arrived while stateService was still null; they are replayed in arrival
     * order once the binding connects, then dropped.
     */
    private final List<Intent> pending = new ArrayList<>();
    private PrefsManager prefs;
    private VpnStateService stateService;
    private IkeEngine engine;
    private ParcelFileDescriptor tunFd;
    /** Raised by every connect and disconnect, so answers of an older request are dropped. */
    private int jobId;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder is ignored, and the pending intents stay queued.
            if (!(service instanceof VpnStateService.LocalBinder)) {
                return;
            }
            stateService = ((VpnStateService.LocalBinder) service).getService();
            // Registered before the replay, so VpnStateService.disconnect can already reach this
            // service while the queued intents run.
            stateService.setCharon(CharonVpnService.this);
            for (Intent intent : pending) {
                handle(intent);
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later start intents go back into the pending queue until a new binding arrives.
            stateService = null;
        }
    };

    /**
     * Static, so the log can be found without a running service; the file lives in the app's
     * private files directory.
     */
    public static String getLogFile(Context ctx) {
        return new File(ctx.getFilesDir(), "charon.log").getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PrefsManager.getInstance(this);
        // The log starts afresh with each service, like the engine's log at its start.
        writeLog("service started", false);
        // BIND_AUTO_CREATE creates VpnStateService if it is not already running; the matching
        // unbind is in onDestroy.
        getApplicationContext().bindService(new Intent(this, VpnStateService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped.
        if (intent != null) {
            if (stateService != null) {
                handle(intent);
            } else {
                pending.add(intent);
            }
        }
        // With NOT_STICKY the system does not restart the service by itself if its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        log("VPN permission revoked");
        // Without a binding the revoke is only logged, because disconnect needs stateService.
        if (stateService != null) {
            disconnect();
        }
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Raised first, so any acquire answer or disconnect completion still waiting in the
        // handler queue sees an old id and does nothing.
        jobId++;
        closeTunnel();
        if (stateService != null) {
            // Set only when needed, so listeners are not told of a DISABLED that was already in
            // place.
            if (stateService.getState() != VpnStateService.State.DISABLED) {
                stateService.setState(VpnStateService.State.DISABLED);
            }
            // Cleared only if it still points at this instance, so a newer service that has
            // already registered is not unhooked.
            if (stateService.getCharon() == this) {
                stateService.setCharon(null);
            }
            stateService = null;
        }
        try {
            // Wrapped because unbinding throws if the binding was never registered.
            getApplicationContext().unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void handle(Intent intent) {
        // START_ONLY intents just bring the service up and bind it. The checks run in this order,
        // so an intent with several flags takes the first branch that matches.
        if (intent.getBooleanExtra("KEY_START_ONLY", false)) {
            return;
        }
        if (intent.getBooleanExtra("KEY_FAKE_MODE", false)) {
            log("fake mode: connected without a tunnel");
            closeTunnel();
            // Raising the id drops any acquire answer still pending, which would otherwise start a
            // real tunnel under the fake connection.
            jobId++;
            stateService.setUsingSmartRoute(false);
            stateService.setState(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
        } else if (intent.getBooleanExtra("KEY_RECONNECT", false)) {
            // Reconnect uses the location saved in prefs, not any location extra on the intent.
            connect(prefs.getCurrentLocation());
        } else if (intent.getBooleanExtra("KEY_CONNECT_OR_DISCONNECT", false)) {
            VpnStateService.State state = stateService.getState();
            // Works as a toggle: CONNECTED or CONNECTING disconnects, while DISCONNECTING or
            // DISABLED connects to the intent's location.
            if (state == VpnStateService.State.CONNECTED || state == VpnStateService.State.CONNECTING) {
                disconnect();
            } else {
                connect(intent.getStringExtra("KEY_LOCATION"));
            }
        } else if (intent.hasExtra("KEY_LOCATION")) {
            // A plain connect request; an intent with none of these extras does nothing.
            connect(intent.getStringExtra("KEY_LOCATION"));
        }
    }

    /**
     * CONNECTING, then the acquire request on its own thread; its answer is handled on the main
     * thread unless a newer connect or a disconnect came in between.
     */
    private void connect(final String location) {
        // Tears down any earlier engine and descriptor before the new attempt, so a reconnect
        // never holds two tunnels.
        closeTunnel();
        // Example: jobId 4 becomes 5 here; if a disconnect raises it to 6 before the answer comes
        // back, the posted check 5 == 6 fails and the answer is dropped.
        final int id = ++jobId;
        stateService.setUsingSmartRoute(false);
        // The two-argument form also clears the previous error.
        stateService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
        log("acquiring a gateway for " + location);
        // Built on the main thread, so prefs are read here and not from the worker.
        final ApiRequest request = acquireRequest(location);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResult<GatewayResponse> result;
                try {
                    // A blocking network call, run off the main thread.
                    result = ApiClient.request(request);
                } catch (RuntimeException e) {
                    // NetworkException: no host answered; ApiException: the answer was unreadable.
                    result = null;
                }
                // Copied into a final local so the posted runnable can capture it; null covers
                // both kinds of failure.
                final ApiResult<GatewayResponse> answer = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // stateService is checked as well because the binding may have been lost
                        // while the request ran.
                        if (id == jobId && stateService != null) {
                            onAcquired(answer, location);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends to the stored gateway host list at the acquire path. Account fields are added only
     * when a user is stored, while platform, channel, alias and location are always sent.
     */
    private ApiRequest acquireRequest(String location) {
        ApiRequest request = new ApiRequest();
        request.setHosts(prefs.getGatewayList());
        request.setPath("/api/acquire.json");
        UserAccount user = prefs.getUserVo();
        if (user != null) {
            request.putParam("username", user.getUsername());
            request.putParam("password", user.getPassword());
            request.putParam("signInUsername", user.getSignInUsername());
            request.putParam("signInPassword", user.getSignInPassword());
            // Joining with an empty string turns the login type into its string form.
            request.putParam("loginType", "" + user.getLoginType());
        }
        request.putParam("platform", "a");
        request.putParam("channel", AppUtils.getChannel(this));
        request.putParam("alias", AppUtils.getAlias(this));
        request.putParam("location", location);
        return request;
    }

    /**
     * The checks run in order: no answer, a refusal, an empty gateway list, then building the
     * device. Each failure ends in fail, which sets DISABLED with its error.
     */
    private void onAcquired(ApiResult<GatewayResponse> result, String location) {
        if (result == null) {
            fail(VpnStateService.ErrorState.ACQUIRE_FAIL, "acquire failed: no answer");
            return;
        }
        if (!result.isSuccess()) {
            int status = result.getStatus();
            // Status 99 maps to VIP_EXPIRED, 101 to PURCHASE_REQUIRED and any other refusal to
            // ACQUIRE_FAIL; the status and message go into the log.
            fail(status == 99 ? VpnStateService.ErrorState.VIP_EXPIRED
                            : status == 101 ? VpnStateService.ErrorState.PURCHASE_REQUIRED
                            : VpnStateService.ErrorState.ACQUIRE_FAIL,
                    "acquire refused: status " + status + " " + result.getMessage());
            return;
        }
        GatewayResponse data = result.getData();
        if (data == null || data.getGateways().isEmpty()) {
            fail(VpnStateService.ErrorState.ACQUIRE_FAIL, "acquire answered no gateway");
            return;
        }
        // Stored account data is updated only after an answer that carries a gateway; the user IP
        // and geo keep their old values when the answer leaves them out.
        prefs.saveUser(data.getUser());
        if (data.getUserIp() != null) {
            prefs.setUserIp(data.getUserIp());
        }
        if (data.getGeo() != null) {
            prefs.setGeo(data.getGeo());
        }
        // Only the first gateway is used; the rest of the list is ignored.
        Gateway gateway = data.getGateways().get(0);
        // Example: a gateway that gives no port is dialled on 500.
        int port = gateway.getPort() != null ? gateway.getPort() : 500;
        log("gateway " + gateway.getIp() + ":" + port);

        // Set only when at least one allowed app was actually added, so smart route is not
        // reported when none of the listed apps are installed.
        boolean smartRoute = false;
        try {
            Builder builder = new Builder();
            builder.setSession(location);
            builder.addAddress(InetAddress.getByAddress(new byte[]{10, 8, 0, 2}), 32);
            builder.addRoute(InetAddress.getByAddress(new byte[]{0, 0, 0, 0}), 0);
            if (prefs.isSmartProxyActive()) {
                // Iterates over a snapshot of the stored list.
                for (String app : new ArrayList<>(prefs.getAllowedApps())) {
                    try {
                        // Once any app is added, the VPN covers only the listed apps; apps that
                        // are not installed are skipped with a log line.
                        builder.addAllowedApplication(app);
                        smartRoute = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        log("allowed app not installed: " + app);
                    }
                }
            }
            // establish returns null when the app is not prepared for VPN; that case and any
            // exception above both lead to the same failure below.
            tunFd = builder.establish();
        } catch (Exception e) {
            log("TUN device error: " + e);
            tunFd = null;
        }
        if (tunFd == null) {
            fail(VpnStateService.ErrorState.GENERIC_ERROR, "failed to build TUN device");
            return;
        }
        log("TUN device built" + (smartRoute ? ", allowed apps only" : ""));
        // Published only once the device exists, and before the engine starts.
        stateService.setUsingSmartRoute(smartRoute);
        try {
            engine = new IkeEngine(this);
            // The engine receives the raw descriptor number, while tunFd stays owned here and is
            // closed by closeTunnel.
            engine.start(gateway.getIp(), port, gateway.getCert(), tunFd.getFd());
        } catch (RuntimeException e) {
            // fail also stops the engine that was created but could not start.
            fail(VpnStateService.ErrorState.GENERIC_ERROR, "IKE engine failed: " + e.getMessage());
        }
    }

    /** The IKE engine reports the tunnel up. */
    @Override
    public void tunnelUp() {
        log("tunnel up");
        // Reported with status 1, where fail reports 0.
        stateService.setState(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
        report(1, VpnStateService.ErrorState.NO_ERROR);
    }

    /** DISCONNECTING, the tunnel taken down, then DISABLED on the main thread's next turn. */
    void disconnect() {
        // Raising the id cancels any acquire answer still in flight.
        final int id = ++jobId;
        stateService.setState(VpnStateService.State.DISCONNECTING);
        log("disconnecting");
        // The tunnel is closed at once, before DISABLED is published.
        closeTunnel();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A connect started in the meantime raises jobId, so its CONNECTING is not
                // overwritten by this DISABLED.
                if (id == jobId && stateService != null) {
                    log("disconnected");
                    stateService.setState(VpnStateService.State.DISABLED);
                }
            }
        });
    }

    /** The error is logged last, so it is the log's last error when errorToCode reads it. */
    private void fail(VpnStateService.ErrorState error, String message) {
        log("ERROR: " + message);
        // Also releases the descriptor when the failure comes after the device was built.
        closeTunnel();
        stateService.setUsingSmartRoute(false);
        stateService.setState(VpnStateService.State.DISABLED, error);
        report(0, error);
    }

    private void report(int status, VpnStateService.ErrorState error) {
        // Sends the stored user IP, which onAcquired may have just updated, along with the status
        // and the code for the error.
        ApiReporter.reportError(this, handler, prefs, prefs.getUserIp(), status, ApiReporter.errorToCode(error, this));
    }

    private void closeTunnel() {
        // The engine is stopped before its descriptor is closed.
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        if (tunFd != null) {
            try {
                // Close errors are only printed; the field is cleared either way, so a later call
                // does not try again.
                tunFd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tunFd = null;
        }
    }

    private void log(String message) {
        writeLog(message, true);
    }

    private void writeLog(String message, boolean append) {
        // Locks on the class, so writes from several service instances to the shared file do not
        // interleave within a line.
        synchronized (CharonVpnService.class) {
            // With append false the file is truncated; only the first line in onCreate uses that.
            try (FileWriter writer = new FileWriter(getLogFile(this), append)) {
                // A new formatter on each call, since SimpleDateFormat is not thread-safe.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + message + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
