/*
 * Macro step that asks TextActivity to run another macro given by a path. The path is stored
 * exactly as given and written back after the tag. Preview runs are excluded, and the path is not
 * offered for editing.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.TextActivity;

public class SpeechRunMacroMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
	private String mPath;
	
    public SpeechRunMacroMacroAction(String path) {
    	mType = SPEECH_RUN_MACRO;
    	mPath = path;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		// Forwards the stored path unchanged to TextActivity.runMacroHack.
		TextActivity.runMacroHack(mPath);
    }

    @Override
    public String toString() {
        return "Run macro: " + mPath + " (speech recognition mode only)";
    }
    
    @Override
    public String getContent() {
        return "<speech_run_macro>" + mPath;
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return false;
	}

}
