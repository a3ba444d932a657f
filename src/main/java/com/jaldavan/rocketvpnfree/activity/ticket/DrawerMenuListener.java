/*
 * Callback for the drawer's share and rate items, which DrawerMenuAdapter delegates.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

public interface DrawerMenuListener {
    void onShare();
    void onRate();
}
