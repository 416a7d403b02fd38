/*
 * Turns taps on on-screen Esc, function, editing, arrow and modifier buttons into keyboard reports
 * for RaldeFenKeyboard, and records each report with MacroRecorder. Every button shares one click
 * listener and one touch listener, and both map the tapped view to a modifier bit or a key code. A
 * preference read in onResume picks the mode: with realKeyboard true, touch down and touch up each
 * send a report built from held-modifier flags and one held key; otherwise each click sends one
 * press-and-release. The HID state listener is registered in onResume and removed in onPause, and
 * the buttons are enabled only while that state is 4.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raldefen.api.RaldeFenKeyboardListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

/**
 * Screen with function, navigation and modifier keys sent to the RaldeFen as HID keyboard
 * reports. It listens for connection state, which enables or disables the keys, and for keyboard
 * LEDs, which it ignores.
 */
public class FunctionKeysActivity extends Activity implements RaldeFenStateListener, RaldeFenKeyboardListener{
	
	/**
	 * Its gravity is set in onResume from the "settings_keyboard_position" preference, which
	 * places the whole key block on screen.
	 */
	private RelativeLayout relativeLayoutFunctionKeys;
	
	private Button buttonFunctionEsc;
	private Button buttonFunctionF1;
	private Button buttonFunctionF2;
	private Button buttonFunctionF3;
	private Button buttonFunctionF4;
	private Button buttonFunctionpPrintScreen;

	private Button buttonFunctionTab;
	private Button buttonFunctionF5;
	private Button buttonFunctionF6;
	private Button buttonFunctionF7;
	private Button buttonFunctionF8;
	private Button buttonFunctionpScrollLock;

	private Button buttonFunctionCapsLock;
	private Button buttonFunctionF9;
	private Button buttonFunctionF10;
	private Button buttonFunctionF11;
	private Button buttonFunctionF12;
	private Button buttonFunctionPauseBreak;

	private Button buttonFunctionInsert;
	private Button buttonFunctionDelete;
	private Button buttonFunctionHome;
	private Button buttonFunctionEnd;
	private Button buttonFunctionPageUp;
	private Button buttonFunctionPageDown;

	private Button buttonFunctionSpace;
	private Button buttonFunctionBackspace;
	private Button buttonFunctionEnter;
	private Button buttonFunctionLeft;
	private Button buttonFunctionRight;
	private Button buttonFunctionUp;
	private Button buttonFunctionDown;

	private Button buttonFunctionShift;
	private Button buttonFunctionAlt;
	private Button buttonFunctionCtrl;
    private Button buttonFunctionGui;
    private Button buttonFunctionCtx;
    
    private Button buttonFunctionAltGr;

    /**
     * One instance of each listener serves every button, and they tell buttons apart by comparing
     * the received view with the fields above. A new button therefore needs a field, both
     * listeners in onCreate, an entry in getKeys or getModifier, an entry in onClick and a line in
     * manageUI.
     */
    private KeyOnClickListener mKeyOnClickListener = new KeyOnClickListener();
    private KeyOnTouchListener mKeyOnTouchListener = new KeyOnTouchListener();
    

	/**
	 * True by default and when the press-mode preference is 0 or does not parse. Then buttonTouch
	 * sends a report on every touch down and up, so keys can be held. False leaves sending to
	 * KeyOnClickListener, which sends one press-and-release per click.
	 */
	private boolean realKeyboard;
    
    //modifiers used with realKeyboard
    private boolean modifierShift;
    /**
     * Each flag is set on its button's touch down and cleared on its touch up in both modes. The
     * flags are only combined into a report when realKeyboard is true.
     */
    private boolean modifierCtrl;
    private boolean modifierAlt;
    private boolean modifierAltGr;
    private boolean modifierGUI;
	/**
	 * The one non-modifier key code currently held, or 0 when none is held. Pressing a second key
	 * while one is held replaces this value, and releasing any non-modifier key resets it to 0.
	 */
	private byte pressedKey;
    
