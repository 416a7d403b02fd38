/*
 * Converts keyboard keys between numeric codes and text labels, for listing keys by group and for
 * building and parsing shortcut text such as "Ctrl+Shift+A". Each key is a KeyLabel constant with
 * a code, a primary label and an optional secondary label, and static tables group these constants
 * for selection lists and lookups. To parse text, prepareSearchArray splits it into tokens,
 * getModifiers ORs together the modifier bits of every token, and getKey takes the first token
 * that names a key. getDescription and getLabels go the other way and build text from a modifier
 * byte and key codes. All state is static final, and the group indices in getKeyGroupsList select
 * tables through getKeyLUTForIndex.
 */
package com.raldefen.apps.usbremote.utils;

import android.annotation.SuppressLint;

import java.util.ArrayList;

public class KeyShortcutUtils {
	/**
	 * Bounds the loop in getGroupIndexForKey, so it must match the number of names in
	 * getKeyGroupsList and the group indices below.
	 */
	public static final int KEY_GROUP_COUNT = 9;
	/**
	 * Group indices equal positions in getKeyGroupsList. 0 is also the fallback of
	 * getKeyLUTForIndex for any index it does not handle.
	 */
	public static final int KEY_GROUP_ALL = 0;
	public static final int KEY_GROUP_NAV = 1;
	public static final int KEY_GROUP_AZ = 2;
	public static final int KEY_GROUP_10 = 3;	
	public static final int KEY_GROUP_ARROWS = 4;	
	public static final int KEY_GROUP_PUNCTUATION = 5;
	public static final int KEY_GROUP_FN = 6;
	public static final int KEY_GROUP_LOCK = 7;
	public static final int KEY_GROUP_NUM = 8;
	

	
	/**
	 * Modifier codes are single bits from 0x01 to 0x80, so several can be ORed into one byte. They
	 * reuse numbers that key codes also use (Alt's 4 equals A's 4), so a code only has meaning
	 * together with the table it was looked up in.
	 */
	public static final KeyLabel KEY_ALT_LEFT = new KeyLabel((byte) 4, "Alt", "LAlt");
	public static final KeyLabel KEY_CTRL_LEFT = new KeyLabel((byte) 1, "Ctrl", "LCtrl");
	public static final KeyLabel KEY_SHIFT_LEFT = new KeyLabel((byte) 2, "Shift", "LShift");
	public static final KeyLabel KEY_GUI_LEFT = new KeyLabel((byte) 8, "GUI", "Win");
	public static final KeyLabel KEY_ALT_RIGHT = new KeyLabel((byte) 64, "RAlt", "AltGr");
	public static final KeyLabel KEY_CTRL_RIGHT = new KeyLabel((byte) 16, "RCtrl", null);
	public static final KeyLabel KEY_SHIFT_RIGHT = new KeyLabel((byte) 32, "RShift", null);
	/**
	 * -128 is bit 0x80 written as a signed byte.
	 */
	public static final KeyLabel KEY_GUI_RIGHT = new KeyLabel((byte) -128, "RGUI", "RWin");
	/**
	 * Letter codes run from 4 to 29 in order. The digit codes that follow run from 30 to 39, with
	 * 0 last. A digit's secondary label is its shifted symbol, so searchLUT maps "!" to KEY_1's
	 * code 30.
	 */
	public static final KeyLabel KEY_A = new KeyLabel((byte) 4, "A", null);
	public static final KeyLabel KEY_B = new KeyLabel((byte) 5, "B", null);
	public static final KeyLabel KEY_C = new KeyLabel((byte) 6, "C", null);
	public static final KeyLabel KEY_D = new KeyLabel((byte) 7, "D", null);
	public static final KeyLabel KEY_E = new KeyLabel((byte) 8, "E", null);
	public static final KeyLabel KEY_F = new KeyLabel((byte) 9, "F", null);
	public static final KeyLabel KEY_G = new KeyLabel((byte) 10, "G", null);
	public static final KeyLabel KEY_H = new KeyLabel((byte) 11, "H", null);
	public static final KeyLabel KEY_I = new KeyLabel((byte) 12, "I", null);
	public static final KeyLabel KEY_J = new KeyLabel((byte) 13, "J", null);
	public static final KeyLabel KEY_K = new KeyLabel((byte) 14, "K", null);
	public static final KeyLabel KEY_L = new KeyLabel((byte) 15, "L", null);
	public static final KeyLabel KEY_M = new KeyLabel((byte) 16, "M", null);
	public static final KeyLabel KEY_N = new KeyLabel((byte) 17, "N", null);
	public static final KeyLabel KEY_O = new KeyLabel((byte) 18, "O", null);
	public static final KeyLabel KEY_P = new KeyLabel((byte) 19, "P", null);
	public static final KeyLabel KEY_Q = new KeyLabel((byte) 20, "Q", null);
	public static final KeyLabel KEY_R = new KeyLabel((byte) 21, "R", null);
	public static final KeyLabel KEY_S = new KeyLabel((byte) 22, "S", null);
	public static final KeyLabel KEY_T = new KeyLabel((byte) 23, "T", null);
	public static final KeyLabel KEY_U = new KeyLabel((byte) 24, "U", null);
	public static final KeyLabel KEY_V = new KeyLabel((byte) 25, "V", null);
	public static final KeyLabel KEY_W = new KeyLabel((byte) 26, "W", null);
	public static final KeyLabel KEY_X = new KeyLabel((byte) 27, "X", null);
	public static final KeyLabel KEY_Y = new KeyLabel((byte) 28, "Y", null);
	public static final KeyLabel KEY_Z = new KeyLabel((byte) 29, "Z", null);
	public static final KeyLabel KEY_1 = new KeyLabel((byte) 30, "1", "!");
	public static final KeyLabel KEY_2 = new KeyLabel((byte) 31, "2", "@");
	public static final KeyLabel KEY_3 = new KeyLabel((byte) 32, "3", "#");
	public static final KeyLabel KEY_4 = new KeyLabel((byte) 33, "4", "$");
	public static final KeyLabel KEY_5 = new KeyLabel((byte) 34, "5", "%");
	public static final KeyLabel KEY_6 = new KeyLabel((byte) 35, "6", "^");
	public static final KeyLabel KEY_7 = new KeyLabel((byte) 36, "7", "&");
	public static final KeyLabel KEY_8 = new KeyLabel((byte) 37, "8", "*");
	public static final KeyLabel KEY_9 = new KeyLabel((byte) 38, "9", "(");
	public static final KeyLabel KEY_0 = new KeyLabel((byte) 39, "0", ")");
	
