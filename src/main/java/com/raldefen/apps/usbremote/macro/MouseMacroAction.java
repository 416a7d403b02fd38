/*
 * Represents a macro step that sends one raw mouse report made of buttons, X and Y movement, and
 * scroll, each a signed byte. The values come from the byte constructor or from text parsed by
 * MacroAction.getBytesArray. execute forwards the four fields unchanged to
 * RaldeFenMouse.customReport. getContent writes them back as hex bytes after a <mouse> tag.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.layout.KeyboardLayout;

public class MouseMacroAction extends MacroAction {
	private static final long serialVersionUID = 768L;
	
	private byte mButtons;
	private byte mX;
	private byte mY;
	private byte mScroll;
	
	public MouseMacroAction(byte buttons, byte x, byte y, byte scroll) {
		mType = MOUSE;
		mButtons = buttons;
		mX = x;
		mY = y;
		mScroll = scroll;
	}
	
	public MouseMacroAction(String args) {
		mType = MOUSE;
		byte[] params = MacroAction.getBytesArray(args, 3);	//TODO: allow 3 or 4 params
		
		mButtons = params[0];
		mX = params[1];
		mY = params[2];
		// Scroll is taken only when the parser returns more than three values; otherwise it keeps
		// the field default of 0.
		if (params.length > 3) {
			mScroll = params[3];
		}
	}
	
	public byte getButtons() {
		return mButtons;
	}

	public void setButtons(byte buttons) {
		mButtons = buttons;
	}

	public byte getX() {
		return mX;
	}

	public void setX(byte x) {
		mX = x;
	}

	public byte getY() {
		return mY;
	}

	public void setY(byte y) {
		mY = y;
	}	
	
	public byte getScroll() {
		return mScroll;
	}

	public void setScroll(byte scroll) {
		mScroll = scroll;
	}

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		RaldeFenMouse.customReport(mButtons, mX, mY, mScroll);
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;
	}	

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Mouse state report: ");
		b.append(RaldeFenMouse.buttonsToString(mButtons));
		b.append(",");
		b.append(mX);
		b.append(",");
		b.append(mY);
		b.append(",");
		b.append(mScroll);
		return b.toString();
	}

	@Override
	public String getContent() {
		// Unlike toString, which is for display, this form uses hex bytes in the order buttons, X,
		// Y, scroll, the same order in which the String constructor assigns them.
		StringBuilder b = new StringBuilder();
		b.append("<mouse>");
		b.append(MacroAction.getHexByteString(mButtons));
		b.append(" ");
		b.append(MacroAction.getHexByteString(mX));
		b.append(" ");
		b.append(MacroAction.getHexByteString(mY));
		b.append(" ");
		b.append(MacroAction.getHexByteString(mScroll));
		return b.toString();
	}

	@Override
	public boolean hasEditableParameters() {
		return true;
	}

}
