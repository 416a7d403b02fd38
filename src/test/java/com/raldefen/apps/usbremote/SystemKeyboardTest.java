/*
 * Checks the Keyb tab in system keyboard mode and the full-screen keyboard it opens.
 * Hardware-style key events are dispatched at the window's decor view, then the HID reports, the
 * toggle states and whether activities finish are compared. Modifier toggles are checked in both
 * settings: auto-release after one key, and staying on. The soft keyboard's visibility is read
 * through the InputMethodManager shadow.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ToggleButton;

import org.junit.Test;

import java.util.Arrays;

/** The Keyb tab in system keyboard mode (SystemKeyboardActivity) and the full-screen keyboard it starts. */
public class SystemKeyboardTest extends AppTestBase {

	/** A key pressed on the phone's keyboard, as Android hands it to the focused window. */
	private static void pressKey(Activity a, int code, int meta) {
		// KeyEvent(downTime, eventTime, action, code, repeat, metaState): a down and an up are
		// dispatched, then pending tasks run, so each call yields one press and one release
		// report.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		idle();
	}

	private SystemKeyboardActivity systemKeyboard() {
		// The mode pref is set before the tab opens so that the Keyb tab is a
		// SystemKeyboardActivity.
		setPref("settings_keyboard_mode", "SYSTEM");
		return connectedTab("Keyb");
	}

	@Test
	public void typedCharactersAndSpecialKeysReachThePC() {
		SystemKeyboardActivity s = systemKeyboard();
		pressKey(s, KeyEvent.KEYCODE_A, 0);
		pressKey(s, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
		pressKey(s, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
		pressKey(s, KeyEvent.KEYCODE_ENTER, 0);
		// An ACTION_MULTIPLE event carrying the string "ok" is typed as 'o' (0x12) then 'k'
		// (0x0e).
		s.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, "ok", 0, 0));
		idle();
		// 'a' is usage 4, Shift gives modifier 2, Tab is 0x2b and Enter is 0x28, each followed by
		// a release.
		assertEquals(Arrays.asList(keyReport(0, 4), keyReport(0, 0), keyReport(2, 4), keyReport(0, 0), keyReport(2, 0x2b), keyReport(0, 0),
				keyReport(0, 0x28), keyReport(0, 0), keyReport(0, 0x12), keyReport(0, 0), keyReport(0, 0x0e), keyReport(0, 0)), reports());
	}

	@Test
	public void modifierTogglesApplyToTheNextKeyOrGoOutAlone() {
		SystemKeyboardActivity s = systemKeyboard();
		ToggleButton ctrl = (ToggleButton) s.findViewById(R.id.toggleButtonCtrl);
		tap(s, R.id.toggleButtonCtrl);
		assertTrue(ctrl.isChecked());
		pressKey(s, KeyEvent.KEYCODE_C, 0);
		assertFalse(ctrl.isChecked());	// released after one key
		assertEquals(Arrays.asList(keyReport(1, 6), keyReport(0, 0)), reports());
		tap(s, R.id.toggleButtonShift);
		tap(s, R.id.toggleButtonShift);	// toggled off within a second: Shift alone
		// A long click sends GUI alone.
		s.findViewById(R.id.toggleButtonGui).performLongClick();
		tap(s, R.id.toggleButtonCtx);
		// The expected reports are Shift alone (modifier 2), GUI alone (modifier 8), then the
		// context menu key as usage 0x65.
		assertEquals(Arrays.asList(keyReport(2, 0), keyReport(0, 0), keyReport(8, 0), keyReport(0, 0), keyReport(0, 0x65), keyReport(0, 0)), reports());
		// with auto-release off, a toggle stays on for the next keys
		setPref("settings_keyb_custom_release_modifiers", false);
		// Leaving the tab and coming back makes it pick up the changed pref.
		tab("Mouse");
		tab("Keyb");
		reports();
		tap(s, R.id.toggleButtonAlt);
		pressKey(s, KeyEvent.KEYCODE_F4, 0);
		pressKey(s, KeyEvent.KEYCODE_F4, 0);
		// Alt (modifier 4) stays applied to both F4 presses (0x3d).
		assertEquals(Arrays.asList(keyReport(4, 0x3d), keyReport(0, 0), keyReport(4, 0x3d), keyReport(0, 0)), reports());
	}

