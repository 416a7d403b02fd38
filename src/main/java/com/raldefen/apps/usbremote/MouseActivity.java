/*
 * Hosts the touch mouse screen: onCreate hands the three buttons, the pad, the scroll view and the
 * configure image to a MouseSupport, and the lifecycle methods forward to it. On resume the
 * activity registers for RaldeFen state, syncs the controls with the current state and resumes
 * MouseSupport. On pause it releases modifiers, pauses MouseSupport and unregisters, so state
 * callbacks arrive only between resume and pause.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;

public class MouseActivity extends Activity implements RaldeFenStateListener {

	private MouseSupport mMouse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mouse);

		final Button buttonMouseL = (Button)findViewById(R.id.buttonMouseL);
		final Button buttonMouseM = (Button)findViewById(R.id.buttonMouseM);
		final Button buttonMouseR = (Button)findViewById(R.id.buttonMouseR);
		final View viewMousePad = findViewById(R.id.viewMousePad);
		final View viewMouseScroll = findViewById(R.id.viewMouseScroll);

		final ImageView viewMouseConfigure = (ImageView) findViewById(R.id.viewMouseConfigure);

		mMouse = new MouseSupport(this, getWindowManager(), buttonMouseL, buttonMouseM, buttonMouseR, viewMousePad, viewMouseScroll, viewMouseConfigure);

		TipsManager.showTip(TipsManager.TIP_MOUSE, this);
	}

	@Override
	public void onStateChanged(int state) {
		mMouse.manageUI(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		
		RaldeFenHID.addStateListener(this);
		mMouse.manageUI(RaldeFenHID.getState());
		mMouse.onResume(this, getWindowManager());
	}

	@Override
	protected void onPause() {
		if (mMouse != null) {
			// Clears modifiers first, then pauses MouseSupport, then stops state callbacks.
			mMouse.removeModifiers();
			mMouse.onPause();
		}
		RaldeFenHID.removeStateListener(this);
		super.onPause();
	}

}
