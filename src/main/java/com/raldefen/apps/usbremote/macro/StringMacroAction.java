/*
 * Macro step that types a string through a KeyboardLayout, with optional HID modifier bits held
 * down. Parsed text loses one pair of surrounding quotes, and getContent adds a pair back when
 * needed so that the text survives a round trip.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.hid.HIDKeycodes;
import com.raldefen.api.layout.KeyboardLayout;

public class StringMacroAction extends MacroAction {
	private static final long serialVersionUID = 0x500L;
    
	private String mText;
	private byte mModifiers;
	
    public StringMacroAction(String text, byte modifiers) {
    	mType = STRING;
    	mText = text;
    	mModifiers = modifiers;
    }
    
    /**
     * This parsing constructor leaves mModifiers at 0, so no modifiers are applied.
     */
    public StringMacroAction(String text) {
    	mType = STRING;
    	// Strips one pair of quotes, so "\"hi\"" becomes hi. The length check keeps a lone quote
    	// character as it is.
    	if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
    		text = text.substring(1, text.length() - 1);
    	}
    	mText = text;
    }  
        
    public void setText(String text) {
    	mText = text;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return true;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
        if (layout == null) { 
    		//no layout provided, fall back to en-US
    		layout = KeyboardLayout.getLayout("en-US");
    	}
        // Typing speed and modifiers are passed straight to the layout.
        layout.type(mText, mModifiers, typingSpeed);
    }

    @Override
    public String toString() {
        String s = "Type: \"" + mText + "\"";
        if (mModifiers != 0) {
        	s += " (modifiers: " + HIDKeycodes.modifiersToString(mModifiers) + ")";
        }
        return s;
    }
    
    public String getText() {
    	return mText;
    }
    
    @Override
    public String getContent() {
        // Text that itself starts and ends with quotes gets an extra pair, so "\"a\"" is written
        // as <type>""a"" and parses back to "\"a\"". Plain text is written bare.
        if (mText.startsWith("\"") && mText.endsWith("\"")) {
        	return "<type>\"" + mText + "\"";
        } else {
        	return "<type>" + mText;
        }
    }

	@Override
	public boolean hasEditableParameters() {
		return true;
	}        
}
