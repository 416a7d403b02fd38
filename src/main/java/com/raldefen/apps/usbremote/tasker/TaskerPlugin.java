package com.raldefen.apps.usbremote.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Helper for the automation app's plugin protocol: the host's capabilities, the keys the plugin
 * writes into its result, and the completion signal for synchronous actions.
 */
public class TaskerPlugin {

	private static final String EXTRAS_PREFIX = "net.dinglisch.android.tasker.extras.";
	private static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";
	private static final String EXTRA_REQUESTED_TIMEOUT = EXTRAS_PREFIX + "REQUESTED_TIMEOUT";
	private static final String EXTRA_COMPLETION_INTENT = EXTRAS_PREFIX + "COMPLETION_INTENT";
	private static final String EXTRA_RESULT_CODE = EXTRAS_PREFIX + "RESULT_CODE";
	private static final String EXTRA_VARIABLES = EXTRAS_PREFIX + "VARIABLES";
	private static final String BUNDLE_KEY_VARIABLE_REPLACE_KEYS = EXTRAS_PREFIX + "VARIABLE_REPLACE_KEYS";

	/**
	 * Capabilities are bit flags combined in one int, e.g. 40 (8 | 32) means both are supported.
	 */
	private static final int CAPABILITY_FIRE_VARIABLE_REPLACEMENT = 8;
	private static final int CAPABILITY_SYNCHRONOUS_EXECUTION = 32;

	private static boolean hostSupports(Bundle extrasFromHost, int capability) {
		// Null extras or a missing capabilities key count as unsupported.
		return (extrasFromHost != null) && ((extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0);
	}

	public static class Setting {

		/**
		 * Whether the host replaces variables in the keys named by setVariableReplaceKeys when it
		 * fires the action; read from the edit activity's launch intent.
		 */
		public static boolean hostSupportsOnFireVariableReplacement(Activity editActivity) {
			return hostSupports(editActivity.getIntent().getExtras(), CAPABILITY_FIRE_VARIABLE_REPLACEMENT);
		}

		/**
		 * Whether the host waits for signalFinish before going on.
		 */
		public static boolean hostSupportsSynchronousExecution(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, CAPABILITY_SYNCHRONOUS_EXECUTION);
		}

		/**
		 * The host takes the key names as one space-separated string.
		 */
		public static void setVariableReplaceKeys(Bundle resultBundleToHost, String[] keyNames) {
			StringBuilder names = new StringBuilder();
			// Names are joined with single spaces, e.g. {"a", "b"} gives "a b"; an empty array
			// stores "".
			for (String name : keyNames) {
				if (names.length() > 0) {
					names.append(' ');
				}
				names.append(name);
			}
			resultBundleToHost.putString(BUNDLE_KEY_VARIABLE_REPLACE_KEYS, names.toString());
		}

		public static void requestTimeoutMS(Bundle resultBundleToHost, int timeoutMS) {
			resultBundleToHost.putInt(EXTRA_REQUESTED_TIMEOUT, timeoutMS);
		}

		/**
		 * Sends the completion intent the host put in its fire intent, with the result code added.
		 * Returns false, and never throws, when there is none or it cannot be sent.
		 */
		public static boolean signalFinish(Context context, Intent originalFireIntent, int resultCode, Bundle vars) {
			try {
				String uri = originalFireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
				if (uri == null) {
					return false;
				}
				// parseUri throws on a malformed string; that is caught below with every other
				// failure.
				Intent completionIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
				completionIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
				// Without vars, the completion intent carries only the result code.
				if (vars != null) {
					completionIntent.putExtra(EXTRA_VARIABLES, vars);
				}
				context.sendBroadcast(completionIntent);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public static class Host {

		public static void cleanRequestedTimeout(Bundle extras) {
			// Removing an absent key has no effect.
			extras.remove(EXTRA_REQUESTED_TIMEOUT);
		}
	}
}
