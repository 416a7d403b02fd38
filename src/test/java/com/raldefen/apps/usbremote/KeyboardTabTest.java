/*
 * Drives the Keyb tab, the function-key screen it starts and the Num tab with touches, taps and
 * clicks, then compares the keyboard and consumer reports RaldeFenHID recorded. reports() waits
 * for the queues to drain and clears the list, so each assertion covers only what was sent since
 * its previous call. keyReport(mod, key) builds the expected line; in these tests mod 1 is Ctrl, 2
 * Shift and 4 Alt.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

/** The Keyb tab's own keyboard (KeyboardActivity), the function-key screen it starts, and the Num tab. */
public class KeyboardTabTest extends AppTestBase {

	@Test
	public void holdModeKeepsModifierDownWhileKeysArePressed() {
		KeyboardActivity k = connectedTab("Keyb");
		assertEquals("h", text(k, R.id.buttonH));
		touch(k, R.id.buttonShift, MotionEvent.ACTION_DOWN);
		assertEquals("H", text(k, R.id.buttonH));
		tap(k, R.id.buttonH);
		touch(k, R.id.buttonShift, MotionEvent.ACTION_UP);
		tap(k, R.id.buttonI);
		assertEquals(Arrays.asList(keyReport(2, 0), keyReport(2, 0x0b), keyReport(2, 0), keyReport(0, 0), keyReport(0, 0x0c),
				keyReport(0, 0)), reports());
	}

	@Test
	public void clickModeSendsHeldModifiersWithTheKeyAndSwallowsTheModifierAfterACombo() {
		setPref("settings_keyboard_press_mode", "1");
		KeyboardActivity k = connectedTab("Keyb");
		touch(k, R.id.buttonCtrl, MotionEvent.ACTION_DOWN);
		idleFor(150);
		tap(k, R.id.buttonC);
		touch(k, R.id.buttonCtrl, MotionEvent.ACTION_UP);
		// In click mode the held Ctrl goes out only with C, as 01/06, and lifting Ctrl after that
		// combo sends no report of its own.
		assertEquals(Arrays.asList(keyReport(1, 6), keyReport(0, 0)), reports());
		tap(k, R.id.buttonCtrl);	// a lone modifier after no combo goes out
		assertEquals(Arrays.asList(keyReport(1, 0), keyReport(0, 0)), reports());
		// a long press holds the key until the finger lifts
		touch(k, R.id.buttonA, MotionEvent.ACTION_DOWN);
		idleFor(1000);
		// After 1000 ms the A key is down with no release yet; the release arrives only on
		// ACTION_UP.
		assertEquals(Arrays.asList(keyReport(0, 4)), reports());
		touch(k, R.id.buttonA, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(keyReport(0, 0)), reports());
	}

	@Test
	public void specialRowsFollowTheSettingAndSwapChangesTheSwitchableRow() {
		// The value uses the '|'-joined form of MultiSelectListPreference; rows left out of it,
		// Media and Pun here, are hidden.
		setPref("settings_keyboard_rows", "Lock|Fn|Nav|Num|Switch");
		KeyboardActivity k = connectedTab("Keyb");
		assertEquals(View.VISIBLE, k.findViewById(R.id.linearLayoutKeyboardExtraFn1).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.linearLayoutKeyboardExtraMedia).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.linearLayoutKeyboardExtraPun).getVisibility());
		tap(k, R.id.buttonExtraLockCaps);
		assertEquals(Arrays.asList(keyReport(0, 0x39), keyReport(0, 0)), reports());
		assertEquals("H", text(k, R.id.buttonH));	// the host's Caps Lock LED
		tap(k, R.id.buttonExtraFnF12);
		tap(k, R.id.buttonExtraNavEsc);
		tap(k, R.id.buttonExtraNum0);
		tap(k, R.id.buttonSpecial1);
		for (int i = 0; i < 3; i++) {
			click(k, R.id.buttonSwap);
		}
		assertEquals("F1", text(k, R.id.buttonSpecial1));
		tap(k, R.id.buttonSpecial1);
		// In order: F12 (45), Esc (29), the Num row's 0 (27), the first special key before
		// swapping (1e), then F1 (3a) after three swaps.
		assertEquals(Arrays.asList(keyReport(0, 0x45), keyReport(0, 0), keyReport(0, 0x29), keyReport(0, 0), keyReport(0, 0x27),
				keyReport(0, 0), keyReport(0, 0x1e), keyReport(0, 0), keyReport(0, 0x3a), keyReport(0, 0)), reports());
		// a long press goes back one set, and from the first to the last (Ins, Del, ...)
		for (int i = 0; i < 4; i++) {
			k.findViewById(R.id.buttonSwap).performLongClick();
		}
		idle();
		assertEquals("Ins", text(k, R.id.buttonSpecial1));
		tap(k, R.id.buttonSpecial1);
		assertEquals(Arrays.asList(keyReport(0, 0x49), keyReport(0, 0)), reports());
	}

	@Test
	public void mediaRowSendsConsumerKeys() {
		setPref("settings_keyboard_rows", "Media");
		KeyboardActivity k = connectedTab("Keyb");
		click(k, R.id.buttonExtraMedia2);
		click(k, R.id.buttonExtraMedia7);
		// Each code is followed by a 0000 release, here for the second and seventh media buttons.
		assertEquals(consumer(0xcd, 0xe9), reports());
	}

	@Test
	public void functionKeysScreenSendsKeysWithModifiers() {
		KeyboardActivity k = connectedTab("Keyb");
		click(k, R.id.buttonFunction);
		FunctionKeysActivity f = startedActivity(FunctionKeysActivity.class);
		touch(f, R.id.buttonFunctionAlt, MotionEvent.ACTION_DOWN);
		tap(f, R.id.buttonFunctionF4);
		touch(f, R.id.buttonFunctionAlt, MotionEvent.ACTION_UP);
		// Alt (4) stays in the F4 report (3d) and in its release, and only lifting Alt clears it.
		assertEquals(Arrays.asList(keyReport(4, 0), keyReport(4, 0x3d), keyReport(4, 0), keyReport(0, 0)), reports());
	}

	@Test
	public void numTabSendsKeypadKeys() {
		NumericalActivity n = tab("Num");
		// The keypad starts disabled because tab() opens it without connecting; connect() enables
		// it.
		assertFalse(n.findViewById(R.id.buttonNum7).isEnabled());
		connect();
		assertTrue(n.findViewById(R.id.buttonNum7).isEnabled());
		tap(n, R.id.buttonNum7);
		tap(n, R.id.buttonNumEnter);
		// Keypad 7 is 5f and keypad Enter is 58, not the main-row codes.
		assertEquals(Arrays.asList(keyReport(0, 0x5f), keyReport(0, 0), keyReport(0, 0x58), keyReport(0, 0)), reports());
	}
}
