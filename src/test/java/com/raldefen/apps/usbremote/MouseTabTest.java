/*
 * Drives the Mouse tab with synthetic touches and button taps and compares the HID reports sent.
 * mouse() formats relative reports, and touch-screen mode sends touch lines. Each touch is
 * followed by 30 ms of looper time, and longer idleFor calls test the tap timing. The last two
 * tests set touch-screen mode and a ratio pref before the tab opens, then measure the pad's
 * laid-out size.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The Mouse tab (MouseActivity, MouseSupport, MousePadView). MouseSupport reads the time with
 * System.currentTimeMillis(); instrumented, it reads the looper's clock, so idleFor lets time pass.
 */
public class MouseTabTest extends AppTestBase {

	/**
	 * Builds the report text: buttons as two hex digits, then the signed x, y and wheel values.
	 */
	private static String mouse(int buttons, int x, int y, int wheel) {
		return String.format("HID mouse buttons=%02x x=%d y=%d wheel=%d", buttons, x, y, wheel);
	}

	/** One touch event at x, y on the view, then 30 ms pass (the app drops samples with no time between them). */
	private static void touchThenWait(Activity a, int id, int action, float x, float y) {
		touch(a, id, action, x, y);
		idleFor(30);
	}

	@Test
	public void dragOnThePadMovesThePointer() {
		MouseActivity m = connectedTab("Mouse");
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_DOWN, 50, 50);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_MOVE, 60, 50);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_MOVE, 70, 45);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_MOVE, 65, 60);
		// Moves report deltas from the previous move. The first move after down gives 0,0, then
		// 60,50 to 70,45 gives 10,-5, and 70,45 to 65,60 gives -5,15.
		assertEquals(Arrays.asList(mouse(0, 0, 0, 0), mouse(0, 10, -5, 0), mouse(0, -5, 15, 0)), reports());
	}

	@Test
	public void tapThenQuickTapClicksAndASlowTapDoesNot() {
		MouseActivity m = connectedTab("Mouse");
		// Two quick taps produce one click, a press then a release, and the first tap alone sends
		// nothing.
		for (int i = 0; i < 2; i++) {
			touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_DOWN, 50, 50);
			touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_UP, 50, 50);
		}
		assertEquals(Arrays.asList(mouse(1, 0, 0, 0), mouse(0, 0, 0, 0)), reports());
		// After 600 ms a single tap sends nothing.
		idleFor(600);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_DOWN, 50, 50);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(Arrays.asList(), reports());
	}

	@Test
	public void scrollStripTurnsTheWheel() {
		MouseActivity m = connectedTab("Mouse");
		touchThenWait(m, R.id.viewMouseScroll, MotionEvent.ACTION_DOWN, 10, 60);
		touchThenWait(m, R.id.viewMouseScroll, MotionEvent.ACTION_MOVE, 10, 30);
		touchThenWait(m, R.id.viewMouseScroll, MotionEvent.ACTION_MOVE, 10, 45);
		touchThenWait(m, R.id.viewMouseScroll, MotionEvent.ACTION_UP, 10, 45);
		// Wheel steps take the sign opposite to the drag: here 30 px up gives 10 and 15 px down
		// gives -5, and the up sends nothing.
		assertEquals(Arrays.asList(mouse(0, 0, 0, 10), mouse(0, 0, 0, -5)), reports());
	}

	@Test
	public void buttonsPressAndReleaseLeftMiddleAndRight() {
		MouseActivity m = connectedTab("Mouse");
		tap(m, R.id.buttonMouseL);
		tap(m, R.id.buttonMouseM);
		tap(m, R.id.buttonMouseR);
		// The HID button bits are left 1, right 2 and middle 4, and each press is followed by a
		// release.
		assertEquals(Arrays.asList(mouse(1, 0, 0, 0), mouse(0, 0, 0, 0), mouse(4, 0, 0, 0), mouse(0, 0, 0, 0),
				mouse(2, 0, 0, 0), mouse(0, 0, 0, 0)), reports());
	}

	@Test
	public void touchScreenModeSendsAbsoluteTouches() {
		MouseActivity m = connectedTab("Mouse");
		// The configure view switches to touch-screen mode, saves it and shows a toast.
		click(m, R.id.viewMouseConfigure);
		assertEquals("touchscreen", prefs().getString("settings_mouse_mode", null));
		assertEquals(app.getString(R.string.mousepad_mode_touch_screen), ShadowToast.getTextOfLatestToast());
		View pad = m.findViewById(R.id.viewMousePad);
		int w = pad.getWidth(), h = pad.getHeight();
		// Absolute coordinates scale to 0..10000. The expectation uses the same integer division,
		// so with h = 101 the centre is 10000 * 50 / 101 = 4950.
		String y = " y=" + 10000 * (h / 2) / h;
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_MOVE, w / 2, h / 2);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_MOVE, w - 1, h / 2);	// stretched: the edge is reached early
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_UP, w - 1, h / 2);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_DOWN, w - 1, h / 2);
		touchThenWait(m, R.id.viewMousePad, MotionEvent.ACTION_UP, w - 1, h / 2);
		click(m, R.id.viewMouseConfigure);	// back to mouse mode: the pointer leaves
		assertEquals("mouse", prefs().getString("settings_mouse_mode", null));
		// The edge at w - 1 already reports x = 10000, and tip=1 marks a touch held on the pad.
		// Switching back to mouse mode sends an out report at the last point.
		assertEquals(Arrays.asList("HID touch tip=0 x=" + 10000 * (w / 2) / w + y, "HID touch tip=0 x=10000" + y,
				"HID touch tip=1 x=10000" + y, "HID touch tip=0 x=10000" + y, "HID touch out x=10000" + y), reports());
	}

	@Test
	public void touchScreenPadTakesTheRatioOfTheSettings() {
		prefs().edit().putString("settings_mouse_mode", "touchscreen").putFloat("settings_mouse_ratio", 1.78f).commit();
		View pad = tab("Mouse").findViewById(R.id.viewMousePad);
		// In touch-screen mode the pad's width over height matches settings_mouse_ratio within
		// 0.01.
		assertEquals(1.78f, pad.getWidth() / (float) pad.getHeight(), 0.01f);
	}

	@Test
	public void padKeepsTheRatioWhenTheHeightLimitsIt() {
		// A ratio of 0.5 makes the pad tall, so the height limits it. The ratio must still hold
		// there, and on the Keyb tab's pad with 1.78.
		prefs().edit().putString("settings_mouse_mode", "touchscreen").putFloat("settings_mouse_ratio", 0.5f).putBoolean("settings_keyboard_show_mousepad", true).commit();
		View pad = tab("Mouse").findViewById(R.id.viewMousePad);
		assertEquals(0.5f, pad.getWidth() / (float) pad.getHeight(), 0.01f);
		prefs().edit().putFloat("settings_mouse_ratio", 1.78f).commit();
		pad = tab("Keyb").findViewById(R.id.viewKeyboardMousePad);
		assertEquals(1.78f, pad.getWidth() / (float) pad.getHeight(), 0.01f);
	}
}
