// Plays Android's part for a Robolectric run of the app, the start's and the tests' alike: the API
// server stand-in up and set as the preferred gateway, VpnStateService's binder registered, the
// services the app starts created and handed their intents, and the main looper run.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.logic.VpnStateService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ApiServer;

public final class AppHost {
    private static ApiServer server;
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** The API server stand-in, started once per JVM on this machine's loopback. */
    public static synchronized ApiServer server() {
        if (server == null) {
            server = ApiServer.start();
        }
        return server;
    }

    /**
     * Readies a fresh Robolectric application: the app's singletons forget the last run, the
     * gateway list holds only the server stand-in, and VpnStateService can be bound.
     */
    public static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = PrefsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        services.clear();
        PrefsManager prefs = PrefsManager.getInstance(app);
        prefs.setPreferGateway(server().getUrl());
        prefs.getGatewayList(); // the first call builds the cached list that later calls return
        prefs.getGatewayList().retainAll(Collections.singleton(server().getUrl()));
        // The binder is taken once from onBind(null), whereas Android passes onBind the Intent
        // given to bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), service(VpnStateService.class.getName()).onBind(null));
    }

    /** The hosted instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private static Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Hands each intent the app passed to startService to the hosted service. */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // startId comes from one counter shared by all services and never reset by prepare,
            // whereas Android numbers each service's starts separately.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Creates the activity an intent names and, as Android does, takes it on to the resumed and
     * visible state only if it did not finish in onCreate.
     */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Runs the main looper and the services for about realMs of real time. */
    public static void settle(long realMs) {
        await(() -> false, realMs);
    }

    /** Runs the main looper and the services until done answers true; false after maxMs. */
    public static boolean await(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverStartedServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
