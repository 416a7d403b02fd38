/*
 * Macro step that hands a jump off to MacroBroadcastReceiver and blocks until the jump is
 * resolved. execute raises the shared static paused flag and sends a JUMP broadcast through
 * MacroExec.mCtx. It then polls every 50 ms until another thread clears the flag.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Intent;

import com.raldefen.api.layout.KeyboardLayout;

public class JumpMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;
		
	private String mTargetLabels;
	
	/**
	 * Shared by all instances and threads; it is volatile so the polling loop sees a reset made on
	 * another thread.
	 */
	public static volatile boolean paused = false;
	
	public JumpMacroAction(String strData) {
		super();
		mType = JUMP;
		// An empty string means no target labels and is stored as null; getContent writes null
		// back as an empty suffix.
		mTargetLabels = strData.isEmpty() ? null : strData;
	}
	
	public JumpMacroAction() {
		super();
		mType = JUMP;
	}	

	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		// Set before the broadcast, so a receiver that resolves the jump at once is not undone.
		paused = true;
		Intent intent = new Intent(MacroExec.mCtx, MacroBroadcastReceiver.class);
		intent.setAction("com.raldefen.apps.usbremote.macro.MacroExec.JUMP");
		MacroExec.mCtx.sendBroadcast(intent);
		
		//wait until jump is resolved
		while (paused) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {	}	
		}
	}

	@Override
	public String toString() {
		if (mTargetLabels != null) {
			return "Jump to label(s): " + mTargetLabels;
		}
		return "Jump (to any available label)";		
	}

	@Override
	public String getContent() {
		return "<jump>" + ((mTargetLabels == null) ? "" : mTargetLabels);		
	}
	

	
	@Override
	public boolean canRunPreviewExecution() {
		return false;		
	}

	@Override
	public boolean hasEditableParameters() {
		return false;		
	}
	
}
