/*
 * Keeps the VPN state, the error and the smart-route flag in volatile fields. CharonVpnService
 * writes them through package-private setters and screens read them through getters. Each setState
 * posts one main-thread task that refreshes the notification and then calls every listener, so
 * listeners run after the write and may see a later state than the one that triggered them. The
 * notification is drawn only after a start intent carrying INIT_SHOW_NOTIFY; binding alone never
 * shows it. disconnect goes through the registered CharonVpnService when one is present.
 */
package com.jaldavan.rocketvpnfree.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.VpnDialogActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the VPN state for the screens. CharonVpnService reports into it; every change is told to
 * the registered listeners on the main thread and, once started with INIT_SHOW_NOTIFY, shown in an
 * ongoing notification.
 */
public class VpnStateService extends Service {
    public static final String INIT_SHOW_NOTIFY = "INIT_SHOW_NOTIFY";
    private static final String CHANNEL_ID = "vpn_state";
    /**
     * A fixed id, so every update replaces the one notification and onDestroy cancels it.
     */
    private static final int NOTIFY_ID = 1;

    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR, ACQUIRE_FAIL,
        VIP_EXPIRED, PURCHASE_REQUIRED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    /**
     * Every bind gets this binder, and its getService returns this same instance.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can register or unregister inside stateChanged without
     * disturbing the loop in changed.
     */
    private final CopyOnWriteArrayList<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a write from any thread is visible to the main-thread task and the getters that
     * read it.
     */
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;
    private volatile boolean usingSmartRoute;
    private volatile CharonVpnService charon;
    /**
     * Once set, it stays true for the life of this instance.
     */
    private boolean showNotify;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extra leaves showNotify as it was.
        if (intent != null && intent.getBooleanExtra(INIT_SHOW_NOTIFY, false)) {
            showNotify = true;
            // Drawn at once, since no state change may follow.
            updateNotification();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelled only if this instance could have shown it.
        if (showNotify) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        }
        super.onDestroy();
    }

    public void registerListener(VpnStateListener listener) {
        // addIfAbsent keeps one entry per listener, so registering twice does not double the
        // callbacks.
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public boolean isUsingSmartRoute() {
        return usingSmartRoute;
    }

    /** Not a state change: listeners are not told, so an error view stays until the next change. */
    public void clearErrorState() {
        errorState = ErrorState.NO_ERROR;
    }

    /**
     * The running CharonVpnService takes the tunnel down (DISCONNECTING, then DISABLED). Without
     * one, only the state is brought back to DISABLED. Nothing happens while DISABLED.
     */
    public void disconnect() {
        // Read once into a local, so the null check and the call use the same value even if
        // setCharon runs meanwhile.
        CharonVpnService service = charon;
        if (state == State.DISABLED) {
            return;
        }
        if (service != null) {
            service.disconnect();
        } else {
            // Two changes are posted, but each task reads the state when it runs, so when this is
            // called on the main thread the listeners are called twice and see DISABLED both
            // times.
            setState(State.DISCONNECTING);
            setState(State.DISABLED);
        }
    }

    /** CharonVpnService registers itself once bound, and clears itself (null) when destroyed. */
    void setCharon(CharonVpnService service) {
        charon = service;
    }

    CharonVpnService getCharon() {
        return charon;
    }

    void setState(State newState) {
        // The error is left as it was; only the two-argument form replaces it.
        state = newState;
        changed();
    }

    void setState(State newState, ErrorState error) {
        state = newState;
        errorState = error;
        changed();
    }

    void setUsingSmartRoute(boolean using) {
        // No listener is told; the new value shows at the next state change.
        usingSmartRoute = using;
    }

    private void changed() {
        // Posted even from the main thread, so listeners are never called from inside setState.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNotification();
                for (VpnStateListener listener : listeners) {
                    listener.stateChanged();
                }
            }
        });
    }

    private void updateNotification() {
        if (!showNotify) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a channel is needed; it is created on every update, and calling this
        // again for an existing id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notify_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Read once, so the title and the action label agree even if the state changes meanwhile.
        State current = state;
        // Example: CONNECTING shows notify_connecting as title and offers notify_disconnect, while
        // DISCONNECTING shows notify_disconnecting and offers notify_connect.
        int text = current == State.CONNECTED ? R.string.notify_connected
                : current == State.CONNECTING ? R.string.notify_connecting
                : current == State.DISCONNECTING ? R.string.notify_disconnecting : R.string.notify_disabled;
        boolean active = current == State.CONNECTED || current == State.CONNECTING;
        builder.setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(getString(text))
                .setContentText(PrefsManager.getInstance(this).getCurrentLocationName())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(dialogIntent("NOTIFY_ACTION_CONNECT_ICON", 1))
                .addAction(R.drawable.notify_icon, getString(active ? R.string.notify_disconnect : R.string.notify_connect),
                        dialogIntent("NOTIFY_ACTION_CONNECT_BTN", 2));
        // The same id each time updates the notification in place, and setOnlyAlertOnce keeps the
        // updates silent.
        manager.notify(NOTIFY_ID, builder.build());
    }

    /**
     * The request codes differ so the tap intent and the button intent stay two separate
     * PendingIntents; intents that differ only in extras count as the same.
     */
    private PendingIntent dialogIntent(String action, int requestCode) {
        Intent intent = new Intent(this, VpnDialogActivity.class);
        intent.putExtra("NOTIFY_ACTION_KEY", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing PendingIntent, and FLAG_IMMUTABLE
        // keeps receivers from changing it.
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
