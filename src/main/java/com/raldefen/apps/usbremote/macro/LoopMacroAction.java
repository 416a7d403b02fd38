/*
 * Macro step that stores a label and a repeat count, clamped to 0..1000, where 0 stands for
 * endless. execute does nothing. getContent writes the label and count separated by a space, which
 * the text constructor accepts as a separator.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.layout.KeyboardLayout;

public class LoopMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;

	public static final int COUNT_DEFAULT = 1;
	public static final int COUNT_MAX = 1000;
	public static final int COUNT_MIN = 0; //0 = Endless loop
	
	private String mLabel;
	private int mTargetCount;
	
	public LoopMacroAction(String label, int targetCount) {
		super();
		mType = LOOP;
		mLabel = label;
		setTargetCount(targetCount);
	}
	
	@SuppressLint("DefaultLocale")
	public LoopMacroAction(String strData) {
		super();
		mType = LOOP;
		// Text is lowercased and split on runs of spaces, semicolons, commas or tabs, so "Outer,
		// 5" gives label outer and count 5. A text with no second piece throws
		// ArrayIndexOutOfBoundsException at parts[1].
		String[] parts = strData.toLowerCase().replaceAll("[ ;,\t]+", ",").split(",");
		
		mLabel = parts[0];
		setTargetCount(MacroAction.getInt(parts[1]));
	}

	public int getTargetCount() {
		return mTargetCount;
	}

	/**
	 * Values below 0 become 0 (endless) and values above 1000 become 1000.
	 */
	public void setTargetCount(int value) {
		if (value < COUNT_MIN) {
			mTargetCount = COUNT_MIN;
		} else {
			if (value > COUNT_MAX) {
				mTargetCount = COUNT_MAX;
			} else {
				mTargetCount = value;
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	public void setLabel(String label) {
		mLabel = label.toLowerCase();
	}

	public String getLabel() {
		return mLabel;
	}

	
	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		//do nothing
	}

	@Override
	public String toString() {
		String result = "Loop: " + mLabel + " " + mTargetCount;
		if (mTargetCount == 0) {
			result += " (infinite)";
		}
		return result;
	}

	@Override
	public String getContent() {
		
		return "<loop>" + mLabel + " " + mTargetCount;		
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
