/*
 * A layout holding one inflated button that shows each connection state by enabling or disabling
 * it and changing its label. Clicks are handed to the inner button, and the animation calls do
 * nothing.
 */
package com.jaldavan.rocketvpnfree.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaldavan.rocketvpnfree.R;

public class BtnConnectRect extends LinearLayout implements ConnectButtonState {
	private Button button;
	
	public BtnConnectRect(Context context, AttributeSet attrs) {
		super(context, attrs);
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attach true adds the inflated views as children of this layout.
        View view = inflater.inflate(R.layout.btn_connect_rect_layout, this, true);
        button = (Button) view.findViewById(R.id.btnConnect);
	}

	@Override
	public void showConnecting() {
		// Disabled during a transition so a second press cannot start another action.
		button.setEnabled(false);
		button.setText(R.string.btn_connecting);
	}


	@Override
	public void showReadyToConnect() {
		button.setEnabled(true);
		button.setText(R.string.btn_connect);
	}

	@Override
	public void showConnected() {
		button.setEnabled(true);
		button.setText(R.string.btn_disconnect);
	}
	
	/**
	 * There is no animation to stop, so this call does nothing.
	 */
	@Override
	public void clearAnimation() {
		// nothing
	}

	@Override
	public void showDisconnecting() {
		button.setEnabled(false);
		button.setText(R.string.btn_disconnecting);
	}

	@Override
	public void showDisconnected() {
		button.setEnabled(true);
		button.setText(R.string.btn_connect);
	}

	/**
	 * Sets the listener on the inner button, not on this layout, so presses on the button reach
	 * it.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		button.setOnClickListener(l);
	}

	@Override
	public void startAnimation(Animation animation) {
		// nothing 
	}
}
