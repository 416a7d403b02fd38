/*
 * Represents a macro step that scrolls the mouse wheel by one signed byte amount. The amount comes
 * from a byte or from the first value MacroAction.getBytesArray parses from text. execute sends it
 * in a report with no buttons and no movement, and getContent writes it as hex after a <scroll>
 * tag.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.layout.KeyboardLayout;

public class MouseScrollMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
		
	private byte mScroll;
	
	public MouseScrollMacroAction(byte scroll) {
		mType = SCROLL;
		mScroll = scroll;
	}

	public MouseScrollMacroAction(String args) {
		mType = SCROLL;
		byte[] params = MacroAction.getBytesArray(args, 1);
		mScroll = params[0];
	}
	
	public byte getScroll() {
		return mScroll;
	}

	public void setScroll(byte scroll) {
		this.mScroll = scroll;
	}
	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		// Buttons, X and Y are zero, so only the wheel changes.
		RaldeFenMouse.customReport((byte)0, (byte)0, (byte)0, mScroll);
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;
	}	

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Scroll: ");
		s.append(mScroll);		
		return s.toString();
	}

	@Override
	public String getContent() {
		//<scroll>
		StringBuilder s = new StringBuilder();
		s.append("<scroll>");
		s.append(MacroAction.getHexByteString(mScroll));
		return s.toString();
	}
	
	@Override
	public boolean hasEditableParameters() {
		return true;
	}

}
