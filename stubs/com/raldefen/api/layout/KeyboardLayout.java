// Replacement for com.raldefen.api.layout.KeyboardLayout, written from the app's calls.
package com.raldefen.api.layout;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.hid.HIDTransaction;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyboard layouts of the host. getLUT() is indexed by PC set-1 scan code: column 0 is 1 where Caps
 * Lock acts as Shift, columns 1 to 3 the base, Shift and AltGr characters (0 = none), 4 and 5 unused.
 * getFastLUT() rows are {character, scan code, modifiers, dead key scan code, dead key modifiers} for
 * every character type() can produce; getDeadkeyLUT() rows are {dead key, base, composed}.
 */
public class KeyboardLayout {
	private static final String[] CODES = {"en-US", "de-DE"};
	private static final String[] NAMES = {"English (US)", "German (Germany)"};
	// Per layout: rows of keys, each the first scan code (hex), then the base, Shift and AltGr
	// characters of the keys from there on, by position; ' ' = none.
	private static final String[][][] KEYS = {
		{
			{"02", "1234567890-=", "!@#$%^&*()_+", ""},
			{"10", "qwertyuiop[]", "QWERTYUIOP{}", ""},
			{"1E", "asdfghjkl;'`", "ASDFGHJKL:\"~", ""},
			{"2B", "\\zxcvbnm,./", "|ZXCVBNM<>?", ""},
			{"56", "\\", "|", ""},
		},
		{
			{"02", "1234567890ß´", "!\"§$%&/()=?`", " ²³   {[]}\\"},
			{"10", "qwertzuiopü+", "QWERTZUIOPÜ*", "@ €        ~"},
			{"1E", "asdfghjklöä^", "ASDFGHJKLÖÄ°", ""},
			{"2B", "#yxcvbnm,.-", "'YXCVBNM;:_", "       µ"},
			{"56", "<", ">", "|"},
		},
	};
	// Per layout: each dead key followed by the combining mark it adds
	private static final String[] DEAD_KEYS = {"", "^\u0302´\u0301`\u0300"};
	private static final String DEAD_BASES = " aeiouyAEIOUY";	//' ': the dead key's own character
	private static final int[] MODIFIERS = {0, 0, 0x02, 0x40};	//by LUT column: none, Shift, AltGr

	// set-1 scan codes of HID usages 0x04 (a) to 0x45 (F12)
	private static final int[] SCAN_CODES = {
		0x1E, 0x30, 0x2E, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26, 0x32, 0x31, 0x18, 0x19,	//a..p
		0x10, 0x13, 0x1F, 0x14, 0x16, 0x2F, 0x11, 0x2D, 0x15, 0x2C,	//q..z
		0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B,	//1..0
		0x1C, 0x01, 0x0E, 0x0F, 0x39, 0x0C, 0x0D, 0x1A, 0x1B, 0x2B, 0x2B, 0x27, 0x28, 0x29, 0x33, 0x34, 0x35,	//Enter../
		0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x44, 0x57, 0x58	//Caps Lock, F1..F12
	};

	private static final KeyboardLayout[] LAYOUTS = {new KeyboardLayout(0), new KeyboardLayout(1)};

	private final int[][] lut = new int[0x80][6];
	private final int[][] fastLut;
	private final int[][] deadkeyLut;

	private KeyboardLayout(int index) {
		for (String[] row : KEYS[index]) {
			int scan = Integer.parseInt(row[0], 16);
			for (int i = 0; i < row[1].length(); i++) {
				for (int col = 1; col <= 3; col++) {
					char c = i < row[col].length() ? row[col].charAt(i) : ' ';
					lut[scan + i][col] = c == ' ' ? 0 : c;
				}
			}
		}
		lut[0x39][1] = ' ';
		lut[0x39][2] = ' ';
		for (int[] k : lut) {
			if (Character.isLetter(k[1]) && Character.toUpperCase(k[1]) == k[2]) {
				k[0] = 1;
			}
		}

		Map<Integer, int[]> fast = new LinkedHashMap<Integer, int[]>();
		fast.put((int) '\n', new int[] {'\n', 0x1C, 0, 0, 0});
		fast.put((int) '\t', new int[] {'\t', 0x0F, 0, 0, 0});
		for (int scan = 1; scan < lut.length; scan++) {
			for (int col = 1; col <= 3; col++) {
				int c = lut[scan][col];
				if (c != 0 && !fast.containsKey(c)) {
					fast.put(c, new int[] {c, scan, MODIFIERS[col], 0, 0});
				}
			}
		}
		List<int[]> dead = new ArrayList<int[]>();
		String deadKeys = DEAD_KEYS[index];
		for (int d = 0; d < deadKeys.length(); d += 2) {
			char deadKey = deadKeys.charAt(d);
			int[] dk = fast.get((int) deadKey);
			for (char base : DEAD_BASES.toCharArray()) {
				String s = base == ' ' ? String.valueOf(deadKey) : Normalizer.normalize("" + base + deadKeys.charAt(d + 1), Normalizer.Form.NFC);
				int[] b = fast.get((int) base);
				if (s.length() == 1) {
					dead.add(new int[] {deadKey, base, s.charAt(0)});
					fast.put((int) s.charAt(0), new int[] {s.charAt(0), b[1], b[2], dk[1], dk[2]});
				}
			}
		}
		fastLut = fast.values().toArray(new int[0][]);
		deadkeyLut = dead.toArray(new int[0][]);
	}