	/**
	 * Sets up the window features, inflates the layout, then looks up each button and gives it
	 * both shared listeners; nothing is sent to the device here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title bar in landscape orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// The boolean "fullscreen" intent extra, false when absent, hides the title and sets the
		// window's fullscreen flag in any orientation.
		if (getIntent().getBooleanExtra("fullscreen", false)){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Window features must be requested before this call, because requesting a feature after
		// content is added throws, so both checks above must stay in front of it.
		setContentView(R.layout.activity_function_keys);

		
		relativeLayoutFunctionKeys = (RelativeLayout) findViewById(R.id.relativeLayoutFunctionKeys);
		
		// The touch listener drives the hold mode and the click listener drives the
		// press-and-release mode; every button gets both, and the mode check happens inside them.
		buttonFunctionEsc = (Button) findViewById(R.id.buttonFunctionEsc);
		buttonFunctionEsc.setOnClickListener(mKeyOnClickListener);
		buttonFunctionEsc.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF1 = (Button) findViewById(R.id.buttonFunctionF1);
		buttonFunctionF1.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF1.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF2 = (Button) findViewById(R.id.buttonFunctionF2);
		buttonFunctionF2.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF2.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF3 = (Button) findViewById(R.id.buttonFunctionF3);
		buttonFunctionF3.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF3.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF4 = (Button) findViewById(R.id.buttonFunctionF4);
		buttonFunctionF4.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF4.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionpPrintScreen = (Button) findViewById(R.id.buttonFunctionpPrintScreen);
		buttonFunctionpPrintScreen.setOnClickListener(mKeyOnClickListener);
		buttonFunctionpPrintScreen.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionTab = (Button) findViewById(R.id.buttonFunctionTab);
		buttonFunctionTab.setOnClickListener(mKeyOnClickListener);
		buttonFunctionTab.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF5 = (Button) findViewById(R.id.buttonFunctionF5);
		buttonFunctionF5.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF5.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF6 = (Button) findViewById(R.id.buttonFunctionF6);
		buttonFunctionF6.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF6.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF7 = (Button) findViewById(R.id.buttonFunctionF7);
		buttonFunctionF7.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF7.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF8 = (Button) findViewById(R.id.buttonFunctionF8);
		buttonFunctionF8.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF8.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionpScrollLock = (Button) findViewById(R.id.buttonFunctionpScrollLock);
		buttonFunctionpScrollLock.setOnClickListener(mKeyOnClickListener);
		buttonFunctionpScrollLock.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionCapsLock = (Button) findViewById(R.id.buttonFunctionCapsLock);
		buttonFunctionCapsLock.setOnClickListener(mKeyOnClickListener);
		buttonFunctionCapsLock.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF9 = (Button) findViewById(R.id.buttonFunctionF9);
		buttonFunctionF9.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF9.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF10 = (Button) findViewById(R.id.buttonFunctionF10);
		buttonFunctionF10.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF10.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF11 = (Button) findViewById(R.id.buttonFunctionF11);
		buttonFunctionF11.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF11.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionF12 = (Button) findViewById(R.id.buttonFunctionF12);
		buttonFunctionF12.setOnClickListener(mKeyOnClickListener);
		buttonFunctionF12.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionPauseBreak = (Button) findViewById(R.id.buttonFunctionPauseBreak);
		buttonFunctionPauseBreak.setOnClickListener(mKeyOnClickListener);
		buttonFunctionPauseBreak.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionInsert = (Button) findViewById(R.id.buttonFunctionInsert);
		buttonFunctionInsert.setOnClickListener(mKeyOnClickListener);
		buttonFunctionInsert.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionDelete = (Button) findViewById(R.id.buttonFunctionDelete);
		buttonFunctionDelete.setOnClickListener(mKeyOnClickListener);
		buttonFunctionDelete.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionHome = (Button) findViewById(R.id.buttonFunctionHome);
		buttonFunctionHome.setOnClickListener(mKeyOnClickListener);
		buttonFunctionHome.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionEnd = (Button) findViewById(R.id.buttonFunctionEnd);
		buttonFunctionEnd.setOnClickListener(mKeyOnClickListener);
		buttonFunctionEnd.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionPageUp = (Button) findViewById(R.id.buttonFunctionPageUp);
		buttonFunctionPageUp.setOnClickListener(mKeyOnClickListener);
		buttonFunctionPageUp.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionPageDown = (Button) findViewById(R.id.buttonFunctionPageDown);
		buttonFunctionPageDown.setOnClickListener(mKeyOnClickListener);
		buttonFunctionPageDown.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionSpace = (Button) findViewById(R.id.buttonFunctionSpace);
		buttonFunctionSpace.setOnClickListener(mKeyOnClickListener);
		buttonFunctionSpace.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionBackspace = (Button) findViewById(R.id.buttonFunctionBackspace);
		buttonFunctionBackspace.setOnClickListener(mKeyOnClickListener);
		buttonFunctionBackspace.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionEnter = (Button) findViewById(R.id.buttonFunctionEnter);
		buttonFunctionEnter.setOnClickListener(mKeyOnClickListener);
		buttonFunctionEnter.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionLeft = (Button) findViewById(R.id.buttonFunctionLeft);
		buttonFunctionLeft.setOnClickListener(mKeyOnClickListener);
		buttonFunctionLeft.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionRight = (Button) findViewById(R.id.buttonFunctionRight);
		buttonFunctionRight.setOnClickListener(mKeyOnClickListener);
		buttonFunctionRight.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionUp = (Button) findViewById(R.id.buttonFunctionUp);
		buttonFunctionUp.setOnClickListener(mKeyOnClickListener);
		buttonFunctionUp.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionDown = (Button) findViewById(R.id.buttonFunctionDown);
		buttonFunctionDown.setOnClickListener(mKeyOnClickListener);
		buttonFunctionDown.setOnTouchListener(mKeyOnTouchListener);
		
		// Ctx is handled as an ordinary key with code 101 in both key tables, not as a modifier,
		// even though it is wired next to the modifier buttons.
		buttonFunctionCtx = (Button) findViewById(R.id.buttonFunctionCtx);
		buttonFunctionCtx.setOnClickListener(mKeyOnClickListener);
		buttonFunctionCtx.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionShift = (Button) findViewById(R.id.buttonFunctionShift);
		buttonFunctionShift.setOnClickListener(mKeyOnClickListener);
		buttonFunctionShift.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionAlt = (Button) findViewById(R.id.buttonFunctionAlt);
		buttonFunctionAlt.setOnClickListener(mKeyOnClickListener);
		buttonFunctionAlt.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionCtrl = (Button) findViewById(R.id.buttonFunctionCtrl);
		buttonFunctionCtrl.setOnClickListener(mKeyOnClickListener);
		buttonFunctionCtrl.setOnTouchListener(mKeyOnTouchListener);
		
		buttonFunctionGui = (Button) findViewById(R.id.buttonFunctionGui);
		buttonFunctionGui.setOnClickListener(mKeyOnClickListener);
		buttonFunctionGui.setOnTouchListener(mKeyOnTouchListener);
		
		// AltGr is the only right-side modifier here and maps to bit 0x40; the other four use the
		// left-side bits.
		buttonFunctionAltGr = (Button) findViewById(R.id.buttonFunctionAltGr);
		buttonFunctionAltGr.setOnClickListener(mKeyOnClickListener);
		buttonFunctionAltGr.setOnTouchListener(mKeyOnTouchListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so state changes and LED updates reach this
		// screen only while it is in the foreground.
		RaldeFenKeyboard.addKeyboardListener(this);
		RaldeFenHID.addStateListener(this);
		
		// Preferences are read again on every resume, so changes made in settings take effect as
		// soon as the user comes back to this screen.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		USBRemoteUtils.keepScreenOn(sharedPref, this.getWindow());
		USBRemoteUtils.setGravity(sharedPref, "settings_keyboard_position", relativeLayoutFunctionKeys);
		
		// The press mode is stored as a string. "0" keeps realKeyboard true and any other number,
		// such as "1", sets it false. Text that does not parse throws inside the try, is printed,
		// and leaves realKeyboard true.
		realKeyboard = true;
		try{
			int mode = Integer.parseInt(sharedPref.getString("settings_keyboard_press_mode", "0"));		
			if (mode != 0){
				realKeyboard = false;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		// Applies the current state at once, because a state change that happened while paused was
		// not delivered to onStateChanged.
		manageUI(RaldeFenHID.getState());
		
		//show keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the soft keyboard's visibility rather than only showing it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume, so no keyboard or state callbacks arrive while the activity is paused.
		RaldeFenKeyboard.removeKeyboardListener(this);
		RaldeFenHID.removeStateListener(this);
	}

	/**
	 * Returns the modifier bit for a modifier button and 0 for any other view. Since v matches at
	 * most one button, exactly one bit is set for a modifier, and the switch statements in
	 * buttonTouch rely on that.
	 */
	private byte getModifier(View v){
		byte modifier = 0;
		if (v.equals(buttonFunctionAlt)){
			modifier = 0x04; //left alt
		}
		if (v.equals(buttonFunctionCtrl)){
			modifier |= 0x01; //left ctrl
		}
		if (v.equals(buttonFunctionShift)){
			modifier |= 0x02; //left shift
		}
		if (v.equals(buttonFunctionGui)){
			modifier |= 0x08; //left gui
		}
		if (v.equals(buttonFunctionAltGr)){
			modifier |= 0x40; //right alt (alt gr)
		}
		return modifier;
	}
	
