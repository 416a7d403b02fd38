/*
 * Macro step that passes a modifier byte and six key bytes unchanged to
 * RaldeFenKeyboard.customReport. The state comes either from hex bytes or from shortcut text.
 * getContent always writes it back through KeyShortcutUtils.getLabels, not as hex.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.hid.HIDKeycodes;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

public class KeyboardMacroAction extends MacroAction {

	private static final long serialVersionUID = 512L;

	private byte mModifier;

	private byte mKey0;
	private byte mKey1;
	private byte mKey2;
	private byte mKey3;
	private byte mKey4;
	private byte mKey5;

	public KeyboardMacroAction(byte modifier, byte key) {
		super();
		mType = KEYBOARD;
		mModifier = modifier;
		mKey0 = key;
	}

	@SuppressLint("DefaultLocale")
	public KeyboardMacroAction(String strData) {
		super();
		mType = KEYBOARD;
		// Text containing 0x is read as bytes; any other text is parsed as names.
		if (strData.contains("0x")) {
			byte[] bytes = MacroAction.getBytesArray(strData, 1);
			// Bytes are assigned by count. One byte is the key, and two bytes are modifier then
			// key. From three bytes on, the second byte is skipped, so {0x02, 0x00, 0x04, 0x05}
			// gives modifier 0x02, mKey0 0x04 and mKey1 0x05. Bytes past the eighth are ignored.
			if (bytes.length == 1) {
				mKey0 = bytes[0];
			}
			if (bytes.length == 2) {
				mModifier = bytes[0];
				mKey0 = bytes[1];
			}
			if (bytes.length > 2) {
				mModifier = bytes[0];
				mKey0 = bytes[2];
			}
			if (bytes.length > 3) {
				mKey1 = bytes[3];
			}
			if (bytes.length > 4) {
				mKey2 = bytes[4];
			}
			if (bytes.length > 5) {
				mKey3 = bytes[5];
			}
			if (bytes.length > 6) {
				mKey4 = bytes[6];
			}
			if (bytes.length > 7) {
				mKey5 = bytes[7];
			}

		} else {
			// Modifiers from getModifiers are ORed together and keys from getKey fill the slots in
			// order. Unknown tokens and a seventh key are dropped.
			String content = strData.toLowerCase();
			content = content.replace(" ", "");
			content = content.replace("++", "+="); // ctrl++ -> ctrl+=
			String[] keys = content.split("\\+");

			byte code;
			int keysCnt = 0;
			for (String key : keys) {
				code = KeyShortcutUtils.getModifiers(key);
				if (code != 0) {
					mModifier |= code;
				} else {
					code = KeyShortcutUtils.getKey(key);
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

	public void setModifiers(byte modifiers) {
		mModifier = modifiers;
	}

	public byte getModifiers() {
		return mModifier;
	}

	/**
	 * key is unboxed, so a null Byte throws NullPointerException.
	 */
	public void setKey(Byte key) {
		mKey0 = key;
	}

	public byte getKey() {
		return mKey0;
	}

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		RaldeFenKeyboard.customReport(mModifier, mKey0, mKey1, mKey2, mKey3, mKey4, mKey5);
	}

	@Override
	public String toString() {
		return "Keyboard state report: " + HIDKeycodes.keyToString(mKey0) +  " (modifiers: " + HIDKeycodes.modifiersToString(mModifier) + ")";
	}

	@Override
	public String getContent() {
		String result = KeyShortcutUtils.getLabels(mModifier, new byte[] {mKey0, mKey1, mKey2, mKey3, mKey4, mKey5});

		return "<keyboard>" + result;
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
