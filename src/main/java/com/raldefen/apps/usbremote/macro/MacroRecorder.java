package com.raldefen.apps.usbremote.macro;

import android.content.Context;
import android.os.SystemClock;

/**
 * Records the inputs sent from the other screens into one Macro. All state is static, since a
 * recording goes on while the user moves between tabs; the input hooks do nothing unless a
 * recording runs and is not paused.
 */
public class MacroRecorder {

	private static Context mCtx;
	private static Macro mMacro;
	private static String mPath;
	private static long mDbId;

	private static boolean recording = false;
	private static boolean paused = false;

	// the recorder screen's defaults
	private static int skipDelay = 100;
	private static int maxDelay = 1000001;
	private static boolean sync = true;

	// time of the last recorded input, -1 when there is none to measure the next gap from
	private static long lastTime = -1;
	/**
	 * Start of the current pause, used to shift lastTime on resume.
	 */
	private static long pauseTime;

	/**
	 * The application context, used to store the macro in MacroDB.
	 */
	public static void setContext(Context ctx) {
		mCtx = ctx;
	}

	public static void setParams(int skip, int max, boolean withSync) {
		skipDelay = skip;
		maxDelay = max;
		sync = withSync;
	}

	public static void startRecording(String name, String path, long dbId) {
		mMacro = new Macro();
		mMacro.setName(name);
		mPath = path;
		mDbId = dbId;
		// No gap is measured before the first input.
		lastTime = -1;
		paused = false;
		recording = true;
	}

	public static void pauseRecording() {
		if (recording && !paused) {
			paused = true;
			pauseTime = SystemClock.uptimeMillis();
		}
	}

	public static void resumeRecording() {
		if (paused) {
			paused = false;
			// the paused time does not count as a gap
			if (lastTime >= 0) {
				// Example: last input at 1000, paused at 1500, resumed at 4500: lastTime becomes
				// 4000, so an input at 4700 records a 700 ms gap, not 3700.
				lastTime += SystemClock.uptimeMillis() - pauseTime;
			}
		}
	}

	public static void stopRecording() {
		recording = false;
		paused = false;
	}

	/**
	 * True also while paused.
	 */
	public static boolean isRecording() {
		return recording;
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Drops trailing delays, then saves to the file path if there is one, else to MacroDB (over
	 * the stored macro when the recording was started with its id). Null when there is nothing to
	 * save or saving failed.
	 */
	public static Macro saveMacro() {
		if (mMacro == null) {
			return null;
		}
		mMacro.removeUnnecessaryDelays();
		if (mMacro.isEmpty()) {
			return null;
		}
		if (mPath != null) {
			return mMacro.saveToFile(mPath) ? mMacro : null;
		}
		try {
			MacroDB db = MacroDB.getInstance(mCtx);
			// Ids of 0 or less start a new entry; a stored macro keeps its own name and takes the
			// recorded actions.
			Macro stored = (mDbId > 0) ? db.fetchMacroById(mDbId) : null;
			if (stored != null) {
				stored.setActions(mMacro.getActions());
				mMacro = stored;
			}
			db.storeMacro(mMacro);
			return mMacro;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * False when inputs are not recorded. Otherwise the time since the previous input becomes a
	 * delay when it is at least skipDelay (at most maxDelay), with a sync before it when sync is
	 * on.
	 */
	private static boolean beforeInput() {
		if (!recording || paused) {
			return false;
		}
		long now = SystemClock.uptimeMillis();
		if (lastTime >= 0) {
			long gap = now - lastTime;
			// Example with skipDelay 100 and maxDelay 1000: a 50 ms gap adds nothing, and a 2500
			// ms gap adds a 1000 ms delay. A 0 ms gap never adds one.
			if ((gap > 0) && (gap >= skipDelay)) {
				if (sync) {
					mMacro.syncAction();
				}
				mMacro.delayAction((int) Math.min(gap, maxDelay));
			}
		}
		// Updated for every input, even when no delay was added.
		lastTime = now;
		return true;
	}

	// Actions inserted from the recorder's menu replace the measured gap before the next input.

	public static void pauseAction() {
		// Works while paused too, unlike the input hooks, which go through beforeInput.
		if (recording) {
			mMacro.pauseAction();
			lastTime = -1;
		}
	}

	public static void syncAction() {
		if (recording) {
			mMacro.syncAction();
			lastTime = -1;
		}
	}

	public static void delayAction(int ms) {
		if (recording) {
			mMacro.delayAction(ms);
			lastTime = -1;
		}
	}

	public static void keyboardAction(byte modifiers, byte key) {
		if (beforeInput()) {
			mMacro.keyboardAction(modifiers, key);
		}
	}

	public static void keyboardPressReleaseAction(byte modifiers, byte key) {
		if (beforeInput()) {
			mMacro.keyboardPressReleaseAction(modifiers, key);
		}
	}

	public static void stringAction(String text, byte modifiers) {
		if (beforeInput()) {
			mMacro.stringAction(text, modifiers);
		}
	}

	public static void consumerAction(int usage) {
		if (beforeInput()) {
			mMacro.consumerAction(usage);
		}
	}

	public static void mouseAction(byte buttons, byte dx, byte dy, byte wheel) {
		if (beforeInput()) {
			mMacro.mouseAction(buttons, dx, dy, wheel, true);
		}
	}

	public static void touchAction(boolean tip, int x, int y) {
		if (beforeInput()) {
			mMacro.touchAction(tip, x, y);
		}
	}
}
