package com.raldefen.apps.usbremote.macro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.USBRemoteUtils;

import java.util.Vector;

/**
 * Runs one macro at a time on a worker thread. All state is static: the actions reach it through
 * mCtx and the flags, the screens through the static calls and the DONE broadcast.
 */
public class MacroExec {

	private static final String ACTION_DONE = "com.raldefen.apps.usbremote.macro.MacroExec.DONE";

	private static final int BEEP_DURATION = 200;

	/**
	 * Context the actions broadcast with and the dialogs are shown on.
	 */
	public static Context mCtx;

	private static volatile boolean executing = false;
	private static volatile boolean terminating = false;
	private static volatile boolean skipPauses = false;
	// label picked in the jump dialog, null when none
	private static volatile String jumpLabel;

	private static Macro mMacro;
	private static AlertDialog mDialog;

	/**
	 * Returns at once; a call while a macro runs is ignored. With noDialogs true (a service or an
	 * unattended run, where no one answers a dialog) pause and jump actions are passed over.
	 */
	public static synchronized void execute(Context ctx, Macro m, final KeyboardLayout layout, final int typingSpeed, boolean noDialogs) {
		// Checked and set inside the synchronized method, so two callers cannot start two runs.
		if (executing) {
			return;
		}
		mCtx = ctx;
		mMacro = m;
		terminating = false;
		// noDialogs is kept in skipPauses, which the screens may change during the run through
		// setSkipPauses.
		skipPauses = noDialogs;
		executing = true;
		// a copy, so editing the macro while it runs does not disturb the run
		final Vector<MacroAction> actions = m.getCopyOfActions();
		new Thread(new Runnable() {
			@Override
			public void run() {
				runActions(actions, layout, typingSpeed);
			}
		}).start();
	}

	/**
	 * A loop's count is the number of times it goes back to its label (0 = for ever), so the
	 * actions between label and loop run count + 1 times. After the last pass the counter is reset,
	 * so an outer loop runs an inner one again in full. A loop whose label is missing does nothing.
	 */
	private static void runActions(Vector<MacroAction> actions, KeyboardLayout layout, int typingSpeed) {
		// One counter per position, so each loop action counts its own passes. Example: a count of
		// 2 jumps back twice, then resets to 0 and falls through.
		int[] loopCounts = new int[actions.size()];
		int i = 0;
		try {
			while ((i < actions.size()) && (!terminating)) {
				MacroAction ma = actions.get(i);
				int target;
				switch (ma.getType()) {
					case MacroAction.SET_LAYOUT:
						layout = ((SetLayoutMacroAction) ma).getLayout();
						break;
					case MacroAction.SET_SPEED:
						typingSpeed = ((SetSpeedMacroAction) ma).getSpeed();
						break;
					case MacroAction.LABEL:
					case MacroAction.VARIABLE:
					case MacroAction.COMMENT:
						//nothing to do
						break;
					case MacroAction.LOOP:
						LoopMacroAction lma = (LoopMacroAction) ma;
						target = findLabel(actions, lma.getLabel());
						if (target >= 0) {
							if ((lma.getTargetCount() == 0) || (loopCounts[i] < lma.getTargetCount())) {
								loopCounts[i]++;
								// Minus one because the i++ below lands on the label itself.
								i = target - 1;
							} else {
								loopCounts[i] = 0;
							}
						}
						break;
					case MacroAction.PAUSE:
					case MacroAction.JUMP:
						if (!skipPauses) {
							// Cleared first so a label picked at an earlier jump is not reused
							// when Continue is pressed.
							jumpLabel = null;
							ma.execute(layout, typingSpeed);
							target = findLabel(actions, jumpLabel);
							// No jump when the run was stopped from the dialog; the while
							// condition then ends it.
							if ((target >= 0) && (!terminating)) {
								i = target - 1;
							}
						}
						break;
					default:
						ma.execute(layout, typingSpeed);
				}
				i++;
			}
		} catch (Exception e) {
			// Any failing action ends the run, and DONE is still sent.
			e.printStackTrace();
		}
		// Read before executing is cleared, since a new execute may replace mCtx once it is false.
		Context ctx = mCtx;
		// not executing any more when the receivers get DONE
		executing = false;
		ctx.sendBroadcast(new Intent(ACTION_DONE));
	}

