/*
 * Represents a macro step that halts the running macro until some other code clears the shared
 * paused flag. Executing it announces the pause with a broadcast to MacroBroadcastReceiver through
 * MacroExec's context. It then blocks the calling thread, checking the flag every 50 ms.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Intent;

import com.raldefen.api.layout.KeyboardLayout;

public class PauseMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
	
	/**
	 * The flag is volatile so that a change made on another thread is seen by the polling loop in
	 * execute.
	 */
	public static volatile boolean paused = false;

	public PauseMacroAction() {
		mType = PAUSE;
	}
	
	public PauseMacroAction(String args) {
		mType = PAUSE;
	}

	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		// Set before the broadcast, so a receiver that clears paused at once is not undone.
		paused = true;
		Intent intent = new Intent(MacroExec.mCtx, MacroBroadcastReceiver.class);
		intent.setAction("com.raldefen.apps.usbremote.macro.MacroExec.PAUSE");
		MacroExec.mCtx.sendBroadcast(intent);
		
		while (paused) {
			// Exceptions from sleep, including interruption, are swallowed, so only clearing
			// paused ends the wait.
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
		}
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return false;
	}	
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Pause");			
		return s.toString();
	}

	@Override
	public String getContent() {
		StringBuilder s = new StringBuilder();
		s.append("<pause>");
		return s.toString();
	}
	
	@Override
	public boolean hasEditableParameters() {
		return false;
	}
}
