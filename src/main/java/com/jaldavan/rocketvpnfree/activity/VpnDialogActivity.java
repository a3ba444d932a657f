package com.jaldavan.rocketvpnfree.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.logic.CharonVpnService;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;

/**
 * Activity which is responsible for showing VPN dialog
 * <p/>
 * When the user tries to connect to VPN, android system decides whether the app gains control over the VPN or not,
 * by showing a dialog. The dialog asks user to Ok or Cancel the request. If user choose Ok, the connection to VPN
 * is established
 */
public class VpnDialogActivity extends BaseActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 103 matches the one passed to startActivityForResult in onCreate. The
        // activity finishes whatever the result is, so a cancelled permission dialog just closes
        // it.
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                startConnection();
            }
        }
        finish();
    }

    private void startConnection() {
        PrefsManager settings = PrefsManager.getInstance(this);
        String location = settings.getCurrentLocation();
        // With no saved location, a toast is shown and no service is started, not even
        // VpnStateService.
        if (location == null || location.length() == 0) {
            Toast.makeText(this, R.string.select_location_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // VpnStateService is started before either CharonVpnService request. With a null or
        // unknown notifyAction, it is the only service started.
        startService(new Intent(this, VpnStateService.class));
        if ("NOTIFY_ACTION_CONNECT_BTN".equals(notifyAction)) {
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.putExtra("KEY_LOCATION", location);
            intent.putExtra("KEY_CONNECT_OR_DISCONNECT", true);
            startService(intent);
        } else if ("NOTIFY_ACTION_CONNECT_ICON".equals(notifyAction)) {
            Toast.makeText(this, R.string.vpn_reconnect_msg, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.putExtra("KEY_RECONNECT", true);
            startService(intent);
        }
    }

    private String notifyAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_dialog);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        try {
            notifyAction = intent.getStringExtra("NOTIFY_ACTION_KEY");

            // VpnService.prepare returns null when this app already holds VPN permission.
            // Otherwise it returns the intent for the system consent dialog.
            Intent consentIntent = VpnService.prepare(this);

            if (consentIntent == null) {
                startConnection();
                finish();
                return;
            }

            // Ask the user for VPN permission; the result arrives in onActivityResult
            startActivityForResult(consentIntent, 103);

        } catch (Exception e) {
            // Any failure while preparing closes the activity, so it never stays open without a
            // pending dialog.
            e.printStackTrace();
            finish();
        }
    }
}