	public static final KeyLabel KEY_F1 = new KeyLabel((byte) 58, "F1", null);
	public static final KeyLabel KEY_F2 = new KeyLabel((byte) 59, "F2", null);
	public static final KeyLabel KEY_F3 = new KeyLabel((byte) 60, "F3", null);
	public static final KeyLabel KEY_F4 = new KeyLabel((byte) 61, "F4", null);
	public static final KeyLabel KEY_F5 = new KeyLabel((byte) 62, "F5", null);
	public static final KeyLabel KEY_F6 = new KeyLabel((byte) 63, "F6", null);
	public static final KeyLabel KEY_F7 = new KeyLabel((byte) 64, "F7", null);
	public static final KeyLabel KEY_F8 = new KeyLabel((byte) 65, "F8", null);
	public static final KeyLabel KEY_F9 = new KeyLabel((byte) 66, "F9", null);
	public static final KeyLabel KEY_F10 = new KeyLabel((byte) 67, "F10", null);
	public static final KeyLabel KEY_F11 = new KeyLabel((byte) 68, "F11", null);
	public static final KeyLabel KEY_F12 = new KeyLabel((byte) 69, "F12", null);
	public static final KeyLabel KEY_APPLICATION = new KeyLabel((byte) 101, "Application", "App");
	public static final KeyLabel KEY_PRINT_SCREEN = new KeyLabel((byte) 70, "PrintScrn", "Printscreen");
	public static final KeyLabel KEY_PAUSE = new KeyLabel((byte) 72, "Pause", "Break");	

