/*
 * Macro step that types the current clipboard text through a keyboard layout, but only when the
 * text fits within a stored length limit. Both constructors route the limit through setMaxLength,
 * so mMaxLength stays within LENGTH_MIN..LENGTH_MAX, and getContent writes it back after the
 * <clipboard> tag.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;

public class ClipboardMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;

	public static int LENGTH_DEFAULT = 0; // 0 = disabled / unlimited
	public static int LENGTH_MIN = 0;
	public static int LENGTH_MAX = 10000;
	
	/**
	 * Character limit, where 0 means text of any length is typed.
	 */
	private int mMaxLength;
	
	
	public ClipboardMacroAction(int maxLength) {
		super();
		mType = CLIPBOARD;
		setMaxLength(maxLength);
	}
	
	public ClipboardMacroAction(String strData) {
		super();
		mType = CLIPBOARD;
		setMaxLength(MacroAction.getInt(strData));
	}	
	
	public int getMaxLength() {
		return mMaxLength;
	}

	/**
	 * Clamps into 0..10000, so -5 becomes 0 (no limit) and 20000 becomes 10000.
	 */
	public void setMaxLength(int value) {
		if (value < LENGTH_MIN) {
			mMaxLength = LENGTH_MIN;
		} else {
			if (value > LENGTH_MAX) {
				mMaxLength = LENGTH_MAX;
			} else {
				mMaxLength = value;
			}
		}
	}	

	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		if (layout == null) {
			layout = KeyboardLayout.getLayout("en-US");
		}
		// A null clipboard result types nothing.
		String content = MacroExec.getClipboardText();
		if (content != null) {
			// Text over the limit is skipped as a whole rather than cut. With a limit of 10, a
			// 12-character clipboard types nothing.
			if (mMaxLength == 0 || content.length() <= mMaxLength) {
				layout.type(content, typingSpeed);
			}
		}
	}

	@Override
	public String toString() {
		if (mMaxLength > 0) {
			return "Type text from clipboard if <= " + mMaxLength + " characters";
		}
		return "Type text from clipboard";
	}

	@Override
	public String getContent() {
		return "<clipboard>" + mMaxLength;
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
