/*
 * Routes three macro-execution broadcast actions to static handlers in MacroExec: pause and jump
 * open dialogs, and notify hands on the whole intent.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MacroBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each action string is distinct, so at most one handler runs per broadcast, and an
		// unknown or null action runs none.
		String action = intent.getAction();
		if ("com.raldefen.apps.usbremote.macro.MacroExec.PAUSE".equals(action)) {
			MacroExec.showPauseDialog();
		} 
		if ("com.raldefen.apps.usbremote.macro.MacroExec.JUMP".equals(action)) {
			MacroExec.showJumpDialog();
		}
		if ("com.raldefen.apps.usbremote.macro.MacroExec.NOTIFY".equals(action)) {
			MacroExec.performNotification(intent);
		}
	}

}