	public static final KeyLabel KEY_MINUS = new KeyLabel((byte) 45, "-", "_");
	public static final KeyLabel KEY_EQUALS = new KeyLabel((byte) 46, "=", "+");
	public static final KeyLabel KEY_LEFT_BRACKET = new KeyLabel((byte) 47, "[", "{");
	public static final KeyLabel KEY_RIGHT_BRACKET = new KeyLabel((byte) 48, "]", "}");
	public static final KeyLabel KEY_BACKSLASH = new KeyLabel((byte) 49, "\\", "|");
	/**
	 * A null secondary label is skipped by searchLUT, so only the primary label matches.
	 */
	public static final KeyLabel KEY_BACKSLASH_NON_US = new KeyLabel((byte) 100, "(nonUS)\\", null);
	public static final KeyLabel KEY_SEMICOLON = new KeyLabel((byte) 51, ";", ":");
	public static final KeyLabel KEY_APOSTROPHE = new KeyLabel((byte) 52, "'", "\"");
	public static final KeyLabel KEY_GRAVE = new KeyLabel((byte) 53, "`", "~");
	public static final KeyLabel KEY_COMMA = new KeyLabel((byte) 54, ",", "<");
	public static final KeyLabel KEY_DOT = new KeyLabel((byte) 55, ".", ">");
	public static final KeyLabel KEY_SLASH = new KeyLabel((byte) 56, "/", "?");
	
	public static final KeyLabel KEY_NUM_LOCK = new KeyLabel((byte) 83, "NumLock", "Num");
	public static final KeyLabel KEY_CAPS_LOCK = new KeyLabel((byte) 57, "CapsLock", "Caps");
	public static final KeyLabel KEY_SCROLL_LOCK = new KeyLabel((byte) 71, "ScrollLock", "Scroll");

	public static final KeyLabel KEY_NUM_1 = new KeyLabel((byte) 89, "Num_1", "Num_End");
	public static final KeyLabel KEY_NUM_2 = new KeyLabel((byte) 90, "Num_2", "Num_Down");
	public static final KeyLabel KEY_NUM_3 = new KeyLabel((byte) 91, "Num_3", "Num_PageDown");
	public static final KeyLabel KEY_NUM_4 = new KeyLabel((byte) 92, "Num_4", "Num_Left");
	public static final KeyLabel KEY_NUM_5 = new KeyLabel((byte) 93, "Num_5", "Num_Center");
	public static final KeyLabel KEY_NUM_6 = new KeyLabel((byte) 94, "Num_6", "Num_Right");
	public static final KeyLabel KEY_NUM_7 = new KeyLabel((byte) 95, "Num_7", "Num_Home");
	public static final KeyLabel KEY_NUM_8 = new KeyLabel((byte) 96, "Num_8", "Num_Up");
	public static final KeyLabel KEY_NUM_9 = new KeyLabel((byte) 97, "Num_9", "Num_PageUp");
	public static final KeyLabel KEY_NUM_0 = new KeyLabel((byte) 98, "Num_0", "Num_Insert");
	public static final KeyLabel KEY_NUM_ENTER = new KeyLabel((byte) 88, "Num_Enter", null);
	public static final KeyLabel KEY_NUM_DOT = new KeyLabel((byte) 99, "Num_Dot", "Num_Delete");
	public static final KeyLabel KEY_NUM_PLUS = new KeyLabel((byte) 87, "Num_Plus", null);
	public static final KeyLabel KEY_NUM_MINUS = new KeyLabel((byte) 86, "Num_Minus", null);
	public static final KeyLabel KEY_NUM_STAR = new KeyLabel((byte) 85, "Num_Star", null);
	public static final KeyLabel KEY_NUM_SLASH = new KeyLabel((byte) 84, "Num_Slash", null);