	/** Issue 31, find 5: Back on the tab does its normal job (it leaves the app) and sends nothing to the PC. */
	@Test
	public void backLeavesTheApp() {
		SystemKeyboardActivity s = systemKeyboard();
		// Back finishes MainActivity and sends no report.
		pressKey(s, KeyEvent.KEYCODE_BACK, 0);
		assertTrue(main.isFinishing());
		assertTrue(reports().isEmpty());
	}

	@Test
	public void fullScreenKeyboardTypesAndClosesOnBack() {
		SystemKeyboardActivity s = systemKeyboard();
		click(s, R.id.buttonSystemKeyboardFullScreen);
		FSKeyboardActivity fs = startedActivity(FSKeyboardActivity.class);
		reports();
		tap(fs, R.id.toggleButtonAltGr);
		pressKey(fs, KeyEvent.KEYCODE_Q, 0);
		pressKey(fs, KeyEvent.KEYCODE_DPAD_LEFT, 0);
		pressKey(fs, KeyEvent.KEYCODE_BACK, 0);
		assertTrue(fs.isFinishing());
		// AltGr is right Alt (modifier 0x40) on 'q' (0x14). Left Arrow (0x50) goes out without it,
		// because the toggle released after one key.
		assertEquals(Arrays.asList(keyReport(0x40, 0x14), keyReport(0, 0), keyReport(0, 0x50), keyReport(0, 0)), reports());
		click(fs, R.id.buttonFSKeyboardFunctionKeys);
		// Function keys opened from the full-screen keyboard carry the "fullscreen" extra set to
		// true.
		assertTrue(startedIntent(FunctionKeysActivity.class).getBooleanExtra("fullscreen", false));
	}

	@Test
	public void fullScreenKeyboardClosesWithTheSoftKeyboardWhenSet() {
		setPref("settings_fullscreen_autoclose", true);
		click(systemKeyboard(), R.id.buttonSystemKeyboardFullScreen);
		FSKeyboardActivity fs = startedActivity(FSKeyboardActivity.class);
		// The first click shows the soft keyboard. The second hides it and, with autoclose on,
		// finishes the activity.
		click(fs, R.id.buttonFSKeyboardShowKeyboard);
		assertFalse(fs.isFinishing());
		click(fs, R.id.buttonFSKeyboardShowKeyboard);
		assertTrue(fs.isFinishing());
	}

	@Test
	public void fullScreenMouseAreaEndsAboveTheSoftKeyboard() {
		click(systemKeyboard(), R.id.buttonSystemKeyboardFullScreen);
		FSKeyboardActivity fs = startedActivity(FSKeyboardActivity.class);
		click(fs, R.id.buttonFSKeyboardShowKeyboard);
		View mouse = fs.findViewById(R.id.relativeLayoutMouse);
		int[] loc = new int[2];
		mouse.getLocationOnScreen(loc);
		// Once the soft keyboard shows, the mouse area's bottom edge must lie more than 100 px
		// above the bottom of the window.
		assertTrue(loc[1] + mouse.getHeight() < fs.getWindow().getDecorView().getHeight() - 100);
	}

	@Test
	public void leavingTheTabHidesTheSoftKeyboardWhenSet() {
		setPref("settings_keyb_system_auto_hide_keyboard", true);
		systemKeyboard();
		// With auto-hide on, the soft keyboard is visible on the tab and is hidden once the Mouse
		// tab is selected.
		assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		tab("Mouse");
		assertFalse(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
	}
}
