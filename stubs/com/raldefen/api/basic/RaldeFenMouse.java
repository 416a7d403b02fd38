// Replacement for com.raldefen.api.basic.RaldeFenMouse, written from the app's calls.
package com.raldefen.api.basic;

public class RaldeFenMouse {
	/** Buttons: 1 left, 2 right, 4 middle; dx, dy and wheel are signed. */
	public static void customReport(byte buttons, byte dx, byte dy, byte wheel) {
		RaldeFenHID.send(RaldeFenHID.MOUSE, String.format("HID mouse buttons=%02x", buttons) + " x=" + dx + " y=" + dy
				+ " wheel=" + wheel, null, RaldeFenHID.PERIOD);
	}

	public static void click(byte buttons, int count) {
		synchronized (RaldeFenHID.class) {
			for (int i = 0; i < count; i++) {
				customReport(buttons, (byte) 0, (byte) 0, (byte) 0);
				customReport((byte) 0, (byte) 0, (byte) 0, (byte) 0);
			}
		}
	}

	/** "L", "R", "M" or a combination such as "LR"; "none" for no button. No digits, so saved clicks parse back. */
	public static String buttonsToString(byte buttons) {
		String s = ((buttons & 1) != 0 ? "L" : "") + ((buttons & 2) != 0 ? "R" : "") + ((buttons & 4) != 0 ? "M" : "");
		return s.length() > 0 ? s : "none";
	}
}
