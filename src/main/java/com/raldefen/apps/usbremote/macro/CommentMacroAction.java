/*
 * Macro step that only carries a note: execute does nothing and previews are disabled, while
 * toString and getContent both render the text behind a # prefix.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;

public class CommentMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;
	
	private String mText;
	
	
	/**
	 * text is stored as given, so a null text renders as #null.
	 */
	public CommentMacroAction(String text) {
		super();
		mType = COMMENT;
		mText = text;
	}
	
	
	public String getText() {
		return mText;
	}

	public void setText(String value) {
		mText = value;
	}	

	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		// nothing to do
	}

	@Override
	public String toString() {
		return "#" + mText;
	}

	@Override
	public String getContent() {
		return "#" + mText;
	}	

	@Override
	public boolean canRunPreviewExecution() {
		return false;
	}
	
	@Override
	public boolean hasEditableParameters() {
		return true;
	}
	
}
