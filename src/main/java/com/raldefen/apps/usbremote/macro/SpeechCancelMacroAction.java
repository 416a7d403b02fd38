/*
 * Macro step that cancels the current input through TextActivity.cancelHack. Its text form is a
 * bare tag with no parameter.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.TextActivity;

public class SpeechCancelMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    /**
     * The parsed value is ignored because the action has no parameters.
     */
    public SpeechCancelMacroAction(String value) {
    	mType = SPEECH_CANCEL;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		TextActivity.cancelHack();
    }

    @Override
    public String toString() {
        return "Cancel current input (speech recognition mode only)";
    }
    
    @Override
    public String getContent() {
        return "<speech_cancel>";
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return false;
	}

}
