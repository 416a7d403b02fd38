package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.macro.JumpMacroAction;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.macro.PauseMacroAction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the job tests: resets the app's and the device stand-in's static state, which outlives a
 * test, keeps the first-run notice and the tips away (a test that wants them clears the prefs), and
 * drives MainActivity's tabs through the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected MainActivity main;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		RaldeFenHID.disconnect();
		for (String f : new String[] {"stateListeners", "bufferListeners"}) {
			((List<?>) ReflectionHelpers.getStaticField(RaldeFenHID.class, f)).clear();
		}
		((List<?>) ReflectionHelpers.getStaticField(RaldeFenKeyboard.class, "listeners")).clear();
		ReflectionHelpers.setStaticField(RaldeFenKeyboard.class, "capsLock", false);
		ActivityStackManager.macroStackIntent = null;
		ActivityStackManager.macroStackId = null;
		MacroDB.forceClose1();
		ReflectionHelpers.setStaticField(MacroDB.class, "context", null);
		MacroExec.cancel();
		PauseMacroAction.paused = false;
		JumpMacroAction.paused = false;
		if (MacroRecorder.isRecording()) {
			MacroRecorder.stopRecording();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("settings_show_tips", false).putBoolean("hardware_info", true)
				.putString("changelog_version", "1.0").commit();
		idle();
		RaldeFenHID.sentReports.clear();
	}

	@After
	public void stopRun() {
		MacroExec.cancel();
		waitFor(() -> !MacroExec.isExecuting());
		MacroExec.cleanUp();
		RaldeFenHID.disconnect();
		idle();
		// the Macros tab's stacks outlive the test, also for tests that do not extend this class
		ActivityStackManager.macroStackIntent = null;
		ActivityStackManager.macroStackId = null;
		ActivityStack.setListener(null);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper's clock, for the app's timers and delays. */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits in real time (the stand-in's sender and the macro worker are threads) while idling. */
	protected static void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	protected MainActivity startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle();
		return main;
	}

	/** Selects a tab of MainActivity and returns its screen (the top child of the Macros tab). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(String tag) {
		if (main == null) {
			startMain();
		}
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		Activity child = main.getCurrentActivity();
		if (child instanceof ActivityStack) {
			child = ((ActivityStack) child).getCurrentActivity();
		}
		return (T) child;
	}

	/** Connects the device stand-in and waits until it is ready (state 4). */
	protected void connect() {
		RaldeFenHID.connect(app);
		idleFor(500);
		assertEquals(4, RaldeFenHID.getState());
	}

	/** The reports sent since the last call, once every queue has drained. */
	protected static List<String> reports() {
		waitFor(() -> RaldeFenHID.isKeyboardRemoteBufferEmpty() && RaldeFenHID.isMouseRemoteBufferEmpty()
				&& RaldeFenHID.isConsumerRemoteBufferEmpty());
		try {
			Thread.sleep(30);	// touch and system reports have no buffer query
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		synchronized (RaldeFenHID.sentReports) {
			List<String> r = new ArrayList<String>(RaldeFenHID.sentReports);
			RaldeFenHID.sentReports.clear();
			return r;
		}
	}

	/** Waits until the running macro has ended and its DONE broadcast has been delivered. */
	protected static void waitMacro() {
		waitFor(() -> !MacroExec.isExecuting());
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** A finger's tap on the view's centre, for the keys that work on touch events. */
	protected static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}
}
