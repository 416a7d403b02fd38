/*
 * Macro step that sends one media-control usage code through RaldeFenConsumer.consumerAction. The
 * code is read from text either as a number or as one of a few names. getContent turns the known
 * codes back into those names, so saved content parses again to the same code.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.api.layout.KeyboardLayout;

public class ConsumerMacroAction extends MacroAction {

	public static final int USAGE_DEFAULT = 205; // play/pause
	public static final int USAGE_MAX = 65535;
	public static final int USAGE_MIN = 0;
	
	private static final long serialVersionUID = 1024L;
	
	/**
	 * Usage code. Only setAction clamps it into USAGE_MIN..USAGE_MAX; both constructors store it
	 * unchecked.
	 */
	private int mAction;

	
	public ConsumerMacroAction(int action) {
		super();
		mType = CONSUMER;
		mAction = action;
	}
	
	
	@SuppressLint("DefaultLocale")
	public ConsumerMacroAction(String strData) {
		super();
		mType = CONSUMER;
		strData = strData.replace(" ", ""); //remove spaces "vol down" -> "voldown"
		strData = strData.replace("_", ""); //remove underscores "vol_down" -> "voldown"
		// Text that getInt cannot read falls through to the name table. After lowercasing and
		// dropping every non-letter, "Vol_Up!" becomes "volup" and gives 233. A name not in the
		// table leaves mAction at 0.
		try {
			mAction = MacroAction.getInt(strData);
		} catch (Exception e) {
			String action = strData.toLowerCase();
			action = action.replaceAll("[^a-z]+", ""); //keep only a-z
			if ("volup".equals(action)) {
				mAction = 233;
			} else if ("voldown".equals(action)) {
				mAction = 234;
			} else if ("mute".equals(action)) {
				mAction = 226;
			} else if ("next".equals(action)) {
				mAction = 181;
			} else if ("prev".equals(action)) {
				mAction = 182;
			} else if ("stop".equals(action)) {
				mAction = 183;
			} else if ("play".equals(action)) {
				// play and pause both map to 205, and getContent writes 205 back as play.
				mAction = 205;
			} else if ("pause".equals(action)) {
				mAction = 205;
			}
		}
	}
	
	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		RaldeFenConsumer.consumerAction(mAction);
	}

	@Override
	public String toString() {
		return "Media Action: " + RaldeFenConsumer.actionToString(mAction);			
	}	

	public void setAction(int value) {
		if (value < USAGE_MIN) {
			mAction = USAGE_MIN;
		} else if (value > USAGE_MAX) {
			mAction = USAGE_MAX;
		} else {
			mAction = value;
		}
	}

	public int getAction() {
		return mAction;
	}

	@Override
	public String getContent() {
		// Codes outside the seven named cases are written as their decimal value, so 100 gives
		// <consumer>100.
		String text = String.valueOf(mAction);
		switch (mAction) {
		case 205:
			text = "play";
			break;

		case 233:
			text = "vol_up";
			break;

		case 234:
			text = "vol_down";
			break;

		case 226:
			text = "mute";
			break;

		case 181:
			text = "next";
			break;

		case 182:
			text = "prev";
			break;
			
		case 183:
			text = "stop";
			break;		
		}

		return "<consumer>" + text;
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;		
	}

	@Override
	public boolean hasEditableParameters() {
		return true;		
	}
	
}