	public static final KeyLabel KEY_ARROW_LEFT = new KeyLabel((byte) 80, "Left", null);
	public static final KeyLabel KEY_ARROW_RIGHT = new KeyLabel((byte) 79, "Right", null);
	public static final KeyLabel KEY_ARROW_UP = new KeyLabel((byte) 82, "Up", null);
	public static final KeyLabel KEY_ARROW_DOWN = new KeyLabel((byte) 81, "Down", null);

	/**
	 * Code 0 is also the "not found" result of searchLUT and getKey. getLabelForKey returns null
	 * for it rather than "None".
	 */
	public static final KeyLabel KEY_NONE = new KeyLabel((byte) 0, "None", null);
	public static final KeyLabel KEY_ENTER = new KeyLabel((byte) 40, "Enter", null);
	public static final KeyLabel KEY_TAB = new KeyLabel((byte) 43, "Tab", null);
	public static final KeyLabel KEY_ESCAPE = new KeyLabel((byte) 41, "Esc", "Escape");
	public static final KeyLabel KEY_BACKSPACE = new KeyLabel((byte) 42, "Backspace", null);
	public static final KeyLabel KEY_SPACEBAR = new KeyLabel((byte) 44, "Space", null);
	public static final KeyLabel KEY_INSERT = new KeyLabel((byte) 73, "Insert", "Ins");
	public static final KeyLabel KEY_HOME = new KeyLabel((byte) 74, "Home", null);
	public static final KeyLabel KEY_PAGE_UP = new KeyLabel((byte) 75, "PageUp", "PgUp");
	public static final KeyLabel KEY_DELETE = new KeyLabel((byte) 76, "Delete", "Del");
	public static final KeyLabel KEY_END = new KeyLabel((byte) 77, "End", null);
	public static final KeyLabel KEY_PAGE_DOWN = new KeyLabel((byte) 78, "PageDown", "PgDn");

		
	/**
	 * This order, not bit order, sets the order of names in getLabelForModifiers: Alt, Ctrl,
	 * Shift, GUI, then the right-hand keys.
	 */
	private static final KeyLabel[] KEY_MODIFIER_LUT = {
		KEY_ALT_LEFT,
		KEY_CTRL_LEFT,
		KEY_SHIFT_LEFT,
		KEY_GUI_LEFT,
		KEY_ALT_RIGHT,
		KEY_CTRL_RIGHT,
		KEY_SHIFT_RIGHT,
		KEY_GUI_RIGHT
	};
	
	private static final KeyLabel[] KEY_AZ_LUT = {
	KEY_A,
	KEY_B,
	KEY_C,
	KEY_D,
	KEY_E,
	KEY_F,
	KEY_G,
	KEY_H,
	KEY_I,
	KEY_J,
	KEY_K,
	KEY_L,
	KEY_M,
	KEY_N,
	KEY_O,
	KEY_P,
	KEY_Q,
	KEY_R,
	KEY_S,
	KEY_T,
	KEY_U,
	KEY_V,
	KEY_W,
	KEY_X,
	KEY_Y,
	KEY_Z
		
	};	
	
	private static final KeyLabel[] KEY_10_LUT = {
	KEY_1,
	KEY_2,
	KEY_3,
	KEY_4,
	KEY_5,
	KEY_6,
	KEY_7,
	KEY_8,
	KEY_9,
	KEY_0
	};
	
	private static final KeyLabel[] KEY_FN_LUT = {
	KEY_F1,
	KEY_F2,
	KEY_F3,
	KEY_F4,
	KEY_F5,
	KEY_F6,
	KEY_F7,
	KEY_F8,
	KEY_F9,
	KEY_F10,
	KEY_F11,
	KEY_F12,
	KEY_APPLICATION,
	KEY_PRINT_SCREEN,	
	KEY_PAUSE	
	};
	
