/*
 * Runs a fullscreen typing screen that opens the soft keyboard and passes each key event it
 * receives to SystemKeyboardSupport, along with the keyboard layout and the current modifier
 * toggles. The modifier, mouse and quick-shortcut helpers all follow the device state. The
 * activity registers as a state listener in onResume, passes each change to the helpers through
 * manageUI, and unregisters in onPause. onPause also clears modifiers and sends an all-zero
 * keyboard report. A global layout listener resizes the mouse pad to the visible area and can
 * close the screen once the keyboard goes away.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

/**
 * Fullscreen typing screen: keys from the soft keyboard are forwarded to the RaldeFen device,
 * with a mouse pad, modifier toggles and quick shortcuts around it.
 */
public class FSKeyboardActivity extends Activity implements RaldeFenStateListener {	
	
	/**
	 * Read from "settings_fullscreen_autoclose" on each resume. When true, the layout listener
	 * finishes the activity once the soft keyboard is closed after having been shown.
	 */
	private boolean autoClose;
	/**
	 * Reset to false on every resume and set by the first layout pass that sees the soft keyboard
	 * open, so auto-close cannot fire before the keyboard has appeared.
	 */
	private boolean wasShown;	

	private Button buttonFSKeyboardShowKeyboard;
	private Button buttonFSKeyboardFunctionKeys;
	private Button buttonFSKeyboardClose;
	//mouse
	private View relativeLayoutMouse;
	private View buttonMouseL;
	private View buttonMouseM;
	private View buttonMouseR;
	private View viewMousePad;
	private View viewMouseScroll;
	private ImageView imageViewMouseConfigure;

	private LinearLayout linearLayoutQuickShortcutsFS;

	/**
	 * Created lazily in the first onResume, so it is null before then; manageUI and onPause check
	 * for that.
	 */
	private MouseSupport mMouse;
	private ModifierToggleButtons mToggleButtons;
	private QuickShortcutsSupport mQuickShortcuts;

	/**
	 * Reloaded from preferences on every resume and handed to both key handlers.
	 */
	private KeyboardLayout layout;





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//fullscreen mode 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	

		setContentView(R.layout.activity_fskeyboard);

		mToggleButtons = new ModifierToggleButtons(this, 
				R.id.toggleButtonCtrl, 
				R.id.toggleButtonShift, 
				R.id.toggleButtonAlt, 
				R.id.toggleButtonGui, 
				R.id.toggleButtonAltGr, 
				R.id.toggleButtonCtx,
				R.id.linearLayoutModifiers);