	private static int findLabel(Vector<MacroAction> actions, String label) {
		if (label != null) {
			for (int i = 0; i < actions.size(); i++) {
				MacroAction ma = actions.get(i);
				// Labels match ignoring case; the first matching label wins.
				if ((ma.getType() == MacroAction.LABEL) && (label.equalsIgnoreCase(((LabelMacroAction) ma).getName()))) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean isExecuting() {
		return executing;
	}

	public static boolean isTerminating() {
		return terminating;
	}

	public static boolean isSkipPauses() {
		return skipPauses;
	}

	public static void setSkipPauses(boolean value) {
		skipPauses = value;
	}

	/**
	 * Stops the run before its next action; a waiting pause or jump is released.
	 */
	public static void cancel() {
		// Set before the release, so the worker, once woken, sees it and neither jumps nor runs
		// another action.
		terminating = true;
		release();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private static void release() {
		PauseMacroAction.paused = false;
		JumpMacroAction.paused = false;
	}

	/**
	 * Called by every DONE receiver, so it may run several times; it does nothing while a macro
	 * runs.
	 */
	public static void cleanUp() {
		if (!executing) {
			terminating = false;
			skipPauses = false;
			jumpLabel = null;
			mMacro = null;
			mDialog = null;
		}
	}

	public static void onActivityCreated(Context ctx) {
		mCtx = ctx;
	}

	private static DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancel();
		}
	};

	private static DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared so a later cancel does not dismiss a closed dialog.
			mDialog = null;
			release();
		}
	};

	public static void showPauseDialog() {
		// Released at once so the worker does not wait for a dialog that is never shown.
		if (terminating || skipPauses) {
			release();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.macro_editor_action_pause_title);
		builder.setMessage(R.string.macro_exec_paused);
		builder.setPositiveButton(R.string.macro_exec_continue, continueListener);
		builder.setNegativeButton(R.string.macro_ui_stop, stopListener);
		// Not cancelable, so the dialog closes only through a button that releases or stops the
		// run.
		builder.setCancelable(false);
		mDialog = builder.show();
	}

	/**
	 * Lists the labels of the running macro; the run goes on at the one picked, or with the next
	 * action on Continue.
	 */
	public static void showJumpDialog() {
		if (terminating || skipPauses || (mMacro == null)) {
			release();
			return;
		}
		final String[] labels = mMacro.getDefinedLabels().toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.macro_editor_action_jump_title);
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before the release so the worker finds it when the action returns.
				jumpLabel = labels[which];
				mDialog = null;
				release();
			}
		});
		builder.setPositiveButton(R.string.macro_exec_continue, continueListener);
		builder.setNegativeButton(R.string.macro_ui_stop, stopListener);
		builder.setCancelable(false);
		mDialog = builder.show();
	}

	/**
	 * Extra "type": 1 toast of "text", 2 beep, 3 vibrate for "duration" ms.
	 */
	public static void performNotification(Intent intent) {
		// Any other type does nothing.
		switch (intent.getIntExtra("type", 0)) {
			case 1:
				Toast.makeText(mCtx, intent.getStringExtra("text"), Toast.LENGTH_LONG).show();
				break;
			case 2:
				try {
					final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
					tg.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
					// The generator is freed 300 ms after the start, 100 ms after the 200 ms tone
					// ends.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tg.release();
						}
					}, BEEP_DURATION + 100);
				} catch (Exception e) {}
				break;
			case 3:
				Vibrator v = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
				// PERIOD_DEFAULT when the extra is missing.
				v.vibrate(intent.getIntExtra("duration", VibrateMacroAction.PERIOD_DEFAULT));
				break;
		}
	}

	/**
	 * Called on the worker thread; the clipboard manager is built with the main thread's handler,
	 * so it can be read from here.
	 */
	public static String getClipboardText() {
		return USBRemoteUtils.getClipboardText(mCtx);
	}
}
