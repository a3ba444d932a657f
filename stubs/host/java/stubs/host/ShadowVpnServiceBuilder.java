// Stand-in for the TUN device: this host has none, so VpnService.Builder.establish() answers a
// working descriptor (a pipe) instead of null, and the applications the app admits are recorded.
// Registered for every Robolectric run of the project (tests and start) through
// robolectric.properties `shadows=`. Robolectric reads and closes the descriptor through
// java.io.FileDescriptor's private field, so the JVM needs --add-opens java.base/java.io=ALL-UNNAMED.
package stubs.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each builder collects the packages it admits; establish() publishes a copy even when it then
 * answers null, and otherwise answers a pipe's read end, its write end closed, where Android
 * answers the VPN interface's descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile List<String> lastAllowed = Collections.emptyList();
    private static volatile boolean failEstablish;

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> allowed = new ArrayList<>();

    /** The applications admitted by the last builder that established a tunnel. */
    public static List<String> lastAllowedApplications() {
        return lastAllowed;
    }

    /** While true, establish() answers null as a device without a TUN device does. */
    public static void setFailEstablish(boolean fail) {
        failEstablish = fail;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // As Android's builder does, a package that is not installed is refused.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastAllowed = Collections.unmodifiableList(new ArrayList<>(allowed));
        if (failEstablish) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
