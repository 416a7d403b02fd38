/*
 * Macro step that records a keyboard layout code, stored without spaces or tabs. Executing it does
 * nothing here, and getLayout resolves the code through KeyboardLayout.getLayout.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;

public class SetLayoutMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    private String mLayoutCode;

    
    
     public SetLayoutMacroAction(String layoutCode) {
    	// Whitespace is removed so that "en- US" becomes "en-US". setLayoutCode stores its
    	// argument as given.
    	layoutCode = layoutCode.replace(" ", "");
    	layoutCode = layoutCode.replace("\t", "");
    	mType = SET_LAYOUT;
    	mLayoutCode = layoutCode;
    }
    
    public String getLayoutCode() {
        return mLayoutCode;
    }
    
    public void setLayoutCode(String layoutCode) {
    	mLayoutCode = layoutCode;
    }

    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {	//NOP
    }
    
    @Override
    public String toString() {
        return "Set layout: " + mLayoutCode;
    }
    
    @Override
    public String getContent() {
        // The serialized form is the tag followed by the cleaned code.
        return "<set_layout>" + mLayoutCode;
    }
    
    public KeyboardLayout getLayout() {
        return KeyboardLayout.getLayout(mLayoutCode);
    }
    
	@Override
	public boolean hasEditableParameters() {
		return true;
	}

}