	//HID usage codes
	private byte getKeys(View v){
		// Returns the key code for a non-modifier button, or 0 for modifier buttons and unknown
		// views, which buttonTouch treats as no key. The same mapping is repeated in
		// KeyOnClickListener.onClick, so a change here must be made there too.
		byte key = 0;
		// These are independent ifs rather than an else-if chain; because a view equals at most
		// one button, at most one assignment runs.
		if (v.equals(buttonFunctionEsc)){
			key = 41;
		}
		if (v.equals(buttonFunctionF1)){
			key = 58;
		}
		if (v.equals(buttonFunctionF2)){
			key = 59;
		}
		if (v.equals(buttonFunctionF3)){
			key = 60;
		}
		if (v.equals(buttonFunctionF4)){
			key = 61;
		}
		if (v.equals(buttonFunctionpPrintScreen)){
			key = 70;
		}
		
		if (v.equals(buttonFunctionTab)){
			key = 43;
		}
		if (v.equals(buttonFunctionF5)){
			key = 62;
		}
		if (v.equals(buttonFunctionF6)){
			key = 63;
		}
		if (v.equals(buttonFunctionF7)){
			key = 64;
		}
		if (v.equals(buttonFunctionF8)){
			key = 65;
		}
		if (v.equals(buttonFunctionpScrollLock)){
			key = 71;
		}
		
		if (v.equals(buttonFunctionCapsLock)){
			key = 57;
		}
		if (v.equals(buttonFunctionF9)){
			key = 66;
		}
		if (v.equals(buttonFunctionF10)){
			key = 67;
		}
		if (v.equals(buttonFunctionF11)){
			key = 68;
		}
		if (v.equals(buttonFunctionF12)){
			key = 69;
		}
		if (v.equals(buttonFunctionPauseBreak)){
			key = 72;
		}
		
		if (v.equals(buttonFunctionInsert)){
			key = 73;
		}
		if (v.equals(buttonFunctionDelete)){
			key = 76;
		}
		if (v.equals(buttonFunctionHome)){
			key = 74;
		}
		if (v.equals(buttonFunctionEnd)){
			key = 77;
		}
		if (v.equals(buttonFunctionPageUp)){
			key = 75;
		}
		if (v.equals(buttonFunctionPageDown)){
			key = 78;
		}
		
		if (v.equals(buttonFunctionEnter)){
			key = 40;
		}
		if (v.equals(buttonFunctionSpace)){
			key = 44;
		}
		if (v.equals(buttonFunctionBackspace)){
			key = 42;
		}
		if (v.equals(buttonFunctionCtx)){
			key = 101;
		}
		if (v.equals(buttonFunctionLeft)){
			key = 80;
		}
		if (v.equals(buttonFunctionRight)){
			key = 79;
		}
		if (v.equals(buttonFunctionUp)){
			key = 82;
		}
		if (v.equals(buttonFunctionDown)){
			key = 81;
		}
		return key;
	}

