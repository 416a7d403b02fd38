// Replacement for com.raldefen.api.hid.KeyboardReport, written from the app's calls.
package com.raldefen.api.hid;

public class KeyboardReport {
	/** Boot keyboard report: modifiers, reserved byte, six keys. */
	final byte[] bytes;

	public KeyboardReport(byte modifiers, byte key) {
		bytes = new byte[] {modifiers, 0, key, 0, 0, 0, 0, 0};
	}
}