	private static final KeyLabel[] KEY_PUNCTUATION_LUT = {
	KEY_MINUS,
	KEY_EQUALS,
	KEY_LEFT_BRACKET,
	KEY_RIGHT_BRACKET,
	KEY_BACKSLASH,
	KEY_BACKSLASH_NON_US,		
	KEY_SEMICOLON,
	KEY_APOSTROPHE,
	KEY_GRAVE,
	KEY_COMMA,
	KEY_DOT,
	KEY_SLASH
	};	
	
	private static final KeyLabel[] KEY_LOCK_LUT = {
	KEY_NUM_LOCK,
	KEY_CAPS_LOCK,
	KEY_SCROLL_LOCK
	};	
	
	private static final KeyLabel[] KEY_NUM_LUT = {
	KEY_NUM_1, 
	KEY_NUM_2, 
	KEY_NUM_3, 
	KEY_NUM_4, 
	KEY_NUM_5, 
	KEY_NUM_6, 
	KEY_NUM_7, 
	KEY_NUM_8, 
	KEY_NUM_9, 
	KEY_NUM_0, 
	KEY_NUM_ENTER, 
	KEY_NUM_DOT,
	KEY_NUM_PLUS,
	KEY_NUM_MINUS,
	KEY_NUM_STAR,
	KEY_NUM_SLASH
	};	
	
	private static final KeyLabel[] KEY_ARROWS_LUT = {
	KEY_ARROW_LEFT,
	KEY_ARROW_RIGHT,
	KEY_ARROW_UP,
	KEY_ARROW_DOWN
	};		
	
	/**
	 * KEY_NONE sits in this table, so getGroupIndexForKey((byte) 0) returns KEY_GROUP_NAV.
	 */
	private static final KeyLabel[] KEY_NAV_LUT = {
	KEY_NONE,
	KEY_ENTER,
	KEY_TAB,
	KEY_ESCAPE,
	KEY_BACKSPACE,
	KEY_SPACEBAR,
	KEY_INSERT,
	KEY_HOME,
	KEY_PAGE_UP,
	KEY_DELETE,
	KEY_END,
	KEY_PAGE_DOWN
	};	
	

	/**
	 * Holds every key table except the modifiers, each code once. Positions here are the positions
	 * in getKeyList(KEY_GROUP_ALL) and the result of getIndexForKey. Order also decides which
	 * entry searchLUT matches first.
	 */
	private static final KeyLabel[] KEY_ALL_LUT = {
	KEY_NONE,
	KEY_ENTER,
	KEY_TAB,
	KEY_ESCAPE,
	KEY_BACKSPACE,
	KEY_SPACEBAR,
	KEY_INSERT,
	KEY_HOME,
	KEY_PAGE_UP,
	KEY_DELETE,
	KEY_END,
	KEY_PAGE_DOWN,
	
	KEY_A,
	KEY_B,
	KEY_C,
	KEY_D,
	KEY_E,
	KEY_F,
	KEY_G,
	KEY_H,
	KEY_I,
	KEY_J,
	KEY_K,
	KEY_L,
	KEY_M,
	KEY_N,
	KEY_O,
	KEY_P,
	KEY_Q,
	KEY_R,
	KEY_S,
	KEY_T,
	KEY_U,
	KEY_V,
	KEY_W,
	KEY_X,
	KEY_Y,
	KEY_Z,	
	
	KEY_1,
	KEY_2,
	KEY_3,
	KEY_4,
	KEY_5,
	KEY_6,
	KEY_7,
	KEY_8,
	KEY_9,
	KEY_0,
	
	KEY_ARROW_LEFT,
	KEY_ARROW_RIGHT,
	KEY_ARROW_UP,
	KEY_ARROW_DOWN,
	
	KEY_MINUS,
	KEY_EQUALS,
	KEY_LEFT_BRACKET,
	KEY_RIGHT_BRACKET,
	KEY_BACKSLASH,
	KEY_BACKSLASH_NON_US,
	KEY_SEMICOLON,
	KEY_APOSTROPHE,
	KEY_GRAVE,
	KEY_COMMA,
	KEY_DOT,
	KEY_SLASH,

	KEY_F1,
	KEY_F2,
	KEY_F3,
	KEY_F4,
	KEY_F5,
	KEY_F6,
	KEY_F7,
	KEY_F8,
	KEY_F9,
	KEY_F10,
	KEY_F11,
	KEY_F12,
	KEY_APPLICATION,
	KEY_PRINT_SCREEN,
	KEY_PAUSE,

	KEY_NUM_LOCK,
	KEY_CAPS_LOCK,
	KEY_SCROLL_LOCK,
	
		
	KEY_NUM_1, 
	KEY_NUM_2, 
	KEY_NUM_3, 
	KEY_NUM_4, 
	KEY_NUM_5, 
	KEY_NUM_6, 
	KEY_NUM_7, 
	KEY_NUM_8, 
	KEY_NUM_9, 
	KEY_NUM_0, 
	KEY_NUM_ENTER, 
	KEY_NUM_DOT,
	KEY_NUM_PLUS,
	KEY_NUM_MINUS,
	KEY_NUM_STAR,
	KEY_NUM_SLASH

	};
	
