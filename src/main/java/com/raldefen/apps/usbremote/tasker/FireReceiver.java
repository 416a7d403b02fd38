package com.raldefen.apps.usbremote.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raldefen.apps.usbremote.MacroService;

/**
 * Receives the automation app's fire broadcast and hands the action saved by
 * MacroWidgetConfigureActivity to MacroService.
 */
public class FireReceiver extends BroadcastReceiver {

	private static final int RESULT_CODE_PENDING = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		if (bundle == null) {
			return;
		}

		Intent serviceIntent = new Intent(context, MacroService.class);
		boolean sync = TaskerPlugin.Setting.hostSupportsSynchronousExecution(intent.getExtras());
		if (sync) {
			// MacroService passes the intent it was started with to signalFinish, which reads the
			// host's completion intent from the fire broadcast's extras.
			serviceIntent.putExtras(intent);
		}
		// Added after the fire intent's extras, so a key present in both takes the bundle's value.
		serviceIntent.putExtras(bundle);
		// Put last, so this value wins even if the bundle holds the same key.
		serviceIntent.putExtra(MacroService.KEY_NOTIFY, sync);
		context.startService(serviceIntent);

		// A result code only reaches the sender of an ordered broadcast; this one tells the host
		// that completion comes later through signalFinish.
		if (sync && isOrderedBroadcast()) {
			setResultCode(RESULT_CODE_PENDING);
		}
	}
}
