package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The Keyb tab's own keyboard (KeyboardActivity), the function-key screen it starts, and the Num tab. */
public class KeyboardTabTest extends AppTestBase {

	private static void touch(Activity a, int id, int action) {
		View v = a.findViewById(id);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	private void prefs(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	private KeyboardActivity keyboard() {
		connect();
		return tab("Keyb");
	}

	@Test
	public void holdModeKeepsModifierDownWhileKeysArePressed() {
		KeyboardActivity k = keyboard();
		assertEquals("h", ((TextView) k.findViewById(R.id.buttonH)).getText().toString());
		touch(k, R.id.buttonShift, MotionEvent.ACTION_DOWN);
		assertEquals("H", ((TextView) k.findViewById(R.id.buttonH)).getText().toString());
		tap(k, R.id.buttonH);
		touch(k, R.id.buttonShift, MotionEvent.ACTION_UP);
		tap(k, R.id.buttonI);
		assertEquals(Arrays.asList(keyReport(2, 0), keyReport(2, 0x0b), keyReport(2, 0), keyReport(0, 0), keyReport(0, 0x0c),
				keyReport(0, 0)), reports());
	}

	@Test
	public void clickModeSendsHeldModifiersWithTheKeyAndSwallowsTheModifierAfterACombo() {
		prefs("settings_keyboard_press_mode", "1");
		KeyboardActivity k = keyboard();
		touch(k, R.id.buttonCtrl, MotionEvent.ACTION_DOWN);
		idleFor(150);
		tap(k, R.id.buttonC);
		touch(k, R.id.buttonCtrl, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(keyReport(1, 6), keyReport(0, 0)), reports());
		tap(k, R.id.buttonCtrl);	// a lone modifier after no combo goes out
		assertEquals(Arrays.asList(keyReport(1, 0), keyReport(0, 0)), reports());
		// a long press holds the key until the finger lifts
		touch(k, R.id.buttonA, MotionEvent.ACTION_DOWN);
		idleFor(1000);
		assertEquals(Arrays.asList(keyReport(0, 4)), reports());
		touch(k, R.id.buttonA, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(keyReport(0, 0)), reports());
	}

	@Test
	public void specialRowsFollowTheSettingAndSwapChangesTheSwitchableRow() {
		prefs("settings_keyboard_rows", "Lock|Fn|Nav|Num|Switch");
		KeyboardActivity k = keyboard();
		assertEquals(View.VISIBLE, k.findViewById(R.id.linearLayoutKeyboardExtraFn1).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.linearLayoutKeyboardExtraMedia).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.linearLayoutKeyboardExtraPun).getVisibility());
		tap(k, R.id.buttonExtraLockCaps);
		assertEquals(Arrays.asList(keyReport(0, 0x39), keyReport(0, 0)), reports());
		assertEquals("H", ((TextView) k.findViewById(R.id.buttonH)).getText().toString());	// the host's Caps Lock LED
		tap(k, R.id.buttonExtraFnF12);
		tap(k, R.id.buttonExtraNavEsc);
		tap(k, R.id.buttonExtraNum0);
		tap(k, R.id.buttonSpecial1);
		for (int i = 0; i < 3; i++) {
			click(k, R.id.buttonSwap);
		}
		assertEquals("F1", ((TextView) k.findViewById(R.id.buttonSpecial1)).getText().toString());
		tap(k, R.id.buttonSpecial1);
		assertEquals(Arrays.asList(keyReport(0, 0x45), keyReport(0, 0), keyReport(0, 0x29), keyReport(0, 0), keyReport(0, 0x27),
				keyReport(0, 0), keyReport(0, 0x1e), keyReport(0, 0), keyReport(0, 0x3a), keyReport(0, 0)), reports());
		// a long press goes back one set, and from the first to the last (Ins, Del, ...)
		for (int i = 0; i < 4; i++) {
			k.findViewById(R.id.buttonSwap).performLongClick();
		}
		idle();
		assertEquals("Ins", ((TextView) k.findViewById(R.id.buttonSpecial1)).getText().toString());
		tap(k, R.id.buttonSpecial1);
		assertEquals(Arrays.asList(keyReport(0, 0x49), keyReport(0, 0)), reports());
	}

	@Test
	public void mediaRowSendsConsumerKeys() {
		prefs("settings_keyboard_rows", "Media");
		KeyboardActivity k = keyboard();
		click(k, R.id.buttonExtraMedia2);
		click(k, R.id.buttonExtraMedia7);
		assertEquals(Arrays.asList("HID consumer 00cd", "HID consumer 0000", "HID consumer 00e9", "HID consumer 0000"), reports());
	}

	@Test
	public void functionKeysScreenSendsKeysWithModifiers() {
		KeyboardActivity k = keyboard();
		click(k, R.id.buttonFunction);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FunctionKeysActivity.class.getName(), started.getComponent().getClassName());
		FunctionKeysActivity f = Robolectric.buildActivity(FunctionKeysActivity.class, started).setup().get();
		idle();
		touch(f, R.id.buttonFunctionAlt, MotionEvent.ACTION_DOWN);
		tap(f, R.id.buttonFunctionF4);
		touch(f, R.id.buttonFunctionAlt, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(keyReport(4, 0), keyReport(4, 0x3d), keyReport(4, 0), keyReport(0, 0)), reports());
	}

	@Test
	public void numTabSendsKeypadKeys() {
		NumericalActivity n = tab("Num");
		assertFalse(n.findViewById(R.id.buttonNum7).isEnabled());
		connect();
		assertTrue(n.findViewById(R.id.buttonNum7).isEnabled());
		tap(n, R.id.buttonNum7);
		tap(n, R.id.buttonNumEnter);
		assertEquals(Arrays.asList(keyReport(0, 0x5f), keyReport(0, 0), keyReport(0, 0x58), keyReport(0, 0)), reports());
	}
}
