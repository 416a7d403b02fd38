/*
 * An Android screen that sends the device's hardware keys and soft keyboard to the host, through
 * SystemKeyboardSupport using the chosen layout and the on-screen modifier toggles. The one-shot
 * modifiers are cleared after each key. onResume registers for HID state changes, rereads
 * preferences, forces the soft keyboard up, creates the mouse support on first use and may jump
 * once to the full-screen keyboard. onPause undoes this: it unregisters, clears modifiers, sends
 * an all-zero report so no key stays held, and can hide the soft keyboard. dontHideKeyboard
 * carries across from opening the full-screen activity to the next onPause.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

/**
 * Forwards hardware and soft keyboard events to the RaldeFen, with modifier toggles and an
 * optional mouse pad below.
 */
public class SystemKeyboardActivity extends Activity implements RaldeFenStateListener {
	/**
	 * Used in onPause to check whether the soft keyboard is showing.
	 */
	private View activityRootView;

	private ModifierToggleButtons mToggleButtons;
	
	private KeyboardLayout layout;
	
	private MouseSupport mMouse;
	private View buttonMouseL, buttonMouseM, buttonMouseR, viewMousePad, viewMouseScroll;
	private ImageView imageViewMouseConfigure;
	private View relativeLayoutMouse;
	
	/**
	 * Set just before opening the full-screen keyboard so the next onPause leaves the soft
	 * keyboard alone; onPause clears it again.
	 */
	private boolean dontHideKeyboard;
	
