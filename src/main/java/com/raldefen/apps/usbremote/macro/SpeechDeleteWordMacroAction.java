/*
 * Macro step that deletes the last word through TextActivity.eraseWordHack. It has no parameters,
 * and the constructor argument is ignored.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.TextActivity;

public class SpeechDeleteWordMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    public SpeechDeleteWordMacroAction(String value) {
    	mType = SPEECH_DELETE_WORD;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		// Delegates statically to TextActivity, so the result depends on what that activity holds
		// when the step runs.
		TextActivity.eraseWordHack();
    }

    @Override
    public String toString() {
        return "Delete last word (speech recognition mode only)";
    }
    
    @Override
    public String getContent() {
        return "<speech_delete_word>";
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return false;
	}

}