	/**
	 * Returns a new list each call, with names in the order of the KEY_GROUP_ indices.
	 */
	public static ArrayList<String> getKeyGroupsList() {
		ArrayList<String> groups = new ArrayList<String>();
		groups.add("All keys");
		groups.add("Nav");
		groups.add("A-Z");
		groups.add("1-0");
		groups.add("Arrows");
		groups.add("Punctuation");
		groups.add("F1-F12 & Fn");
		groups.add("Lock keys");
		groups.add("Num keys");
		return groups;		
	}
	
	/**
	 * Position i in the returned list matches getKeyLUTForIndex(groupIndex)[i], so a chosen
	 * position can be mapped back to a code.
	 */
	public static ArrayList<String> getKeyList(int groupIndex) {
		ArrayList<String> labels = new ArrayList<String>();
		KeyLabel[] keyLUT = getKeyLUTForIndex(groupIndex);
		for (int i = 0; i < keyLUT.length; i++) {
			labels.add(keyLUT[i].getPrimaryLabel());
		}
		return labels;		
	}	
	
	/**
	 * Any index not listed falls through to KEY_ALL_LUT. This includes KEY_GROUP_ALL, negative
	 * values and values of KEY_GROUP_COUNT or more. The shared static array is returned as is, so
	 * writing into it changes every later lookup.
	 */
	public static KeyLabel[] getKeyLUTForIndex(int index) {
		switch (index) {
			case KEY_GROUP_AZ:
				return KEY_AZ_LUT;
			case KEY_GROUP_10:
				return KEY_10_LUT;
			case KEY_GROUP_ARROWS:
				return KEY_ARROWS_LUT;
			case KEY_GROUP_PUNCTUATION:
				return KEY_PUNCTUATION_LUT;
			case KEY_GROUP_FN:
				return KEY_FN_LUT;
			case KEY_GROUP_LOCK:
				return KEY_LOCK_LUT;
			case KEY_GROUP_NUM:
				return KEY_NUM_LUT;
			case KEY_GROUP_NAV:
				return KEY_NAV_LUT; 
		}
		return KEY_ALL_LUT;		
	}
	
	/**
	 * Starts at 1 to skip the all-keys table, which holds every key and would always match first.
	 * Example: 75 (PageUp) is found in Nav and gives 1, 5 (B) gives 2, and a code in no table
	 * gives KEY_GROUP_ALL.
	 */
	public static int getGroupIndexForKey(byte key) {
		KeyLabel[] keyLUT;
		for (int g = 1; g < KEY_GROUP_COUNT; g ++) {
			keyLUT = getKeyLUTForIndex(g);
			for (int i = 0; i < keyLUT.length; i++) {
				if (keyLUT[i].getKeyCode() == key) {
					return g;
				}
			}	
		}
		return KEY_GROUP_ALL;		
	}	
	

	
	@SuppressLint("DefaultLocale")
	public static String trimDescription(String description) {
		// Example: "Ctrl + None" becomes "Ctrl+None" and then "Ctrl". "None" on its own has no "+"
		// and is kept. A null description throws.
		String s = description.replace(" ", "");	
		// 5 is the length of "+none". Only the test is lowercased, so the returned substring keeps
		// the input's case.
		if (s.toLowerCase().endsWith("+none")) {
			return s.substring(0, s.length() - 5);
		} else {
			return s;
		}
	}
		
	
	public static byte findModifier(String str) {
		// Gives 0 for text that names no modifier, because no modifier has code 0.
		return searchLUT(str, KEY_MODIFIER_LUT);
	}
	
