/*
 * Macro step for one key shortcut, parsed from text such as "ctrl+shift+a" and run as a single
 * press and release. Parsing fills a modifier mask and up to six key slots. execute sends only
 * mModifier and mKey0 to RaldeFenKeyboard.pressAndRelease, while getContent writes all six slots
 * back through KeyShortcutUtils.getLabels.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.hid.HIDKeycodes;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

public class KeyPressMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 1536L;

	/**
	 * Bit mask built by ORing together each recognised modifier.
	 */
	private byte mModifier;
	
	private byte mKey0;
	private byte mKey1;
	private byte mKey2;
	private byte mKey3;
	private byte mKey4;
	private byte mKey5;
	
	public KeyPressMacroAction(byte modifier, byte key) {
		super();
		mType = KEYPRESS;
		mModifier = modifier;
		mKey0 = key;
	}
	
	@SuppressLint("DefaultLocale")
	public KeyPressMacroAction(String strData) {
		super();
		mType = KEYPRESS;
		// A null strData leaves every field at 0.
		if (strData != null) {
			String content = strData.toLowerCase();
			content = content.replace(" ", "");
			content = content.replace("++", "+="); //ctrl++ -> ctrl+=
			String[] keys = content.split("\\+");
			
			byte code;
			int keysCnt = 0;
			// Each token is tried as a modifier first, then as a key, and tokens matching neither
			// are dropped. Keys take the next free slot, so "Ctrl+A+B" fills mKey0 from a and
			// mKey1 from b. A seventh key is counted but stored nowhere.
			for (String key: keys) {
				code = KeyShortcutUtils.findModifier(key);
				if (code != 0) {
					mModifier |= code;
				} else {
					code = KeyShortcutUtils.findKey(key); 
					if (code != 0) {
						switch (keysCnt) {
						case 0:
							mKey0 = code;
							break;
						case 1:
							mKey1 = code;
							break;
						case 2:
							mKey2 = code;
							break;
						case 3:
							mKey3 = code;
							break;
						case 4:
							mKey4 = code;
							break;
						case 5:
							mKey5 = code;
							break;
						}
						keysCnt++;
					}
				}
			}
		}
	}
	
	public byte getModifiers() {
		return mModifier;
	}
	
	public void setModifiers(byte modifiers) {
		mModifier = modifiers;
	}
	
	public byte getKey() {
		return mKey0;
	}
	
	public void setKey(byte key) {
		mKey0 = key;
	}
	

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		RaldeFenKeyboard.pressAndRelease(mModifier, mKey0, typingSpeed);
	}


	@Override
	public String toString() {
		return "Press & release: " + HIDKeycodes.keyToString(mKey0) +  " (modifiers: " + HIDKeycodes.modifiersToString(mModifier) + ")";			
	}

	@Override
	public String getContent() {
		String result = KeyShortcutUtils.getLabels(mModifier, new byte[] {mKey0, mKey1, mKey2, mKey3, mKey4, mKey5});
		
		return "<press>" + result;		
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
