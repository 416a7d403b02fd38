/*
 * Drives a row of sticky modifier toggles (Ctrl, Shift, Alt, GUI, AltGr) and a Ctx button for a
 * keyboard screen. The checked toggles are read as a modifier bitmask by getModifiers. A long
 * press, or unchecking a toggle less than a second after its last change, sends that modifier
 * alone through SystemKeyboardSupport. resume loads the layout used by every send, plus the two
 * preferences. resetModifiers clears the toggles under the isResetting guard, so that programmatic
 * clearing skips the quick-toggle send.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.raldefen.api.layout.KeyboardLayout;

public class ModifierToggleButtons {

	/**
	 * Static, so one layout is shared by all instances and set by whichever instance resumed last.
	 */
	private static KeyboardLayout mLayout;	

	/**
	 * autoReleaseModifiers decides whether resetModifiers(true) clears the toggles; showModifiers
	 * hides the row and also makes getModifiers return 0.
	 */
	private boolean autoReleaseModifiers;
	private boolean showModifiers;
	/**
	 * True only while resetModifiers unchecks the toggles, so the change listeners skip their
	 * timing logic for those changes.
	 */
	private boolean isResetting;

	private LinearLayout linearLayoutModifiers;
	private ToggleButton toggleButtonCtrl, toggleButtonShift, toggleButtonAlt, toggleButtonGui, toggleButtonAltGr;
	private Button buttonCtx;

	/**
	 * Time in milliseconds of each toggle's last user change, compared with the next change to
	 * detect a quick on/off tap.
	 */
	private long lastCtrlTime, lastShiftTime, lastAltTime, lastGuiTime, lastAltGrTime;

	public ModifierToggleButtons(Activity activity, int toggleButtonCtrlID, int toggleButtonShiftID, int toggleButtonAltID, int toggleButtonGuiID, int toggleButtonAltGrID, int buttonCtxID, int linLayoutModifiersID) {
		linearLayoutModifiers = (LinearLayout) activity.findViewById(linLayoutModifiersID);
		toggleButtonCtrl = (ToggleButton) activity.findViewById(toggleButtonCtrlID);
		toggleButtonShift = (ToggleButton) activity.findViewById(toggleButtonShiftID);
		toggleButtonAlt = (ToggleButton) activity.findViewById(toggleButtonAltID);
		toggleButtonGui = (ToggleButton) activity.findViewById(toggleButtonGuiID);
		toggleButtonAltGr = (ToggleButton) activity.findViewById(toggleButtonAltGrID);
		buttonCtx = (Button) activity.findViewById(buttonCtxID);

		toggleButtonCtrl.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isResetting) {
					// Example: checked at t=5000 and unchecked at t=5600 gives 600 < 1000, so
					// modifier byte 1 is sent alone; unchecking at t=6200 sends nothing. The
					// timestamp updates on both checking and unchecking.
					long now = System.currentTimeMillis();
					if ((!isChecked) && ((now - lastCtrlTime) < 1000)) { //toggled off within 1s -> send the modifier key alone
						SystemKeyboardSupport.onPress(mLayout, (byte)1, (byte)0);
					}
					lastCtrlTime = now;
				}
			}
		});
		toggleButtonShift.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isResetting) {
					long now = System.currentTimeMillis();
					if ((!isChecked) && ((now - lastShiftTime) < 1000)) { //toggled off within 1s -> send the modifier key alone
						SystemKeyboardSupport.onPress(mLayout, (byte)2, (byte)0);
					}
					lastShiftTime = now;
				}
			}
		});
		toggleButtonAlt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isResetting) {
					long now = System.currentTimeMillis();
					if ((!isChecked) && ((now - lastAltTime) < 1000)) { //toggled off within 1s -> send the modifier key alone
						SystemKeyboardSupport.onPress(mLayout, (byte)4, (byte)0);
					}	
					lastAltTime = now;
				}
			}
		});
		toggleButtonGui.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isResetting) {
					long now = System.currentTimeMillis();
					if ((!isChecked) && ((now - lastGuiTime) < 1000)) { //toggled off within 1s -> send the modifier key alone
						SystemKeyboardSupport.onPress(mLayout, (byte)8, (byte)0);
					}	
					lastGuiTime = now;
				}
			}
		});
		toggleButtonAltGr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isResetting) {
					long now = System.currentTimeMillis();
					if ((!isChecked) && ((now - lastAltGrTime) < 1000)) { //toggled off within 1s -> send the modifier key alone
						SystemKeyboardSupport.onPress(mLayout, (byte)64, (byte)0);
					}		
					lastAltGrTime = now;
				}
			}
		});

		// Sends the modifier alone without changing the checked state; returning true consumes the
		// event, so no click toggle follows the long press.
		toggleButtonCtrl.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SystemKeyboardSupport.onPress(mLayout, (byte)1, (byte)0);
				return true;
			}
		});
		toggleButtonShift.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SystemKeyboardSupport.onPress(mLayout, (byte)2, (byte)0);
				return true;
			}
		});
		toggleButtonAlt.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SystemKeyboardSupport.onPress(mLayout, (byte)4, (byte)0);
				return true;
			}
		});
		toggleButtonGui.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SystemKeyboardSupport.onPress(mLayout, (byte)8, (byte)0);
				return true;
			}
		});
		toggleButtonAltGr.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SystemKeyboardSupport.onPress(mLayout, (byte)64, (byte)0);
				return true;
			}
		});

		// Sends key 101 with modifier 0, whatever the toggles show.
		buttonCtx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemKeyboardSupport.onPress(mLayout, (byte)0, (byte)101);
			}
		});
	}

	public void resume(SharedPreferences sharedPref) {
		// Loaded here rather than in the constructor, so settings changes take effect on each
		// resume.
		mLayout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		autoReleaseModifiers = sharedPref.getBoolean("settings_keyb_custom_release_modifiers", true);
		showModifiers = sharedPref.getBoolean("settings_keyboard_show_modifiers", true);
		
		if (showModifiers) {
			linearLayoutModifiers.setVisibility(View.VISIBLE);
		} else {
			linearLayoutModifiers.setVisibility(View.GONE);
		}

	}


	/**
	 * With onlyIfAuto false the toggles are always cleared; with true they are cleared only when
	 * auto-release is on (default true). isResetting is set around the setChecked calls, so the
	 * listeners neither send nor update timestamps.
	 */
	public void resetModifiers(boolean onlyIfAuto) {
		if ((!onlyIfAuto) || (autoReleaseModifiers)) {
			isResetting = true;
			toggleButtonCtrl.setChecked(false);
			toggleButtonShift.setChecked(false);
			toggleButtonAlt.setChecked(false);
			toggleButtonGui.setChecked(false);
			toggleButtonAltGr.setChecked(false);
			isResetting = false;
		}
	}

	/**
	 * Only state 4 enables the five toggles and the Ctx button; any other state disables all six.
	 */
	public void manageUI(int state) {
		boolean enabled = false;
		//4: ready
		if (state == 4) {
			enabled = true;
		}

		toggleButtonCtrl.setEnabled(enabled);
		toggleButtonShift.setEnabled(enabled);
		toggleButtonAlt.setEnabled(enabled);
		toggleButtonGui.setEnabled(enabled);
		toggleButtonAltGr.setEnabled(enabled);
		buttonCtx.setEnabled(enabled);

	}	

	
	/**
	 * ORs one bit per checked toggle: Ctrl 1, Shift 2, Alt 4, GUI 8, AltGr 0x40. E.g. Ctrl and Alt
	 * checked gives 5. Returns 0 while the row is hidden, whatever the toggles show.
	 */
	public byte getModifiers() {

		byte modifier = 0;
		if (showModifiers) {
			if (toggleButtonCtrl.isChecked()) {
				modifier = 1;
			}
			if (toggleButtonShift.isChecked()) {
				modifier |= 2;
			}
			if (toggleButtonAlt.isChecked()) {
				modifier |= 4;
			}
			if (toggleButtonGui.isChecked()) {
				modifier |= 8;
			}
			if (toggleButtonAltGr.isChecked()) {
				modifier |= 0x40;
			}
		}
		return modifier;
	}
	

	/**
	 * Passes four toggles and AltGr in the seventh slot; the other three slots receive null.
	 */
	public void registerMouseSupport(MouseSupport mMouse) {
		mMouse.setModifiers(toggleButtonCtrl, toggleButtonShift, toggleButtonAlt, toggleButtonGui, null, null, toggleButtonAltGr, null);
	}
	
	
}
