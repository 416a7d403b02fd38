/*
 * Holds the parent row of an expandable macro list item: icon, description and an arrow that turns
 * 180 degrees while expanded. A click expands or collapses through the library only when
 * mCanExpand is set; otherwise it goes to an optional plain click listener.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.raldefen.apps.usbremote.R;

public class MacroItemParentViewHolder extends ParentViewHolder {

	/**
	 * Set from outside this class; false turns the row into a plain clickable item with no
	 * expansion.
	 */
	protected boolean mCanExpand;
	protected View.OnClickListener mOnClickListener;
	
	protected ImageView mImageViewIcon;
	protected TextView mTextViewDescription;
	protected ImageView mImageViewExpandArrow;

	private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 180f;
    
	public MacroItemParentViewHolder(final View itemView) {
		super(itemView);
		
		mImageViewIcon = (ImageView) itemView.findViewById(R.id.imageViewMacroActionIcon);
		mTextViewDescription = (TextView) itemView.findViewById(R.id.textViewMacroActionPreview);
		mImageViewExpandArrow = (ImageView) itemView.findViewById(R.id.imageViewExpandArrow);
	}
	
	@Override
	public void onClick(View v) {
		if (mCanExpand) {
			super.onClick(v);
		} else {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(v);
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setExpanded(boolean expanded) {
		// The base state is updated first, then the arrow is rotated to 180 when expanded and back
		// to 0 when collapsed.
		super.setExpanded(expanded);
        if (expanded) {
            mImageViewExpandArrow.setRotation(ROTATED_POSITION);
        } else {
        	mImageViewExpandArrow.setRotation(INITIAL_POSITION);
        }
	}
	
	

	
}
