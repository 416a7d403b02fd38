package com.raldefen.apps.usbremote.macro;

import android.content.Intent;

import com.raldefen.api.layout.KeyboardLayout;

/**
 * Macro step that requests a vibration by broadcasting a duration in milliseconds to
 * MacroBroadcastReceiver. The duration is clamped to 100..10000, and parse failures fall back to
 * 500.
 */
public class VibrateMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
	public static final int PERIOD_MIN = 100;
	public static final int PERIOD_MAX = 10000;
    public static final int PERIOD_DEFAULT = 500;
    
	private int mDuration;
    
    public VibrateMacroAction(int duration) {
    	mType = VIBRATE;
    	setDuration(duration);
    }
    
    public VibrateMacroAction(String duration) {
    	mType = VIBRATE;
    	// Any exception from parsing selects PERIOD_DEFAULT. A parsed value still passes through
    	// the clamp.
    	try {
    		setDuration(MacroAction.getInt(duration));
    	} catch (Exception e) {
    		setDuration(PERIOD_DEFAULT);
    	}
    }
    
    public int getDuration() {
		return mDuration;
	}

	/**
	 * Clamps the duration, so 50 becomes 100, 20000 becomes 10000 and 500 stays 500.
	 */
	public void setDuration(int duration) {
		if (duration < PERIOD_MIN) {
    		mDuration = PERIOD_MIN;
    	} else {
    		if (duration > PERIOD_MAX) {
    			mDuration = PERIOD_MAX;
    		} else {
    			mDuration = duration;
    		}    		
    	}
	}

	@Override
	public boolean canRunPreviewExecution() {
		return true;
	}
	
	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		Intent intent = new Intent(MacroExec.mCtx, MacroBroadcastReceiver.class);
		// The type value 3 marks a vibration request for the receiver, and the duration travels as
		// an int extra in milliseconds.
		intent.putExtra("type", 3);
		intent.putExtra("duration", mDuration);
		intent.setAction("com.raldefen.apps.usbremote.macro.MacroExec.NOTIFY");
		// Needs MacroExec.mCtx to be set before the step runs.
		MacroExec.mCtx.sendBroadcast(intent);
    }

    @Override
    public String toString() {
        return "Vibrate: " + mDuration + " ms";
    }
    
    @Override
    public String getContent() {
        return "<vibrate>" + mDuration;
    }

	@Override
	public boolean hasEditableParameters() {
		return true;
	}	
}
