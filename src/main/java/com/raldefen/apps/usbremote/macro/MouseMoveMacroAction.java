/*
 * Represents a macro step that moves the cursor by a relative dX and dY without pressing buttons
 * or scrolling. It is built from two bytes, or from text that MacroAction.getBytesArray parses
 * into two values. getContent writes it as "<move>" followed by both values as hex bytes.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.layout.KeyboardLayout;

public class MouseMoveMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
	
	private byte mDx;
	private byte mDy;
	
	public MouseMoveMacroAction(byte dX, byte dY) {
		mType = MOVE;
		mDx = dX;
		mDy = dY;

	}

	public MouseMoveMacroAction(String args) {	//2 params: dX, dY
		mType = MOVE;
		byte[] params = MacroAction.getBytesArray(args, 2);
		mDx = params[0];
		mDy = params[1];
	}
	
	public byte getDx() {
		return mDx;
	}

	public void setDx(byte dX) {
		this.mDx = dX;
	}

	public byte getDy() {
		return mDy;
	}

	public void setDy(byte dY) {
		this.mDy = dY;
	}

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		// Buttons and scroll are sent as 0, so this report carries movement only. Each delta is a
		// signed byte, which limits one step to -128..127.
		RaldeFenMouse.customReport((byte)0, mDx, mDy, (byte)0);
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Move cursor: ");
		s.append(mDx);
		s.append(",");
		s.append(mDy);		
		return s.toString();
	}

	@Override
	public String getContent() {
		//<move>dX dY
		StringBuilder s = new StringBuilder();
		s.append("<move>");
		s.append(MacroAction.getHexByteString(mDx));
		s.append(" ");
		s.append(MacroAction.getHexByteString(mDy));
		return s.toString();
	}

	@Override
	public boolean hasEditableParameters() {
		return true;
	}

}
