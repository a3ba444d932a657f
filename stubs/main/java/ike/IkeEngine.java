// Stand-in for the native IKE engine: the engine that would negotiate the IPsec tunnel with the
// gateway (address, port, certificate) over the TUN descriptor is not rebuilt here. It takes the
// same inputs, reports the tunnel up through its callback, and takes it down again.
package ike;

public class IkeEngine {
    public interface Callback {
        void tunnelUp();
    }

    private final Callback callback;
    private volatile boolean up;

    public IkeEngine(Callback callback) {
        this.callback = callback;
    }

    /**
     * Brings the tunnel to the gateway up over the TUN descriptor tunFd and reports it.
     */
    public void start(String address, int port, String cert, int tunFd) {
        if (address == null || address.length() == 0 || tunFd < 0) {
            throw new IllegalArgumentException("no gateway address or TUN descriptor");
        }
        up = true;
        callback.tunnelUp();
    }

    public void stop() {
        up = false;
    }

    public boolean isUp() {
        return up;
    }
}
