/*
 * Holds the child row of an expandable macro list item, caching its run, edit, delete and more
 * buttons so they are looked up once per row view.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.view.View;
import android.widget.ImageButton;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.raldefen.apps.usbremote.R;

public class MacroItemChildViewHolder extends ChildViewHolder {

	protected ImageButton mImageButtonRun;
	protected ImageButton mImageButtonEdit;
	protected ImageButton mImageButtonDelete;
	protected ImageButton mImageButtonMore;

	public MacroItemChildViewHolder(final View itemView) {
		super(itemView);
		
		// Each lookup expects these ids in the row layout; an id absent from the layout leaves its
		// field null.
		mImageButtonRun = (ImageButton) itemView.findViewById(R.id.imageButtomMacroItemRun);
		mImageButtonEdit = (ImageButton) itemView.findViewById(R.id.imageButtomMacroItemEdit);
		mImageButtonDelete = (ImageButton) itemView.findViewById(R.id.imageButtomMacroItemDelete);
		mImageButtonMore = (ImageButton) itemView.findViewById(R.id.imageButtomMacroItemMore);
	}


	
}
