/*
 * Holds a location together with one speed measured for its gateway; both fields are fixed at
 * construction and only read back.
 */
package com.jaldavan.rocketvpnfree.logic;

import app.model.Location;

/**
 * One measured speed of a location's gateway, as ApiReporter.postSpeedStat sends it.
 */
public class GatewaySpeed {
    private final Location gatewayVo;
    private final long speed;

    public GatewaySpeed(Location gatewayVo, long speed) {
        this.gatewayVo = gatewayVo;
        this.speed = speed;
    }

    public Location getGatewayVo() {
        return gatewayVo;
    }

    public long getSpeed() {
        return speed;
    }
}
