package com.raldefen.apps.usbremote.utils;

/**
 * A HID key code with the label shown for it and an optional second label (null when the key has
 * only one name).
 */
public class KeyLabel {

	/**
	 * Java's byte is signed, so codes above 0x7f read back negative; mask with 0xff before
	 * comparing as an int.
	 */
	private final byte keyCode;
	private final String primaryLabel;
	private final String secondaryLabel;

	public KeyLabel(byte keyCode, String primaryLabel, String secondaryLabel) {
		this.keyCode = keyCode;
		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
	}

	public byte getKeyCode() {
		return keyCode;
	}

	public String getPrimaryLabel() {
		return primaryLabel;
	}

	public String getSecondaryLabel() {
		return secondaryLabel;
	}
}
