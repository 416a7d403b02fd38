package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.layout.KeyboardLayout;

/**
 * Macro step that waits until the keyboard, mouse and consumer remote buffers are all empty,
 * polling every 25 ms. The wait is capped at about one second.
 */
public class SyncMacroAction extends MacroAction {
	private static final long serialVersionUID = 0x100L;
    
    private static final int TIMEOUT = 40; //iterations: 25ms x 40 = 1000ms = 1s
    
    public SyncMacroAction(String value) {
    	mType = SYNC;
    }
    
    public SyncMacroAction() {
    	mType = SYNC;
    }
    
    @Override
	public boolean canRunPreviewExecution() {
		return false;
	}

	@Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		int cnt = TIMEOUT;
		// Returns as soon as all three buffers report empty. After 40 unsuccessful checks it
		// returns without any signal that the wait timed out.
		while (cnt > 0) { //25 * TIMEOUT = 1s
			cnt--;
			if ((RaldeFenHID.isKeyboardRemoteBufferEmpty()) && (RaldeFenHID.isMouseRemoteBufferEmpty()) && (RaldeFenHID.isConsumerRemoteBufferEmpty())) {
				return;
			} else {
				try {
					Thread.sleep(25);	//small delay, wait for remote buffers to empty
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }

    @Override
    public String toString() {
        return "Sync interfaces";
    }
    
    @Override
    public String getContent() {
        return "<sync>";
    }	
    
	@Override
	public boolean hasEditableParameters() {
		return false;
	}

}
