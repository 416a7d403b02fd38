/*
 * Macro step that calls TextActivity.eraseHack() when run. It has no parameters, is excluded from
 * preview runs, and saves as the fixed tag <erase>.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.TextActivity;

public class EraseMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * strData is ignored.
	 */
	public EraseMacroAction(String strData) {
		super();
		mType = ERASE;
	}	

	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		TextActivity.eraseHack();
	}

	@Override
	public String toString() {
		return "Erase";			
	}

	@Override
	public String getContent() {
		return "<erase>";		
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return false;		
	}

	@Override
	public boolean hasEditableParameters() {
		return false;		
	}
	
}
