/*
 * Single child row of an expandable macro action entry, answering edit and test queries by asking
 * its parent.
 */
package com.raldefen.apps.usbremote.macro.editor;

public class MacroActionChildItem {

	private MacroActionParentItem mParent;
	
	public MacroActionChildItem(MacroActionParentItem parent) {
		mParent = parent;
	}

	public boolean canEdit() {
		return mParent.canEdit();
	}
	
	public boolean canTest() {
		return mParent.canTest();
	}
	
}
