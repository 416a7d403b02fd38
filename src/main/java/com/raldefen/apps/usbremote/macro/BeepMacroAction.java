/*
 * Macro step that asks for a notification sound by sending a NOTIFY broadcast to
 * MacroBroadcastReceiver through the shared MacroExec.mCtx context. It has no parameters, so both
 * constructors build the same state and getContent is always the fixed tag <beep>.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Intent;

import com.raldefen.api.layout.KeyboardLayout;

public class BeepMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;

	
	public BeepMacroAction() {
		super();
		mType = BEEP;
	}
	
	/**
	 * strData is ignored; this constructor lets the step be built from parsed text, as the other
	 * actions are.
	 */
	public BeepMacroAction(String strData) {
		super();
		mType = BEEP;
	}	

	
	/**
	 * MacroExec.mCtx must be set before execute runs, because both the Intent and sendBroadcast
	 * use it.
	 */
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		Intent intent = new Intent(MacroExec.mCtx, MacroBroadcastReceiver.class);
		intent.putExtra("type", 2);
		intent.setAction("com.raldefen.apps.usbremote.macro.MacroExec.NOTIFY");
		MacroExec.mCtx.sendBroadcast(intent);
	}

	@Override
	public String toString() {
		return "Play sound";			
	}

	@Override
	public String getContent() {
		return "<beep>";		
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;		
	}

	@Override
	public boolean hasEditableParameters() {
		return false;		
	}
	
}