	/** The layout with this code, ignoring case; en-US if there is none. */
	public static KeyboardLayout getLayout(String code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equalsIgnoreCase(code)) {
				return LAYOUTS[i];
			}
		}
		return LAYOUTS[0];
	}

	/** Display names, in the order of getLayoutCodes(). */
	public static CharSequence[] getLayoutNames(boolean flag) {
		return NAMES.clone();
	}

	public static CharSequence[] getLayoutCodes() {
		return CODES.clone();
	}

	/** PC set-1 scan code of a HID keyboard usage; 0 if none. */
	public static int hidToScanCode(byte hidUsage) {
		int u = hidUsage & 0xff;
		if (u == 0x64) {
			return 0x56;
		}
		return u >= 0x04 && u <= 0x45 ? SCAN_CODES[u - 0x04] : 0;
	}

	private static byte scanCodeToHid(int scan) {
		for (int u = 0x04; u <= 0x64; u++) {
			if (hidToScanCode((byte) u) == scan) {
				return (byte) u;
			}
		}
		return 0;
	}

	/** Scan code of the key that gives c, by any modifiers; 0 if none. */
	public static int getScanCode(int[][] lut, char c) {
		if (c != 0) {
			for (int scan = 1; scan < lut.length; scan++) {
				for (int col = 1; col < lut[scan].length; col++) {
					if (lut[scan][col] == c) {
						return scan;
					}
				}
			}
		}
		return 0;
	}

	/** The dead key that gives c, or 0 if none. */
	public static int findDeadKey(int[][] deadkeyLut, char c) {
		for (int[] row : deadkeyLut) {
			if (row[2] == c) {
				return row[0];
			}
		}
		return 0;
	}

	public int[][] getLUT() {
		return lut;
	}

	public int[][] getFastLUT() {
		return fastLut;
	}

	public int[][] getDeadkeyLUT() {
		return deadkeyLut;
	}

	/** The character of a key; Caps Lock acts as Shift on letters. ' ' if none. */
	public char getChar(int scanCode, boolean capsLock, boolean shift, boolean altGr) {
		if (scanCode <= 0 || scanCode >= lut.length) {
			return ' ';
		}
		int[] k = lut[scanCode];
		if (capsLock && k[0] == 1 && !altGr) {
			shift = !shift;
		}
		int c = k[altGr ? (shift ? 4 : 3) : (shift ? 2 : 1)];
		return c == 0 ? ' ' : (char) c;
	}

	public void type(String text) {
		type(text, (byte) 0, 1);
	}

	public void type(String text, byte modifiers) {
		type(text, modifiers, 1);
	}

	public void type(String text, int typingSpeed) {
		type(text, (byte) 0, typingSpeed);
	}

	/**
	 * Queues a press and a release for each character, with the Shift or AltGr it needs and the given
	 * modifiers; a dead key goes first where needed. Characters this layout can't type are skipped.
	 * typingSpeed multiplies the pause between reports: 1 default, larger slower, 0 fastest.
	 */
	public void type(String text, byte modifiers, int typingSpeed) {
		// held so that reports from other threads don't come between the characters
		synchronized (RaldeFenHID.class) {
			for (int i = 0; text != null && i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\r') {
					if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
						continue;
					}
					c = '\n';
				}
				int[] k = find(c);
				if (k == null) {
					continue;
				}
				if (k[3] != 0) {
					RaldeFenKeyboard.pressAndRelease((byte) (k[4] | modifiers), scanCodeToHid(k[3]), typingSpeed);
				}
				RaldeFenKeyboard.pressAndRelease((byte) (k[2] | modifiers), scanCodeToHid(k[1]), typingSpeed);
			}
			// an empty transaction, so that even typing nothing ends in the empty-buffer event
			RaldeFenHID.addKeyboardTransaction(new HIDTransaction());
		}
	}

	private int[] find(char c) {
		for (int[] row : fastLut) {
			if (row[0] == c) {
				return row;
			}
		}
		return null;
	}
}
