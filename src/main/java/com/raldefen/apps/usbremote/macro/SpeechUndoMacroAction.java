/*
 * Macro step that undoes the last input through TextActivity.undoHack. It takes no parameters, and
 * preview runs are excluded.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.TextActivity;

public class SpeechUndoMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    /**
     * The argument is ignored because the undo action has no settings.
     */
    public SpeechUndoMacroAction(String value) {
    	mType = SPEECH_UNDO;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		TextActivity.undoHack();
    }

    @Override
    public String toString() {
        return "Undo last input (speech recognition mode only)";
    }
    
    @Override
    public String getContent() {
        return "<speech_undo>";
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return false;
	}

}
