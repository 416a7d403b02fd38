package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.layout.KeyboardLayout;

public class ParamMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;	
	private String mName;
	private boolean validParamName;
	
	@SuppressLint("DefaultLocale")
	public ParamMacroAction(String args) {
		mType = VARIABLE;		
		setName(args);
	}
	
	public String getName() {
		return mName;
	}	
	
	public boolean isParamNameValid() {
		return validParamName;
	}
	
	public void setName(String name) {
		// Leading blanks are skipped and only the text before the next space, tab or comma is
		// kept, so " %a b" stores "%a".
		mName = name.trim().replaceAll("[ \t]+", ",").split(",")[0];
		// Validity is stored with the name, so it holds after deserialization too.
		validParamName = isParamNameValid(mName);
	}
	
	/**
	 * A valid name starts with '%', has at least one more character, and has no further '%' or
	 * '='. For example, "%x" is valid, while "%" and "%a=b" are not.
	 */
	public static boolean isParamNameValid(String name) {
		boolean result = false;		
		if ((name != null) && (name.length() >= 2)) {
			if (name.charAt(0) == '%') {
				result = true;
				for (int i = 1; i < name.length(); i++) {
					char c = name.charAt(i);
					if ((c == '%') || (c == '=')) {
						result = false;
						break;					
					}
				}
			}
		}
		return result;
	}	

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		//empty
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Define param.: ");
		s.append(mName);			
		return s.toString();
	}

	@Override
	public String getContent() {
		StringBuilder s = new StringBuilder();
		s.append("<param>");
		s.append(mName);
		return s.toString();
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
