/*
 * Macro step that moves the touch pointer to an absolute X/Y, each clamped to 0..10000, with a
 * button byte for touch state. It can be built from a boolean and coordinates or parsed from three
 * space-separated parameters. getContent writes those same three values back.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.basic.RaldeFenTouchScreen;
import com.raldefen.api.layout.KeyboardLayout;

public class TouchMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
	public static final int XY_MIN = 0;
	public static final int XY_MAX = 10000;
	public static final int XY_DEFAULT = 0;
    
    private byte mButtons; 
    private int mX;
    private int mY;

   
   
    /**
     * When tipSwitch is false, mButtons keeps its default 0.
     */
    public TouchMacroAction(boolean tipSwitch, int x, int y) {    	
    	mType = TOUCH;
    	
    	if (tipSwitch) {
    		mButtons = 1;
    	}
    	setX(x);
    	setY(y);
    }
    
    public TouchMacroAction(String params) {
    	mType = TOUCH;
 
    	String[] split = MacroAction.splitParams(params);
    	// Any other parameter count leaves buttons, X and Y at 0.
    	if (split.length == 3) {
    		mButtons = MacroAction.getByteParam(split[0]);
    		setX(MacroAction.getIntParam(split[1]));
    		setY(MacroAction.getIntParam(split[2]));
    	}
    }
    
    public boolean getTipSwitch() {
    	// Only bit 0 is read as the tip switch.
    	return ((mButtons & 0x01) != 0);
    }
    
	public void setTipSwitch(boolean tipSwitch) {
		// Setting the switch replaces the whole byte, so any other bits are cleared.
		if (tipSwitch) {
			mButtons = 1;
		} else {
			mButtons = 0;
		}
	}
	
    public byte getButtons() {
    	return mButtons;
    }
    
    public void setButtons(byte buttons) {
    	mButtons = buttons;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
    	// Clamps the value, so -20 becomes 0 and 12000 becomes 10000. setY applies the same rule.
    	if (x < XY_MIN) {
    		mX = XY_MIN;
    	} else {
    		if (x > XY_MAX) {
    			mX = XY_MAX;
    		} else {
    			mX = x;
    		}    		
    	}
    }
    
    public int getY() {
        return mY;
    }

    public void setY(int y) {
    	if (y < XY_MIN) {
    		mY = XY_MIN;
    	} else {
    		if (y > XY_MAX) {
    			mY = XY_MAX;
    		} else {
    			mY = y;
    		}    		
    	}
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return true;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
    	// Any nonzero button byte counts as touching, not only bit 0.
    	RaldeFenTouchScreen.moveTouchPointer(mButtons!= 0, mX, mY);
    }

    @Override
    public String toString() { 	
        return "Touch: " + RaldeFenMouse.buttonsToString(mButtons) + "," + String.valueOf(mX) + "," + String.valueOf(mY);
    }
    
    @Override
    public String getContent() {
        // Writes the buttons in hex, then X and Y, separated by spaces so that splitParams yields
        // the three fields the parsing constructor expects.
        return "<touch>" + MacroAction.getHexByteString(mButtons) + " " + String.valueOf(mX) + " " + String.valueOf(mY);
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return true;
	}

}
