/*
 * Wraps one MacroAction as a parent row of an expandable list, always holding exactly one child
 * that defers back to it. The row's text and icon and its expand, edit and test flags are each
 * read from the wrapped action when asked, so they follow changes to that action rather than being
 * stored.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.widget.ImageButton;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.raldefen.apps.usbremote.macro.MacroAction;

import java.util.ArrayList;
import java.util.List;

public class MacroActionParentItem implements ParentListItem {

	private List<MacroActionChildItem> mChildItemList;
	private MacroAction mMacroAction;  

	
	public MacroActionParentItem(MacroAction macroAction) {
		mMacroAction = macroAction;
		mChildItemList = new ArrayList<MacroActionChildItem>();
		mChildItemList.add(new MacroActionChildItem(this)); //only 1 child
	}
	
	public String getDescription() {
		return mMacroAction.toString();
	}

	public int getIconResId() {
		// Uses the add-menu icon lookup, so an unlisted type shows the help icon.
		return AddActionInfoItem.getIconResId(mMacroAction.getType());
	}
	
	public MacroAction getMacroAction() {
		return mMacroAction;
	}
	
	//the "add action" placeholder item cannot be expanded
	public boolean canExpand() {
		return mMacroAction.getType() != MacroAction.INSERT_MARK;
	}

	public boolean canEdit() {
		return mMacroAction.hasEditableParameters();
	}
	
	public boolean canTest() {
		return mMacroAction.canRunPreviewExecution();
	}
	
	@Override
	public List<MacroActionChildItem> getChildItemList() {
		return mChildItemList;
	}

	@Override
	public boolean isInitiallyExpanded() {
		return false;
	}

	public ImageButton getButtonAction() {
		return null;
	}
	
}
