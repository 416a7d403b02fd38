/*
 * Macro step that pauses the running macro for a clamped number of milliseconds. When
 * MacroExec.isSkipPauses() is true it sleeps once for the whole delay. Otherwise it sleeps in
 * chunks and checks MacroExec.isTerminating() after each chunk, so a stop request ends the wait
 * early.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.layout.KeyboardLayout;

public class DelayMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;
	
	public static final int PERIOD_DEFAULT = 100;
	public static final int PERIOD_MIN = 1;
	public static final int PERIOD_MAX = 600000; //10 min

	
	private int mDelay;
	
	public DelayMacroAction(int delay) {
		super();
		mType = DELAY;
		setDelay(delay);
	}
	
	public DelayMacroAction(String strData) {
		super();
		mType = DELAY;
		setDelay(MacroAction.getInt(strData));
	}	
	
	

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		if (MacroExec.isSkipPauses()) {
			try {
				Thread.sleep(mDelay);
			} catch (Exception e) {}	
		} else {
			// Chunks shrink as the remainder drops, so 265 ms sleeps 200, 50, 10 and then 5. Any
			// remainder under 10 takes a 5 ms chunk, so a 1 ms delay sleeps 5 ms and a 7 ms delay
			// sleeps 10 ms.
			int delta;
			int toSleepRemaining = mDelay;
	
			while (toSleepRemaining > 0) {
				delta = 5; //min sleep
				
				if (toSleepRemaining >= 200) {
					delta = 200;
				} else if (toSleepRemaining >= 100) { 
					delta = 100;
				} else if (toSleepRemaining >= 50) { 
					delta = 50;
				} else if (toSleepRemaining >= 10) {
					delta = 10;
				}
				
				toSleepRemaining -= delta;
				
				try {
					Thread.sleep(delta);
				} catch (Exception e) {	}	
				
				if (MacroExec.isTerminating()) {
					break;
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Delay: " + String.valueOf(mDelay) + " ms";			
	}	

	public int getDelay() {
		return mDelay;
	}

	/**
	 * Clamps into 1..600000, so 0 or a negative value becomes 1 ms.
	 */
	public void setDelay(int delay) {
		if (delay < PERIOD_MIN) {
			mDelay = PERIOD_MIN;
		} else if (delay > PERIOD_MAX){
			mDelay = PERIOD_MAX;
		} else {
			mDelay = delay;
		}
	}

	@Override
	public String getContent() {
		return "<delay>" + String.valueOf(mDelay);		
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