	private boolean autoenable;
	private boolean autoHideKeyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_keyboard);

		activityRootView = findViewById(R.id.systemKeyboardRootView);

		mToggleButtons = new ModifierToggleButtons(this, R.id.toggleButtonCtrl, R.id.toggleButtonShift, R.id.toggleButtonAlt,
				R.id.toggleButtonGui, R.id.toggleButtonAltGr, R.id.toggleButtonCtx,  R.id.linearLayoutModifiers);

		Button showKeyboardButton = (Button) findViewById(R.id.buttonSystemKeyboardShowKeyboard);
		showKeyboardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) SystemKeyboardActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				// With SHOW_FORCED this shows the soft keyboard when hidden and hides it when
				// shown.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
		Button fullScreenButton = (Button) findViewById(R.id.buttonSystemKeyboardFullScreen);
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dontHideKeyboard = true;
				Intent intent = new Intent(SystemKeyboardActivity.this, FSKeyboardActivity.class);
				SystemKeyboardActivity.this.startActivity(intent);
			}
		});
		Button functionKeysButton = (Button) findViewById(R.id.buttonSystemKeyboardFunctionKeys);
		functionKeysButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SystemKeyboardActivity.this, FunctionKeysActivity.class);
				SystemKeyboardActivity.this.startActivity(intent);
			}
		});

		buttonMouseL = findViewById(R.id.buttonMouseL);
		buttonMouseM = findViewById(R.id.buttonMouseM);
		buttonMouseR = findViewById(R.id.buttonMouseR);
		viewMousePad = findViewById(R.id.viewMousePad);
		viewMouseScroll = findViewById(R.id.viewMouseScroll);
		imageViewMouseConfigure = (ImageView) findViewById(R.id.imageViewMouseConfigure);
		relativeLayoutMouse = findViewById(R.id.relativeLayoutMouse);
		
		final Window mRootWindow = getWindow();
		final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);
		// Stretches the mouse panel from its top edge down to the bottom of the visible frame,
		// which is above the soft keyboard when it is up, less a 10 px margin.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// setLayoutParams causes another layout pass; every second callback is ignored so the
			// listener doesn't keep reacting to its own resize.
			boolean skipNext = false;
			@Override
			public void onGlobalLayout() {
				if (skipNext){
					skipNext = false;
				} else {
					skipNext = true;
					Rect r = new Rect();
					View view = mRootWindow.getDecorView();
					view.getWindowVisibleDisplayFrame(r);
					
					int [] loc = new int[2];
					relativeLayoutMouse.getLocationOnScreen(loc);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayoutMouse.getLayoutParams();
					params.height = r.bottom - (loc[1]) - 10;
					relativeLayoutMouse.setLayoutParams(params);
				}
			}
		});
		
		TipsManager.showTip(TipsManager.TIP_KEYBOARD_SYSTEM, this);
	}

	/**
	 * Called by RaldeFenHID only while registered, from onResume to onPause.
	 */
	public void onStateChanged(int state) {
		manageUI(state);
	}
	
	private void manageUI(int state){
		mToggleButtons.manageUI(state);
		// mMouse stays null until the first onResume, so earlier updates reach only the toggles.
		if (mMouse != null){
			mMouse.manageUI(state);
		}
	}

	@Override
	protected void onPause() {
		// Unregistering first stops state callbacks from touching the UI while paused.
		RaldeFenHID.removeStateListener(this);

		mToggleButtons.resetModifiers(false);
		if (mMouse != null){
			mMouse.removeModifiers();
			mMouse.onPause();
		}
		// An all-zero report releases any key the host still sees as held, and the recorder logs
		// the matching release.
		if (RaldeFenHID.isReady()){
			RaldeFenKeyboard.customReport((byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0); //reset
			MacroRecorder.keyboardAction((byte)0,(byte)0);
		}
		if (dontHideKeyboard){
			dontHideKeyboard = false;
		} else {
			if (autoHideKeyboard){
				if (USBRemoteUtils.isSoftKeyboardOn(activityRootView)){
					InputMethodManager imm = (InputMethodManager) SystemKeyboardActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		RaldeFenHID.addStateListener(this);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		mToggleButtons.resume(sharedPref);
		layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		
		SystemKeyboardSupport.nextModifier = 0;
		
		autoenable = sharedPref.getBoolean("settings_fullscreen_autoenable", false);
		
		autoHideKeyboard = sharedPref.getBoolean("settings_keyb_system_auto_hide_keyboard", false);
		
		// With auto-enable on, the full-screen keyboard is opened below instead, so the soft
		// keyboard isn't forced here.
		if (!autoenable){
			InputMethodManager imm = (InputMethodManager) SystemKeyboardActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		boolean showMousePad = sharedPref.getBoolean("settings_keyboard_system_show_mousepad", true);
		if (showMousePad){
			relativeLayoutMouse.setVisibility(View.VISIBLE);
		} else {
			relativeLayoutMouse.setVisibility(View.GONE);
		}
		// Built once and reused; later resumes only call its onResume and re-register it with the
		// toggles.
		if (mMouse == null){
			mMouse = new MouseSupport(this, getWindowManager(), buttonMouseL, buttonMouseM, buttonMouseR, viewMousePad, viewMouseScroll, imageViewMouseConfigure);
		}
		if (mMouse != null){
			mMouse.onResume(this, getWindowManager());
			mToggleButtons.registerMouseSupport(mMouse);
		}
		
		// The shared flag is cleared before the jump, so returning here doesn't reopen the
		// full-screen keyboard; otherwise the UI is synced with the current HID state.
		if (autoenable && SystemKeyboardSupport.canAutoEnableFullScreen){
			SystemKeyboardSupport.canAutoEnableFullScreen = false;
			dontHideKeyboard = true;
			Intent intent = new Intent(this, FSKeyboardActivity.class);
			startActivity(intent);
		} else {
			manageUI(RaldeFenHID.getState());
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Events carrying several characters are sent as a whole, then the one-shot modifiers are
		// released just as after a single key.
		SystemKeyboardSupport.onKeyMultiple(layout, keyCode, repeatCount, event);
		mToggleButtons.resetModifiers(true);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back gets the normal back action (tracked here, done on key up). Every other key goes
			// to the host, and the one-shot modifiers are then cleared.
			consumed = super.onKeyDown(keyCode, event);
		} else {
			SystemKeyboardSupport.onKeyDown(layout, mToggleButtons.getModifiers(), keyCode, event);
			mToggleButtons.resetModifiers(true);
		}
		// True for every key except Back, so the system doesn't act on keys already sent to the
		// host.
		return consumed;
	}


}
