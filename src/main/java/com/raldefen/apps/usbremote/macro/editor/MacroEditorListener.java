/*
 * Callbacks the editor dialogs use to read the macro, append actions and report edits.
 */
package com.raldefen.apps.usbremote.macro.editor;

import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;

public interface MacroEditorListener {
	
	public void addAction(MacroAction action);
	public void modifiedAction();
	public Macro getMacro();
	
}