	public static byte findKey(String str) {
		// Gives 0 both for unknown text and for "None" (KEY_NONE's code), so a caller cannot tell
		// the two apart.
		return searchLUT(str, KEY_ALL_LUT);
	}	

	/**
	 * Tests an entry's primary label and then its secondary label before moving to the next entry.
	 * The first match in table order wins, and the comparison ignores case. Example: "pgup"
	 * matches KEY_PAGE_UP's secondary label and gives 75. A null string gives 0.
	 */
	private static byte searchLUT(String str, KeyLabel[] lut) {
		if (str != null) {
			for(KeyLabel kl: lut) {
				if ( (kl.getPrimaryLabel() != null) && (str.equalsIgnoreCase(kl.getPrimaryLabel())) ) {
					return kl.getKeyCode();
				}
				if ( (kl.getSecondaryLabel() != null) && (str.equalsIgnoreCase(kl.getSecondaryLabel())) ) {
					return kl.getKeyCode();
				}			
			}			
		}
		return 0;
	}
	
	/**
	 * Returns -1 when the code is in no table. Otherwise the result indexes KEY_ALL_LUT and
	 * getKeyList(KEY_GROUP_ALL).
	 */
	public static int getIndexForKey(byte key) {
		for (int i = 0; i < KEY_ALL_LUT.length; i++) {
			if (KEY_ALL_LUT[i].getKeyCode() == key) {
				return i;
			}
		}
		return -1;
	}	
	
	/**
	 * Example: "Ctrl+Shift+A" gives the tokens "ctrl", "shift" and "a". The first two are not in
	 * KEY_ALL_LUT and give 0, and "a" gives 4. Only the first key token counts, so "A+B" also
	 * gives 4.
	 */
	public static byte getKey(String str) {
		byte key = 0;
		String[] keys = prepareSearchArray(str);
		for (String s: keys) {
			// An empty token comes from a leading "+", as in "+a", and is skipped.
			if ( (s != null) && (s.length() > 0) ) {
				key = KeyShortcutUtils.findKey(s);
				if (key != 0) {
					return key;
				}
			}
		}
		return key;
	}
		
	/**
	 * ORs the bits of every token, so token order and repeats do not matter. Example:
	 * "Ctrl+Shift+A" gives 0x01 | 0x02 = 0x03, and the "a" token adds 0.
	 */
	public static byte getModifiers(String str) {		
		byte modifiers = 0;
		String[] keys = prepareSearchArray(str);
		for (String s: keys) {
			if ( (s != null) && (s.length() > 0) ) {
				modifiers |= findModifier(s);
			}
		}
		return modifiers;
	}	
	
	@SuppressLint("DefaultLocale")
	private static String[] prepareSearchArray(String str) {
		// Lowercasing here is what lets the "++" replacement and the split work on any input case.
		// Matching is case-insensitive anyway. A null string throws.
		String s = str.toLowerCase();
		s = s.replace(" ", "");
		// a "+" used as the key itself is mapped to "=", the key that carries "+"
		s = s.replace("++", "+=");
		// String.split drops trailing empty strings, so "ctrl+" gives only ["ctrl"]. Example:
		// "Ctrl ++" becomes "ctrl++", then "ctrl+=", then ["ctrl", "="], and "=" resolves to
		// KEY_EQUALS (46).
		String[] keys = s.split("\\+");
		return keys;
	}
	