	/**
	 * Called for every touch on every button, in both modes. Only ACTION_DOWN and ACTION_UP change
	 * anything; moves and other actions are ignored. Each updates a modifier flag or pressedKey
	 * and then, only when realKeyboard is true, sends and records a report.
	 */
	private void buttonTouch(View v, MotionEvent event){
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN){
			byte mod = getModifier(v);
			byte key = getKeys(v);
			boolean report = false;
            // Each case matches one single-bit value from getModifier; a combined value would
            // match no case and set no flag.
            if (mod != 0){
                switch (mod){
                    case 0x04:
                    	modifierAlt = true;
                        break;
                    case 0x08: 
                    	modifierGUI = true;
                        break;
                    case 0x02: 
                    	modifierShift = true;
                        break;
                    case 0x01:
                    	modifierCtrl = true;
                        break;
                    case 0x40: 
                        modifierAltGr = true;
                        break;
                }
                report = true;
            }
            // With Ctrl already held, touching F5 gives mod 0 and key 62, so pressedKey becomes 62
            // and report is set.
            if (key != 0){
            	pressedKey = key;
                report = true;
            }
            if (realKeyboard){
            	if (report){
            		// The byte is rebuilt from all five flags, not just the touched button's bit,
            		// so modifiers held on other buttons stay in the report. For example, Ctrl and
            		// Shift held gives 0x01 | 0x02 = 0x03.
            		byte modifiers = 0;
                    if (modifierAlt){
                    	modifiers = 0x04;
                    }
                    if (modifierAltGr){
                        modifiers |= 0x40;
                    }
                    if (modifierCtrl){
                    	modifiers |= 0x01;
                    }
                    if (modifierShift){
                    	modifiers |= 0x02;
                    }
                    if (modifierGUI){
                    	modifiers |= 0x08;
                    }
                    // Only pressedKey is passed as a key code; the five trailing byte arguments
                    // are always zero. Continuing the F5 example, this sends modifiers 0x01 with
                    // key 62.
                    RaldeFenKeyboard.customReport(modifiers, pressedKey, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    // The macro recorder gets exactly the modifier byte and key that were just
                    // sent, once per touch down.
                    MacroRecorder.keyboardAction(modifiers, pressedKey);
            	}
            }
		}
		// Release mirrors press: the button's flag is cleared, or pressedKey is set to 0, before
		// the byte is rebuilt, so the report shows only what is still held. Releasing F5 while
		// Ctrl is held sends modifiers 0x01 with key 0.
		if (event.getAction() == android.view.MotionEvent.ACTION_UP){
			byte mod = getModifier(v); //alt, shift, ctrl, gui...
			byte key = getKeys(v); //"normal": enter, tab and all function keys
			boolean report = false;
			if (mod != 0){
                switch (mod){
                    case 0x04:
                    	modifierAlt = false;
                        break;
                    case 0x08: 
                    	modifierGUI = false;
                        break;
                    case 0x02: 
                    	modifierShift = false;
                        break;
                    case 0x01:
                    	modifierCtrl = false;
                        break;
                    case 0x40: 
                        modifierAltGr = false;
                        break;
                }
				report = true;
			} 
			if (key != 0){
				// Cleared whichever key is released, even if another key touched later is still
				// down.
				pressedKey = 0;
                report = true;
			}
			// In press-and-release mode the flags and pressedKey are still updated above, but
			// nothing is sent from here.
			if (realKeyboard){
				if (report){
					byte modifiers = 0;
                    if (modifierAlt){
                    	modifiers = 0x04;
                    }
                    if (modifierAltGr){
                        modifiers |= 0x40;
                    }
                    if (modifierCtrl){
                    	modifiers |= 0x01;
                    }
                    if (modifierShift){
                    	modifiers |= 0x02;
                    }
                    if (modifierGUI){
                    	modifiers |= 0x08;
                    }
                    RaldeFenKeyboard.customReport(modifiers, pressedKey, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    MacroRecorder.keyboardAction(modifiers, pressedKey);
				}
			}
		}
	}
	
	
//*** State ***
	@Override
	public void onStateChanged(int newState) {
		// The state is read again from RaldeFenHID rather than taken from newState.
		manageUI(RaldeFenHID.getState());
	}

//*** Keyboard ***
	@Override
	public void onLEDsChanged(boolean isNumLockOn, boolean isCapsLockOn, boolean isScrollLockOn) {}

	
//*** UI ***
	private void manageUI(int currentState){
		// Only state 4 enables the buttons; any other value disables all of them, and disabled
		// buttons no longer take taps.
		boolean en;
		//4: ready
		if (currentState == 4) {
			en = true;
		} else {
			en = false;
		}
		buttonFunctionEsc.setEnabled(en);
		buttonFunctionF1.setEnabled(en);
		buttonFunctionF2.setEnabled(en);
		buttonFunctionF3.setEnabled(en);
		buttonFunctionF4.setEnabled(en);
		buttonFunctionpPrintScreen.setEnabled(en);

		buttonFunctionTab.setEnabled(en);
		buttonFunctionF5.setEnabled(en);
		buttonFunctionF6.setEnabled(en);
		buttonFunctionF7.setEnabled(en);
		buttonFunctionF8.setEnabled(en);
		buttonFunctionpScrollLock.setEnabled(en);

		buttonFunctionCapsLock.setEnabled(en);
		buttonFunctionF9.setEnabled(en);
		buttonFunctionF10.setEnabled(en);
		buttonFunctionF11.setEnabled(en);
		buttonFunctionF12.setEnabled(en);
		buttonFunctionPauseBreak.setEnabled(en);

		buttonFunctionInsert.setEnabled(en);
		buttonFunctionDelete.setEnabled(en);
		buttonFunctionHome.setEnabled(en);
		buttonFunctionEnd.setEnabled(en);
		buttonFunctionPageUp.setEnabled(en);
		buttonFunctionPageDown.setEnabled(en);

		buttonFunctionSpace.setEnabled(en);
		buttonFunctionBackspace.setEnabled(en);
		buttonFunctionEnter.setEnabled(en);
		buttonFunctionLeft.setEnabled(en);
		buttonFunctionRight.setEnabled(en);
		buttonFunctionUp.setEnabled(en);
		buttonFunctionDown.setEnabled(en);
		
		// The list covers the same buttons wired in onCreate; a button left out here would stay
		// enabled when the state is not 4.
		buttonFunctionShift.setEnabled(en);
		buttonFunctionAlt.setEnabled(en);
		buttonFunctionCtrl.setEnabled(en);
		buttonFunctionGui.setEnabled(en);
		buttonFunctionCtx.setEnabled(en);
		buttonFunctionAltGr.setEnabled(en);
	
	}


    /**
     * Click handler for press-and-release mode. It does nothing when realKeyboard is true, since
     * buttonTouch has already sent that touch's reports.
     */
    private class KeyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

            // realKeyboard can change only in onResume, so the mode is fixed while the screen is
            // showing.
            if (!realKeyboard){
                byte modifier = 0;
                byte key = 0;

                // Modifiers come from which modifier buttons are in the pressed state when the
                // click arrives, not from the modifier flags, so a modifier must be held down
                // while another button is tapped. Holding Shift and Ctrl while tapping Tab gives
                // modifier 0x03 with key 43.
                if (buttonFunctionAlt.isPressed()){
                    modifier = 0x04; //left alt
                }
                if (buttonFunctionCtrl.isPressed()){
                    modifier |= 0x01; //left ctrl
                }
                if (buttonFunctionShift.isPressed()){
                    modifier |= 0x02; //left shift
                }
                if (buttonFunctionGui.isPressed()){
                    modifier |= 0x08; //left gui
                }
                if (buttonFunctionAltGr.isPressed()){
                    modifier |= 0x40; //right alt (alt gr)
                }


                // Same codes as getKeys, written as an else-if chain. A view not listed here,
                // including any modifier button, leaves key at 0.
                if (v.equals(buttonFunctionEsc)){
                    key = 41;
                } else if (v.equals(buttonFunctionF1)){
                    key = 58;
                } else if (v.equals(buttonFunctionF2)){
                    key = 59;
                } else if (v.equals(buttonFunctionF3)){
                    key = 60;
                } else if (v.equals(buttonFunctionF4)){
                    key = 61;
                } else if (v.equals(buttonFunctionpPrintScreen)){
                    key = 70;
                } else if (v.equals(buttonFunctionTab)){
                    key = 43;
                } else if (v.equals(buttonFunctionF5)){
                    key = 62;
                } else if (v.equals(buttonFunctionF6)){
                    key = 63;
                } else if (v.equals(buttonFunctionF7)){
                    key = 64;
                } else if (v.equals(buttonFunctionF8)){
                    key = 65;
                } else if (v.equals(buttonFunctionpScrollLock)){
                    key = 71;
                } else if (v.equals(buttonFunctionCapsLock)){
                    key = 57;
                } else if (v.equals(buttonFunctionF9)){
                    key = 66;
                } else if (v.equals(buttonFunctionF10)){
                    key = 67;
                } else if (v.equals(buttonFunctionF11)){
                    key = 68;
                } else if (v.equals(buttonFunctionF12)){
                    key = 69;
                } else if (v.equals(buttonFunctionPauseBreak)){
                    key = 72;
                } else if (v.equals(buttonFunctionInsert)){
                    key = 73;
                } else if (v.equals(buttonFunctionDelete)){
                    key = 76;
                } else if (v.equals(buttonFunctionHome)){
                    key = 74;
                } else if (v.equals(buttonFunctionEnd)){
                    key = 77;
                } else if (v.equals(buttonFunctionPageUp)){
                    key = 75;
                } else if (v.equals(buttonFunctionPageDown)){
                    key = 78;
                } else if (v.equals(buttonFunctionEnter)){
                    key = 40;
                } else if (v.equals(buttonFunctionSpace)){
                    key = 44;
                } else if (v.equals(buttonFunctionBackspace)){
                    key = 42;
                } else if (v.equals(buttonFunctionCtx)){
                    key = 101;
                } else if (v.equals(buttonFunctionLeft)){
                    key = 80;
                } else if (v.equals(buttonFunctionRight)){
                    key = 79;
                } else if (v.equals(buttonFunctionUp)){
                    key = 82;
                } else if (v.equals(buttonFunctionDown)){
                    key = 81;
                }

                // Called for every click in this mode, even when key is 0, so tapping a modifier
                // button alone sends its modifier bits with no key.
                RaldeFenKeyboard.pressAndRelease(modifier, key);
                // The same modifier and key pair is recorded as one press-and-release step.
                MacroRecorder.keyboardPressReleaseAction(modifier, key);
            }
		}		
	}

    /**
     * Forwards every touch event on every button to buttonTouch.
     */
    private class KeyOnTouchListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
        @Override
		public boolean onTouch(View v, MotionEvent event) {
			buttonTouch(v, event);
			// Returning false leaves the event unconsumed, so the button still handles it itself.
			// That keeps its pressed state, which onClick reads through isPressed, and its click,
			// which reaches KeyOnClickListener.
			return false;
		}	
	}
}
