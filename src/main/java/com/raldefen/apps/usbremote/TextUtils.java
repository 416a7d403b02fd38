/*
 * Static text helpers. checkIfAllCanBeTyped filters text against a layout's lookup table and
 * stores the filtered text and the list of removed characters in static fields;
 * getTextThatCanBeTyped and getRemovedCharacters return the result of the latest call, so they
 * must be read right after it. The other helpers strip trailing words or count repeated edge
 * characters.
 */
package com.raldefen.apps.usbremote;

import com.raldefen.api.layout.KeyboardLayout;

public class TextUtils {

	private static char[] charsThatCanBeTyped;
	private static String removedCharactersInfo;
	private static String textThatCanBeTyped;
	
	
	/**
	 * A null layout returns true and leaves the stored results unchanged; each character is
	 * reported once, comma-separated, so untypable "x y x" gives "x,y".
	 */
	public static boolean checkIfAllCanBeTyped(KeyboardLayout layout, String text) {
		boolean result = true;
		if (layout != null) {
			int[][] fastLUT = layout.getFastLUT();
			charsThatCanBeTyped = new char[text.length()];
			removedCharactersInfo = "";
			char c;
			int cnt = 0;
			for (int i = 0; i < text.length(); i++) {
				c = text.charAt(i);
				if (canTypeCharacter(fastLUT, c)) {
					charsThatCanBeTyped[cnt] = c;
					cnt++;
				} else {
					result = false;
					if (!removedCharactersInfo.contains(String.valueOf(c))) {
						if (removedCharactersInfo.length() > 0) {
							removedCharactersInfo += ",";
						}
						removedCharactersInfo += c;
					}
				}
			}
			textThatCanBeTyped = String.copyValueOf(charsThatCanBeTyped, 0, cnt);
			if (textThatCanBeTyped == null) {
				textThatCanBeTyped = "";
			}
		}
		return result;
	}

	/**
	 * Linear search of the first column of each lookup-table row.
	 */
	public static boolean canTypeCharacter(int[][] fastLUT, char c) {
		boolean found = false;
		for (int i = 0; i < fastLUT.length; i++) {
			if (fastLUT[i][0] == c) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public static String getTextThatCanBeTyped() {
		return textThatCanBeTyped;
	}
	
	public static String getRemovedCharacters() {
		return removedCharactersInfo;
	}
	
	
	
	public static String removeLastWords(String s, int count) {
		while (count > 0) {
			s = removeLastWord(s);
			count--;
		}
		return s;
	}
	
	/**
	 * Drops trailing spaces, then the last word, keeping the space before it: "one two  " becomes
	 * "one " and "word" becomes "".
	 */
	public static String removeLastWord(String s) {
		int pos;
		int length = s.length();
		if (length >= 1) {
			pos = length - 1;
			while ((pos > 0) && (s.charAt(pos) == ' ')) {
				pos--;
			}
			while ((pos > 0) && (s.charAt(pos) != ' ')) {
				pos--;
			}
			if (pos > 0) {
				pos += 1;
			}
			s = s.substring(0, pos);
		}
		return s;
	}
	
	
	/**
	 * Counts matching characters until the first mismatch; for "--a-" and '-' it returns 2, and
	 * for null or empty it returns 0.
	 */
	public static int countLeadingChars(String s, char c) {
		int result = 0;
		if (s != null) {
			if (s.length() > 0) {
				char ch;
				for (int i = 0; i < s.length(); i++) {
					ch = s.charAt(i);
					if (ch == c) {
						result++;
					} else {
						break;
					}
				}
			}
		}
		return result;
	}
	
	
	public static int countTrailingChars(String s, char c) {
		int result = 0;
		if (s != null) {
			if (s.length() > 0) {
				char ch;
				for (int i = s.length() - 1; i >= 0; i--) {
					ch = s.charAt(i);
					if (ch == c) {
						result++;
					} else {
						break;
					}
				}
			}
		}
		return result;
	}
	
}
