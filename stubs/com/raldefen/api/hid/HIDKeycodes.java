// Replacement for com.raldefen.api.hid.HIDKeycodes, written from the app's calls.
package com.raldefen.api.hid;

public class HIDKeycodes {
	// HID usages 0x28 to 0x39
	private static final String[] KEYS_28 = {"Enter", "Esc", "Backspace", "Tab", "Space", "-", "=", "[", "]",
			"\\", "#", ";", "'", "`", ",", ".", "/", "Caps Lock"};
	// HID usages 0x46 to 0x65
	private static final String[] KEYS_46 = {"Print Screen", "Scroll Lock", "Pause", "Insert", "Home", "Page Up",
			"Delete", "End", "Page Down", "Right", "Left", "Down", "Up", "Num Lock", "Num /", "Num *", "Num -",
			"Num +", "Num Enter", "Num 1", "Num 2", "Num 3", "Num 4", "Num 5", "Num 6", "Num 7", "Num 8", "Num 9",
			"Num 0", "Num .", "ISO \\", "Menu"};
	// modifier bits 0 to 7
	private static final String[] MODIFIERS = {"Ctrl", "Shift", "Alt", "GUI", "RCtrl", "RShift", "AltGr", "RGUI"};

	/** Name of a HID keyboard usage. */
	public static String keyToString(byte key) {
		int k = key & 0xff;
		if (k == 0) {
			return "None";
		} else if (k >= 0x04 && k <= 0x1D) {
			return String.valueOf((char) ('A' + k - 0x04));
		} else if (k >= 0x1E && k <= 0x27) {
			return String.valueOf((k - 0x1D) % 10);
		} else if (k >= 0x28 && k <= 0x39) {
			return KEYS_28[k - 0x28];
		} else if (k >= 0x3A && k <= 0x45) {
			return "F" + (k - 0x39);
		} else if (k >= 0x46 && k <= 0x65) {
			return KEYS_46[k - 0x46];
		}
		return String.format("0x%02x", k);
	}

	/** The set bits of a modifier byte joined with "+", e.g. "Ctrl+Alt". */
	public static String modifiersToString(byte modifiers) {
		String s = "";
		for (int i = 0; i < 8; i++) {
			if ((modifiers & (1 << i)) != 0) {
				s += (s.length() > 0 ? "+" : "") + MODIFIERS[i];
			}
		}
		return s.length() > 0 ? s : "None";
	}
}