	/**
	 * Joins parts with a spaced " + ", unlike getDescription. Keys with code 0 or an unknown code
	 * are left out. Example: modifiers 0x03 with keys {4} gives "Ctrl + Shift + A".
	 */
	public static String getLabels(byte modifiers, byte[] keys) {
		String result = "";
		String label;
		
		label = getLabelForModifiers(modifiers);
		if (label != null) {
			result += label;
		}
		
		for (byte key: keys) {
			label = KeyShortcutUtils.getLabelForKey(key);
			if (label != null) {
				// Adds the separator only between parts, so an empty modifier label does not leave
				// a leading " + ".
				if (result.length() > 0) {
					result += " + ";
				}
				result += label;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns an empty string, never null, when no modifier bit is set.
	 */
	public static String getLabelForModifiers(byte modifiers) {
		String result = "";
		if (modifiers != 0) {
			for (KeyLabel kl: KEY_MODIFIER_LUT) {
				// Both bytes sign-extend to int in the same way, so the 0x80 bit (RGUI, -128) is
				// still tested correctly. Example: 0x41 gives "Ctrl + RAlt", because Ctrl comes
				// before RAlt in KEY_MODIFIER_LUT.
				if ( (kl.getKeyCode() & modifiers) != 0) {
					if (result.length() > 0) {
						result += " + ";
					}
					result += kl.getPrimaryLabel();
				}
			}
		}
		return result;
	}
	
	public static String getLabelForKey(byte key) {
		// Code 0 returns null even though KEY_NONE has code 0, so callers leave that key out
		// instead of showing "None".
		if (key != 0) {
			for (KeyLabel kl: KEY_ALL_LUT) {
				if (key == kl.getKeyCode()) {
					return kl.getPrimaryLabel();
				}
			}
		}
		return null;
	}	
	
	/**
	 * Joins with a bare "+". An empty description gets no leading separator.
	 */
	private static String add(String description, String toAdd) {
		String s = description;
		if (s.length() > 0) {
			s += "+";
		}
		s += toAdd;
		return s;
	}
	
	/**
	 * Unlike getLabelForModifiers, this groups each left modifier with its right-hand partner
	 * (Alt, RAlt, Ctrl, RCtrl, ...) and joins them with a bare "+", then adds the key's label.
	 * Example: 0x44 with key 0 gives "Alt+RAlt".
	 */
	public static String getDescription(byte modifiers, byte key) {
		String result = "";
		
		// Builds the compact form that prepareSearchArray parses. Example: 0x03 with key 4 gives
		// "Ctrl+Shift+A", which getModifiers reads back as 0x03 and getKey as 4.
		if ((modifiers & 0x04) != 0) {
			result = add(result, KEY_ALT_LEFT.getPrimaryLabel());
		}
		if ((modifiers & 0x40) != 0) {
			result = add(result, KEY_ALT_RIGHT.getPrimaryLabel());
		}
		
		if ((modifiers & 0x01) != 0) {
			result = add(result, KEY_CTRL_LEFT.getPrimaryLabel());
		}
		if ((modifiers & 0x10) != 0) {
			result = add(result, KEY_CTRL_RIGHT.getPrimaryLabel());
		}
		
		if ((modifiers & 0x02) != 0) {
			result = add(result, KEY_SHIFT_LEFT.getPrimaryLabel());
		}
		if ((modifiers & 0x20) != 0) {
			result = add(result, KEY_SHIFT_RIGHT.getPrimaryLabel());
		}
		
		if ((modifiers & 0x08) != 0) {
			result = add(result, KEY_GUI_LEFT.getPrimaryLabel());
		}
		if ((modifiers & 0x80) != 0) {
			result = add(result, KEY_GUI_RIGHT.getPrimaryLabel());
		}
		
		// Key 0 or an unknown code gives null, so only the modifiers are written, for example
		// "Ctrl".
		String keyLabel = getLabelForKey(key);
		if (keyLabel != null) {
			result = add(result, keyLabel);
		}

		return result;
	}	

	
	
}
