/*
 * Macro step that clears the text field through TextActivity.clearHack. It has no parameters and
 * is excluded from preview runs.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.TextActivity;

public class SpeechClearMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    /**
     * The value argument is ignored and exists only to match the constructor form used for parsed
     * actions.
     */
    public SpeechClearMacroAction(String value) {
    	mType = SPEECH_CLEAR;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		TextActivity.clearHack();
    }

    @Override
    public String toString() {
        return "Clear text field (speech recognition mode only)";
    }
    
    @Override
    public String getContent() {
        return "<speech_clear>";
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return false;
	}

}
