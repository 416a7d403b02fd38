// Replacement for com.raldefen.api.basic.RaldeFenTouchScreen, written from the app's calls.
package com.raldefen.api.basic;

public class RaldeFenTouchScreen {
	/** Pointer in range at x, y (0..10000 from the top left); tipSwitch while touching. */
	public static void moveTouchPointer(boolean tipSwitch, int x, int y) {
		RaldeFenHID.send(RaldeFenHID.TOUCH, "HID touch tip=" + (tipSwitch ? 1 : 0) + " x=" + x + " y=" + y, null, RaldeFenHID.PERIOD);
	}

	/** Pointer out of range at x, y, which releases it. */
	public static void goOutOfRange(int x, int y) {
		RaldeFenHID.send(RaldeFenHID.TOUCH, "HID touch out x=" + x + " y=" + y, null, RaldeFenHID.PERIOD);
	}
}
