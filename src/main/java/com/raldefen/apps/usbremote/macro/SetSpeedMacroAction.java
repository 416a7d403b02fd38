/*
 * Macro step that holds a typing speed clamped to 0..100. Executing it does nothing itself.
 * toString shows the speed as an approximate percentage.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;

public class SetSpeedMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    public static final int SPEED_DEFAULT = 1;
    public static final int SPEED_MIN = 0;
    public static final int SPEED_MAX = 100;

    private int mSpeed;

    public SetSpeedMacroAction(int speed) {
    	mType = SET_SPEED;
    	setSpeed(speed);
    }
    
    public SetSpeedMacroAction(String speed) {
    	mType = SET_SPEED;
    	// The text is parsed by MacroAction.getInt, and the result then goes through the same
    	// clamping as the int constructor.
    	setSpeed(MacroAction.getInt(speed));
    }
    
    public int getSpeed() {
        return mSpeed;
    }
    
    /**
     * Out-of-range values are clamped, so -5 becomes 0 and 150 becomes 100.
     */
    public void setSpeed(int speed) {
    	if (speed < SPEED_MIN) {
    		mSpeed = SPEED_MIN;
    	} else {
    		if (speed > SPEED_MAX) {
    			mSpeed = SPEED_MAX;
    		} else {
    			mSpeed = speed;
    		}    		
    	}
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}
    
    @Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
        //NOP
    }
    
    @Override
    public String toString() {
        return "Set typing speed: " + speedToString(mSpeed);
    }
    
    @Override
    public String getContent() {
        return "<set_speed>" + mSpeed;
    }
    
    /**
     * The percentage is 100 divided by speed using integer division, so speed 1 gives "100% (1)"
     * and speed 3 gives "33% (3)".
     */
    private static String speedToString(int speed) {
    	String out;
    	// Zero is special-cased, which avoids dividing by zero.
    	if (speed == 0) {
    		out = ">200% (0)";
    	} else {
    		out = (100 / speed) + "% (" + speed + ")";
    	}
    	return out;
    }

	@Override
	public boolean hasEditableParameters() {
		return true;
	}

}
