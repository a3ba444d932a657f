/*
 * Callback that LocationAdapter fires with the location whose row was tapped.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import app.model.Location;

public interface LocationListener {
    void onLocationClick(Location location);
}
