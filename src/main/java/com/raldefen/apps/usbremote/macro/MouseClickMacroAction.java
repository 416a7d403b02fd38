/*
 * Represents a macro step that clicks mouse buttons a set number of times. It is built from a
 * button byte and a count, or parsed from text such as "L 2". When executed it calls
 * RaldeFenMouse.click, and getContent writes it back out as text. Every constructor passes the
 * count through setCount, so the count starts within COUNT_MIN..COUNT_MAX.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.layout.KeyboardLayout;

public class MouseClickMacroAction extends MacroAction {
	private static final long serialVersionUID = 1792L;
		
	private byte mButtons;	
	private int mCount;
	
	public final static int COUNT_MIN = 0;
	public final static int COUNT_MAX = 100;
	public final static int COUNT_DEFAULT = 1;
	
	public MouseClickMacroAction(byte buttons) {
		mType = CLICK;	
		mButtons = buttons;
		setCount(COUNT_DEFAULT);
	}
	
	public MouseClickMacroAction(byte buttons, int count) {
		mType = CLICK;
		mButtons = buttons;	
		setCount(count);
	}
	
	@SuppressLint("DefaultLocale")
	public MouseClickMacroAction(String args) {	//"[LMR] [0-9]+"
		mType = CLICK;
		// Only the first run of spaces or tabs is removed, so " L 2" becomes "l 2" after
		// lowercasing, and the first character then picks the button.
		String params = args.replaceFirst("[ \t]+", "").toLowerCase();

		// The values 1, 2 and 4 are the left, right and middle button bits of a mouse report. Any
		// other first letter gives 0, which presses no button.
		if (params.startsWith("l")) {
			mButtons = 1;
		} else if (params.startsWith("r")) {
			mButtons = 2;
		} else if (params.startsWith("m")) {
			mButtons = 4;
		} else {
			mButtons = 0;
		}
		
		// Every non-digit is dropped, so "l 2" yields "2". If getInt throws, the count falls back
		// to COUNT_DEFAULT, which is 1.
		String numberStr = params.replaceAll("[^0-9]+", "");
		int number;
		try {
			number = MacroAction.getInt(numberStr);
		} catch (Exception e) {
			number = COUNT_DEFAULT;
		}
		setCount(number);
	}
	
	public void setButtons(byte buttons) {
		mButtons = buttons;
	}
	
	public byte getButtons() {
		return mButtons;
	}	
	
	public int getCount() {
		return mCount;
	}
	
	/**
	 * Clamps the count into 0..100, so 250 stores 100 and -3 stores 0.
	 */
	public void setCount(int count) {
		if (count < COUNT_MIN) {
			mCount = COUNT_MIN;
		} else if (count > COUNT_MAX) {
			mCount = COUNT_MAX;
		} else {
			mCount = count;
		}
	}
	
	public void incrementCount() {
		mCount ++;
	}

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		RaldeFenMouse.click(mButtons, mCount);
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;
	}

	@Override
	public String toString() {
		return "Click: " + RaldeFenMouse.buttonsToString(mButtons) + " (x" + mCount + ")";
	}

	@Override
	public String getContent() {
		return "<click>" + RaldeFenMouse.buttonsToString(mButtons) + " " + String.valueOf(mCount);	//"<click>L 2"
	}

	@Override
	public boolean hasEditableParameters() {
		return true;
	}
}