		buttonFSKeyboardShowKeyboard = (Button) findViewById(R.id.buttonFSKeyboardShowKeyboard);
		buttonFSKeyboardShowKeyboard.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) (FSKeyboardActivity.this).getSystemService(INPUT_METHOD_SERVICE);				
				// Flips the soft keyboard's visibility, showing it with SHOW_FORCED when it is
				// hidden.
				im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});	
		buttonFSKeyboardFunctionKeys = (Button) findViewById(R.id.buttonFSKeyboardFunctionKeys);
		buttonFSKeyboardFunctionKeys.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FSKeyboardActivity.this, FunctionKeysActivity.class);
				i.putExtra("fullscreen", true);				
				startActivity(i);
			}
		});
		buttonFSKeyboardClose = (Button) findViewById(R.id.buttonFSKeyboardClose);
		buttonFSKeyboardClose.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//mouse
		buttonMouseL = findViewById(R.id.buttonMouseL);
		buttonMouseM = findViewById(R.id.buttonMouseM);
		buttonMouseR = findViewById(R.id.buttonMouseR);
		viewMousePad = findViewById(R.id.viewMousePad);
		viewMouseScroll = findViewById(R.id.viewMouseScroll);
		imageViewMouseConfigure = (ImageView) findViewById(R.id.imageViewMouseConfigure);
		relativeLayoutMouse = findViewById(R.id.relativeLayoutMouse);

		linearLayoutQuickShortcutsFS = (LinearLayout) findViewById(R.id.linearLayoutQuickShortcutsFS);

		mQuickShortcuts = new QuickShortcutsSupport(
				R.id.linearLayoutQuickShortcutsFS, 
				new int[]{R.id.buttonQuickShortcutsMacro1, R.id.buttonQuickShortcutsMacro2, R.id.buttonQuickShortcutsMacro3, R.id.imageButtonQuickShortcutsQuickMacros, R.id.imageButtonQuickShortcutsQuickShortcuts, R.id.imageButtonQuickShortcutsMedia, R.id.imageButtonQuickShortcutsClipboard, R.id.imageButtonQuickShortcutsMore},
				this);

		QuickShortcutsSupport.onActivityCreated(this);


		final View activityRootView = findViewById(R.id.fsKeyboardRootView);
		final Window mRootWindow = getWindow();
		// The content view's tree observer is used so the listener sees every relayout, including
		// the ones caused by the soft keyboard opening or closing.
		final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);

		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					//every other layout pass is ignored (resizing the mouse pad triggers one)
					boolean skipNext = false;

					@Override
					public void onGlobalLayout() {

						if (skipNext) {
							skipNext = false;
						} else {
							skipNext = true;
							// When the keyboard is closed and auto-close applies, the activity
							// finishes and returns before any resize work.
							if (!USBRemoteUtils.isSoftKeyboardOn(activityRootView)) {
								if (autoClose && wasShown) {
									finish();
									return;
								}
							} else {
								wasShown = true;
							}
							Rect r = new Rect();
							View view = mRootWindow.getDecorView();
							view.getWindowVisibleDisplayFrame(r);        

							int[] loc = new int[2];
							relativeLayoutMouse.getLocationOnScreen(loc);

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayoutMouse.getLayoutParams();
							// Stretches the mouse area down to the bottom of the visible frame
							// with a 10 px margin; e.g. r.bottom 1200 and a top at y 700 give a
							// height of 490.
							params.height = r.bottom - loc[1] - 10;
							relativeLayoutMouse.setLayoutParams(params);

						}

					}
				});
		TipsManager.showTip(TipsManager.TIP_KEYBOARD_SYSTEM_FULLSCREEN, this);
	}



	/**
	 * Only delivered between onResume and onPause, since those are where the listener is added and
	 * removed.
	 */
	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}


	/**
	 * Passes one state to all three helpers. The mouse helper is skipped until onResume has
	 * created it.
	 */
	private void manageUI(int state) {
		mToggleButtons.manageUI(state);
		if (mMouse != null) {
			mMouse.manageUI(state);
		}
		mQuickShortcuts.manageUI(state);
	}	




	@Override
	protected void onPause() {
		RaldeFenHID.removeStateListener(this);

		// Clears the toggles before the release report below, so nothing is left selected while
		// the screen is away.
		mToggleButtons.resetModifiers(false);
		if (mMouse != null) {			
			mMouse.removeModifiers();
			mMouse.onPause();
		}
		if (RaldeFenHID.isReady()) {
			// An all-zero HID keyboard report means no modifier and no key pressed, so the host
			// sees every key released. The macro recorder logs the same empty action.
			RaldeFenKeyboard.customReport((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
			MacroRecorder.keyboardAction((byte) 0, (byte) 0);
		}

		// Pairs with the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(mQuickShortcuts.getBroadcastReceiver());
		super.onPause();
	}




	@Override
	protected void onResume() {
		super.onResume();

		RaldeFenHID.addStateListener(this);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);	
		mToggleButtons.resume(sharedPref);
		InputMethodManager im = (InputMethodManager) (FSKeyboardActivity.this).getSystemService(INPUT_METHOD_SERVICE);	
		// Opens the keyboard again on every return to this screen, which is why wasShown is reset
		// just below.
		im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);	
		SystemKeyboardSupport.canAutoEnableFullScreen = false;
		wasShown = false;

		USBRemoteUtils.keepScreenOn(sharedPref, getWindow());
		layout = USBRemoteUtils.getKeyboardLayout(sharedPref);

		SystemKeyboardSupport.nextModifier = 0;
		autoClose = sharedPref.getBoolean("settings_fullscreen_autoclose", false);				

		//mouse
		if (sharedPref.getBoolean("settings_keyboard_system_show_mousepad", true)) {
			relativeLayoutMouse.setVisibility(View.VISIBLE);
		} else {
			relativeLayoutMouse.setVisibility(View.GONE);
		}
		//mouse
		if (mMouse == null) {
			// Built once and reused across resumes; only onResume below is repeated each time.
			mMouse = new MouseSupport(this, getWindowManager(), buttonMouseL, buttonMouseM, buttonMouseR, viewMousePad, viewMouseScroll, imageViewMouseConfigure);
		}
		if (mMouse != null) {
			mMouse.onResume(this, getWindowManager());
			// Lets the modifier toggles reach the mouse helper as well.
			mToggleButtons.registerMouseSupport(mMouse);
		}


		boolean showQuickShortcuts = sharedPref.getBoolean("settings_quickshortcuts_enabled", true);
		if (showQuickShortcuts) {
			linearLayoutQuickShortcutsFS.setVisibility(View.VISIBLE);
		} else {
			linearLayoutQuickShortcutsFS.setVisibility(View.GONE);
		}		
		mQuickShortcuts.resume(false, sharedPref);
		registerReceiver(mQuickShortcuts.getBroadcastReceiver(), mQuickShortcuts.getIntentFilter());
		// The listener reports only later changes, so the current state is applied once here to
		// bring the UI in line.
		manageUI(RaldeFenHID.getState());
	}


	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {		
		SystemKeyboardSupport.onKeyMultiple(layout, keyCode, repeatCount, event);
		// Modifier toggles are reset after each forwarded event.
		mToggleButtons.resetModifiers(true);
		// Returning true keeps the system from also acting on the event.
		return true; //consume all
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is the only key not forwarded. Every other key, volume keys included, goes to the
		// device and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //back closes the fullscreen keyboard
			finish();
		} else {
			SystemKeyboardSupport.onKeyDown(layout, mToggleButtons.getModifiers(), keyCode, event);
			mToggleButtons.resetModifiers(true);
		}
		return true; //consume all
	}	




}
