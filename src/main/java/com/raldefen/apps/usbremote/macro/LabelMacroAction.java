/*
 * Macro step that only carries a lowercased name. execute does nothing and getContent saves the
 * name after the <label> tag.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.layout.KeyboardLayout;

public class LabelMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;
	
	private String mName;
	
	@SuppressLint("DefaultLocale")
	public LabelMacroAction(String strData) {
		super();
		mType = LABEL;		
		setName(strData);
	}

	
	public String getName() {
		return mName;
	}

	/**
	 * Each run of spaces, semicolons, commas or tabs becomes one comma, and only the first piece
	 * is kept, so "Start; Loop" becomes "start". A leading separator leaves an empty first piece,
	 * so " a" gives an empty name.
	 */
	@SuppressLint("DefaultLocale")
	public void setName(String name) {
		//use only first "element" in comma separated list
		name = name.toLowerCase().replaceAll("[ ;,\t]+", ",");
		String[] list = name.split(",");
		mName = list[0];
	}
	
	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		//do nothing
	}

	@Override
	public String toString() {
		return "Label: " + mName;			
	}

	@Override
	public String getContent() {
		return "<label>" + mName;		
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
