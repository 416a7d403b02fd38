/*
 * Turns Android key events into HID keyboard actions, sent through RaldeFenKeyboard or the
 * layout's type method, and records each sent action in MacroRecorder. The main path is onKeyDown.
 * It skips modifier keys, lets specialKey send non-character keys as fixed usage IDs, types
 * printable characters the layout can produce, and hands the remaining keys to otherKey, which
 * maps the physical key code. The modifier byte from the caller is OR-ed with Ctrl, Shift and Alt
 * bits read from the event by getEventModifiers. On every path, nothing is sent or recorded unless
 * RaldeFenHID reports state 4.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.KeyEvent;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

public class SystemKeyboardSupport {

	protected static byte nextModifier = 0;	
	public static boolean canAutoEnableFullScreen = false;
	
	/**
	 * Sends one press-and-release of a usage ID the caller has already resolved, then records the
	 * same modifier and usage pair so a macro replays exactly that key.
	 */
	public static void onPress(final KeyboardLayout layout, byte modifiers, byte keyUsageId) {
		//state 4: RaldeFen is ready
		if (RaldeFenHID.getState() == 4) {
			RaldeFenKeyboard.pressAndRelease(modifiers, keyUsageId);
			MacroRecorder.keyboardPressReleaseAction(modifiers, keyUsageId);
		}
	}
	
	public static void onKeyMultiple(final KeyboardLayout layout, int keyCode, int repeatCount, KeyEvent event) {
		// Only a KEYCODE_UNKNOWN event with ACTION_MULTIPLE carries a whole character string
		// through getCharacters; other multiple-key events fall through and nothing happens.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
				String s = event.getCharacters();
		        // Nothing is typed or recorded unless RaldeFen is ready, so input arriving while
		        // it is disconnected is dropped, not queued.
		        if (RaldeFenHID.getState() == 4) {
		        	layout.type(s);
		        	// Recorded with a zero modifier byte, matching the type call above, which
		        	// passes no modifiers.
		        	MacroRecorder.stringAction(s, (byte)0);
		        }				
			}
		}
	
	}
	

	/**
	 * Builds a modifier byte with bit 1 for Ctrl, 2 for Shift and 4 for Alt, each set only when
	 * the key is held and its flag is true. For example, Ctrl and Shift held with shiftMod false
	 * gives 1. Below API 11 the Ctrl bit is never set, because isCtrlPressed is not called there.
	 */
	@SuppressLint("NewApi") 
	private static byte getEventModifiers(KeyEvent event, boolean ctrlMod, boolean shiftMod, boolean altMod) {	//isCtrlPressed() is not available before Android 3.0 (API 11)
		byte modifier = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if ( (event.isCtrlPressed()) && (ctrlMod) ) {
				// Plain assignment is enough because modifier is still 0 at this point.
				modifier = 1;
			}		
		}
		if ( (event.isShiftPressed()) && (shiftMod) ) {
			modifier |= 2;
		}
		if ( (event.isAltPressed()) && (altMod) ) {
			modifier |= 4;
		}	
		return modifier;
	}    

	
	public static void onKeyDown(final KeyboardLayout layout, byte modifiers, int keyCode, KeyEvent event) {
		// A modifier key sends nothing by itself; its state reaches the host through the modifier
		// bits of the next non-modifier key.
		if (KeyEvent.isModifierKey(keyCode)) {
			return;
		}
		
		// This check runs before the character lookup, so Space, Tab and Enter, which also have
		// Unicode characters, go out as fixed usage IDs with all event modifiers.
		if (specialKey(event, keyCode, modifiers)) {
			return;
		}
		
		// getUnicodeChar applies the event's meta state, so Shift with the A key gives 'A'. A key
		// with no printable character gives 0.
		char ch = (char) event.getUnicodeChar();

		boolean ok = false;
		// A positive result from either table counts as the layout being able to produce ch.
		if (KeyboardLayout.getScanCode(layout.getLUT(), ch) > 0) {
			ok = true;
		} else if (KeyboardLayout.findDeadKey(layout.getDeadkeyLUT(), ch) > 0) {
			//we treat deadkey as valid key (because there is an accented character in layout)  
			ok = true;
		}
		
		if (ok) {
			// Shift is left out because ch already reflects it; Ctrl and Alt are not part of ch,
			// so their bits are added to the typed character.
			byte eventModifiers = getEventModifiers(event, true, false, true);
			eventModifiers |= modifiers;
			
			String s = "" + ch;
	        if (RaldeFenHID.getState() == 4) {
	        	layout.type(s, eventModifiers);
	        	MacroRecorder.stringAction(s, eventModifiers);
	        }
			
		} else {
			// Characters the layout cannot produce fall back to a mapping by physical key code.
			otherKey(event, keyCode, modifiers);
		}
	}
	/* ------------------------------------------------------------------------ */
	private static boolean specialKey(KeyEvent event, int keyCode, byte modifiers) {
		// Maps keys without a printable character to fixed usage IDs: Enter to 40, Left arrow to
		// 80, and F1 to F12 onto 58 to 69. If keyCode is not listed, k stays 0, nothing is sent
		// and false is returned, so onKeyDown goes on to the character path.
		boolean processed = true;
		byte k = 0;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER: 		
				k = 40; 
				break; 
					
			case KeyEvent.KEYCODE_DEL: 			
				k = 42; 
				break; 		//android calls this action 'DEL' (it is 'backspace' action)
			case KeyEvent.KEYCODE_FORWARD_DEL:	
				k = 76; 	
				break; 	//android calls this action 'forward DEL' (it is 'delete' action)
			case KeyEvent.KEYCODE_ESCAPE: 		
				k = 41; 
				break; 	
			case KeyEvent.KEYCODE_TAB: 			
				k = 43; 
				break; 
			case KeyEvent.KEYCODE_SPACE: 		
				k = 44; 
				break; 
					
			case KeyEvent.KEYCODE_DPAD_LEFT: 	
				k = 80; 	
				break; 
			case KeyEvent.KEYCODE_DPAD_DOWN: 	
				k = 81;	
				break; 
			case KeyEvent.KEYCODE_DPAD_UP: 		
				k = 82; 
				break; 
			case KeyEvent.KEYCODE_DPAD_RIGHT: 	
				k = 79; 	
				break; 
					
			case KeyEvent.KEYCODE_F1: 		
				k = 58;  	
				break;	
			case KeyEvent.KEYCODE_F2: 		
				k = 59;  	
				break;	
			case KeyEvent.KEYCODE_F3: 		
				k = 60;  	
				break;	
			case KeyEvent.KEYCODE_F4: 		
				k = 61;  	
				break;	
			case KeyEvent.KEYCODE_F5: 		
				k = 62;  	
				break;	
			case KeyEvent.KEYCODE_F6: 		
				k = 63;  	
				break;	
			case KeyEvent.KEYCODE_F7: 		
				k = 64;  	
				break;	
			case KeyEvent.KEYCODE_F8: 		
				k = 65;  	
				break;	
			case KeyEvent.KEYCODE_F9: 		
				k = 66;  	
				break;	
			case KeyEvent.KEYCODE_F10: 		
				k = 67;  	
				break;	
			case KeyEvent.KEYCODE_F11: 		
				k = 68;	
				break;	
			case KeyEvent.KEYCODE_F12: 		
				k = 69;	
				break;
						
			case KeyEvent.KEYCODE_INSERT: 			
				k = 73; 		
				break;
				
			case KeyEvent.KEYCODE_MOVE_HOME: 		
				k = 74; 		
				break;				
			case KeyEvent.KEYCODE_MOVE_END: 		
				k = 77; 		
				break;
			case KeyEvent.KEYCODE_PAGE_UP: 			
				k = 75; 	
				break;
			case KeyEvent.KEYCODE_PAGE_DOWN: 		
				k = 78; 	
				break;
				
			case KeyEvent.KEYCODE_BREAK: 			
				k = 72; 		
				break; 	
			case KeyEvent.KEYCODE_SYSRQ: 			
				k = 70; 	
				break; 
			case KeyEvent.KEYCODE_SCROLL_LOCK: 		
				k = 71; 	
				break;
			case KeyEvent.KEYCODE_CAPS_LOCK: 		
				k = 57; 		
				break;
			case KeyEvent.KEYCODE_NUM_LOCK: 		
				k = 83;	 	
				break;
		}			
		
		
		if (k > 0) {
			// All three event modifiers are taken, because these keys have no character that could
			// already hold Shift. For example, Shift+Tab sends modifier 2 with usage 43.
			byte eventModifiers = getEventModifiers(event, true , true, true);
			eventModifiers |= modifiers;
			if (RaldeFenHID.getState() == 4) {
				RaldeFenKeyboard.pressAndRelease(eventModifiers, k);
				MacroRecorder.keyboardPressReleaseAction(eventModifiers, k);
	        }			
		} else { 
			processed = false;
		}
		
		return processed;
	}
		
	
	
	/* ------------------------------------------------------------------------ */
	private static boolean otherKey(KeyEvent event, int keyCode, byte modifiers) {
		// Fallback that maps a physical key code to a usage ID for letters, digits and punctuation
		// keys. KEYCODE_A to KEYCODE_Z map to 4 to 29, and digits 1 to 9 map to 30 to 38 with 0
		// last at 39.
		boolean processed = true;
		byte k = 0;
		switch (keyCode) {
			case KeyEvent.KEYCODE_A: k = 4; break; 
			case KeyEvent.KEYCODE_B: k = 5; break; 
			case KeyEvent.KEYCODE_C: k = 6; break; 
			case KeyEvent.KEYCODE_D: k = 7; break; 
			case KeyEvent.KEYCODE_E: k = 8; break; 
			case KeyEvent.KEYCODE_F: k = 9; break; 
			case KeyEvent.KEYCODE_G: k = 10; break; 
			case KeyEvent.KEYCODE_H: k = 11; break; 
			case KeyEvent.KEYCODE_I: k = 12; break; 
			case KeyEvent.KEYCODE_J: k = 13; break; 
			case KeyEvent.KEYCODE_K: k = 14; break; 
			case KeyEvent.KEYCODE_L: k = 15; break; 
			case KeyEvent.KEYCODE_M: k = 16; break; 
			case KeyEvent.KEYCODE_N: k = 17; break; 
			case KeyEvent.KEYCODE_O: k = 18; break; 
			case KeyEvent.KEYCODE_P: k = 19; break; 
			case KeyEvent.KEYCODE_Q: k = 20; break; 
			case KeyEvent.KEYCODE_R: k = 21; break; 
			case KeyEvent.KEYCODE_S: k = 22; break; 
			case KeyEvent.KEYCODE_T: k = 23; break; 
			case KeyEvent.KEYCODE_U: k = 24; break; 
			case KeyEvent.KEYCODE_V: k = 25; break; 
			case KeyEvent.KEYCODE_W: k = 26; break; 
			case KeyEvent.KEYCODE_X: k = 27; break; 
			case KeyEvent.KEYCODE_Y: k = 28; break; 
			case KeyEvent.KEYCODE_Z: k = 29; break; 
				
			case KeyEvent.KEYCODE_1: k = 30; break; 	
			case KeyEvent.KEYCODE_2: k = 31; break; 	
			case KeyEvent.KEYCODE_3: k = 32; break; 	
			case KeyEvent.KEYCODE_4: k = 33; break; 	
			case KeyEvent.KEYCODE_5: k = 34; break; 	
			case KeyEvent.KEYCODE_6: k = 35; break; 	
			case KeyEvent.KEYCODE_7: k = 36; break; 	
			case KeyEvent.KEYCODE_8: k = 37; break; 	
			case KeyEvent.KEYCODE_9: k = 38; break; 	
			case KeyEvent.KEYCODE_0: k = 39; break; 
				
			case KeyEvent.KEYCODE_PERIOD: 		k = 55; 		break; 
			case KeyEvent.KEYCODE_COMMA: 		k = 54; 		break;
			case KeyEvent.KEYCODE_MINUS: 		k = 45; 		break;
			case KeyEvent.KEYCODE_EQUALS: 		k = 46; 		break;
			case KeyEvent.KEYCODE_SEMICOLON: 	k = 51; 	break;

			
			case KeyEvent.KEYCODE_APOSTROPHE: 	k = 52; 	break;
			case KeyEvent.KEYCODE_GRAVE: 		k = 53; break;
			case KeyEvent.KEYCODE_SLASH: 		k = 56; 		break;
			case KeyEvent.KEYCODE_BACKSLASH: 	k = 49; 	break;
			case KeyEvent.KEYCODE_LEFT_BRACKET: k = 47; 	break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET: k = 48; 	break;
				
			// An unlisted key leaves k at 0, so nothing is sent and false is returned.
			default: processed = false;
		}					
		
		if (k > 0) {
			// Shift is included here because the raw key code, unlike the character path, does not
			// hold the shift state.
			byte eventModifiers = getEventModifiers(event, true , true, true);
			eventModifiers |= modifiers;
			if (RaldeFenHID.getState() == 4) {
				RaldeFenKeyboard.pressAndRelease(eventModifiers, k);
				MacroRecorder.keyboardPressReleaseAction(eventModifiers, k);
	        }			
		} else {
			processed = false;
		}
		return processed;
	}
	
	
}
