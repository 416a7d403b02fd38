/*
 * Placeholder entry whose toString reads "Add new action here". execute does nothing, it has no
 * parameters, previews skip it, and it saves as <insert_marker>.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;

public class InsertMarkMacroAction extends MacroAction {

	private static final long serialVersionUID = 0L;

	
	public InsertMarkMacroAction() {
		super();
		mType = INSERT_MARK;
	}
	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {	
		
	}

	@Override
	public String toString() {
		return "Add new action here";			
	}
	
	@Override
	public String getContent() {
		return "<insert_marker>";		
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
