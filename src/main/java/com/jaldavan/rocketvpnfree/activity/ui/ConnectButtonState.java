/*
 * Lists the states a connect button must be able to show, from connecting through disconnected,
 * plus click and animation hooks, so callers can drive any implementing view through the same
 * calls.
 */
package com.jaldavan.rocketvpnfree.activity.ui;

import android.view.View;
import android.view.animation.Animation;

public interface ConnectButtonState {

	public abstract void showConnecting();

	public abstract void showReadyToConnect();

	public abstract void showConnected();

	public abstract void clearAnimation();

	public abstract void showDisconnecting();

	public abstract void showDisconnected();

	public abstract void setOnClickListener(View.OnClickListener l);

	public abstract void startAnimation(Animation animation);

}
