/*
 * A view whose measured size keeps the mousepad aspect ratio stored in the mouse settings. Each
 * constructor loads the ratio except in the layout editor, where it stays 0. onMeasure uses
 * ViewAspectRatioMeasurer while the ratio is positive and falls back to default measurement
 * otherwise. refreshRatio re-reads the setting and reports whether it changed, so a caller can
 * decide to request a new layout.
 */
package com.raldefen.apps.usbremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.raldefen.apps.usbremote.settings.SettingsMouseActivity;
import com.raldefen.apps.usbremote.utils.ViewAspectRatioMeasurer;

public class MousePadView extends View {

	private ViewAspectRatioMeasurer measurer = new ViewAspectRatioMeasurer();
	private float ratio;
	
	public MousePadView(Context context) {
		super(context);
		if (!isInEditMode()) {
			ratio = SettingsMouseActivity.getMousepadAspectRatio(context);			
		}
	}

	public MousePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			ratio = SettingsMouseActivity.getMousepadAspectRatio(context);			
		}
	}

	public MousePadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			ratio = SettingsMouseActivity.getMousepadAspectRatio(context);			
		}
	}
	
	/**
	 * Returns true only when the setting differs from the stored ratio; e.g. 1.5 stored and 1.5
	 * read returns false and keeps the value.
	 */
	public boolean refreshRatio(Context context) {
		float newRatio = SettingsMouseActivity.getMousepadAspectRatio(context);
		if (ratio != newRatio) {
			ratio = newRatio;
			return true;
		}
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A ratio of 0 or below, as in edit mode, skips the measurer and lets View measure
		// normally.
		if (ratio > 0) {
			measurer.measure(widthMeasureSpec, heightMeasureSpec, ratio);	    	
			this.setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
		
}
