/*
 * Wires each keypad button to a press-and-release of its paired code and passes the same input to
 * MacroRecorder, so an active recording captures it. The state listener added in onResume and
 * removed in onPause keeps the buttons enabled only in the ready state. While the screen is paused
 * nothing updates them, so onResume re-reads the current state itself.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

/**
 * Numeric keypad screen; each key is sent through RaldeFen as its HID keypad usage. Registers for
 * connection state only while resumed.
 */
public class NumericalActivity extends Activity implements RaldeFenStateListener {

	/**
	 * The keypad buttons; KEYS holds, at the same index, the HID usage each one sends.
	 */
	private static final int[] BUTTON_IDS = {R.id.buttonNumLock, R.id.buttonNumSlash, R.id.buttonNumStar, R.id.buttonNumMinus, R.id.buttonNumPlus, R.id.buttonNumEnter,
			R.id.buttonNum1, R.id.buttonNum2, R.id.buttonNum3, R.id.buttonNum4, R.id.buttonNum5, R.id.buttonNum6, R.id.buttonNum7, R.id.buttonNum8, R.id.buttonNum9, R.id.buttonNum0, R.id.buttonNumDot};
	/**
	 * Must be at least as long as BUTTON_IDS, since onCreate indexes both arrays with one counter;
	 * a shorter KEYS throws ArrayIndexOutOfBoundsException while the screen is created.
	 */
	private static final byte[] KEYS = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99};

	private Button[] buttons = new Button[BUTTON_IDS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_numerical);

		for (int i = 0; i < BUTTON_IDS.length; i++) {
			// Copied into a final local so each anonymous listener captures its own key rather
			// than the shared loop counter.
			final byte key = KEYS[i];
			buttons[i] = (Button) findViewById(BUTTON_IDS[i]);
			buttons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The modifiers argument is 0 for every keypad key, and the recorder gets the
					// same pair, so a replayed macro sends exactly what was pressed.
					RaldeFenKeyboard.pressAndRelease((byte)0, key);
					MacroRecorder.keyboardPressReleaseAction((byte)0, key);
				}
			});
		}
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		USBRemoteUtils.keepScreenOn(PreferenceManager.getDefaultSharedPreferences(this), getWindow());

		RaldeFenHID.addStateListener(this);
		// Applied right after registering, so the buttons match the state at resume even if no
		// change is reported afterwards.
		manageUI(RaldeFenHID.getState());
	}

	@Override
	protected void onPause() {
		// Paired with addStateListener in onResume, so no state callbacks reach this screen while
		// it is paused.
		RaldeFenHID.removeStateListener(this);
		super.onPause();
	}

	private void manageUI(int state) {
		//4: ready
		boolean enabled = (state == 4);
		for (Button button : buttons) {
			button.setEnabled(enabled);
		}
	}
}
