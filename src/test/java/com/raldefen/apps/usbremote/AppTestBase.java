package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.macro.JumpMacroAction;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.macro.PauseMacroAction;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;
import com.raldefen.apps.usbremote.panel.PanelFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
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
	/** TextActivity's speech history as the class starts it, read before any test changes it. */
	private static String[] speechHistory;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		RaldeFenHID.disconnect();
		for (String f : new String[] {"stateListeners", "bufferListeners"}) {
			((List<?>) ReflectionHelpers.getStaticField(RaldeFenHID.class, f)).clear();
		}
		((List<?>) ReflectionHelpers.getStaticField(RaldeFenKeyboard.class, "listeners")).clear();
		ReflectionHelpers.setStaticField(RaldeFenKeyboard.class, "capsLock", false);
		ReflectionHelpers.setStaticField(USBRemoteUtils.class, "permissionReadWrite", true);	// until an activity checks it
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
		// Text tab: a new text manager, and the speech history and commands as a new process has them
		ReflectionHelpers.setStaticField(TextActivity.class, "textManager", null);
		ReflectionHelpers.setStaticField(TextManager.class, "ignoreNextInput", false);
		ReflectionHelpers.setStaticField(TextManager.class, "isExecuting", false);
		ReflectionHelpers.setStaticField(SpeechCommandsManager.class, "macroActions", null);
		if (speechHistory == null) {
			speechHistory = new String[] {ReflectionHelpers.getStaticField(TextActivity.class, "pText"),
					ReflectionHelpers.getStaticField(TextActivity.class, "ppText")};
		}
		ReflectionHelpers.setStaticField(TextActivity.class, "pText", speechHistory[0]);
		ReflectionHelpers.setStaticField(TextActivity.class, "ppText", speechHistory[1]);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("settings_show_tips", false).putBoolean("hardware_info", true)
				.putString("changelog_version", "1.0").commit();
		idle();
		RaldeFenHID.sentReports.clear();
		// the app's folders on external storage keep the first test's path (static) and its files
		delete(new File(PanelFileManager.PATH_PANELS).getParentFile());
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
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
		// touch and system reports have no buffer query: wait for the stand-in's whole queue
		waitFor(() -> {
			synchronized (RaldeFenHID.class) {
				return ((List<?>) ReflectionHelpers.getStaticField(RaldeFenHID.class, "queue")).isEmpty()
						&& (Integer) ReflectionHelpers.getStaticField(RaldeFenHID.class, "inFlight") == -1;
			}
		});
		synchronized (RaldeFenHID.sentReports) {
			List<String> r = new ArrayList<String>(RaldeFenHID.sentReports);
			RaldeFenHID.sentReports.clear();
			return r;
		}
	}

	/** The line of a keyboard report with these modifiers and one key, as the device stand-in prints it. */
	protected static String keyReport(int mod, int key) {
		return String.format("HID keyboard mod=%02x keys=%02x 00 00 00 00 00", mod, key);
	}

	/** Waits until the running macro has ended and its DONE broadcast has been delivered. */
	protected static void waitMacro() {
		waitFor(() -> !MacroExec.isExecuting());
	}

	/** Writes a text file of CRLF lines, as a person does on external storage; returns its path. */
	protected static String write(String path, String... lines) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(path)) {
			w.write(String.join("\r\n", lines) + "\r\n");
		}
		return path;
	}

	protected static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/** Picks item n of the latest dialog's list. */
	protected static void pick(int n) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
		idle();
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
	protected static void pressButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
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

	/** Picks the item with this text in the list of the dialog shown last. */
	protected static void listItem(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null ? ((AlertDialog) d).getListView()
				: views(d.getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < lv.getCount(); i++) {
			if (text.equals(String.valueOf(lv.getItemAtPosition(i)))) {
				lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** In the key press dialog shown last: ticks these modifier boxes, picks the key (null: none) among all keys, presses OK. */
	protected static void keyDialog(String key, String... modifiers) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		View root = d.getWindow().getDecorView();
		for (CheckBox cb : views(root, CheckBox.class)) {
			cb.setChecked(java.util.Arrays.asList(modifiers).contains(cb.getText().toString()));
		}
		if (key != null) {
			List<Spinner> s = views(root, Spinner.class);
			s.get(0).setSelection(KeyShortcutUtils.KEY_GROUP_ALL);
			idle();
			s.get(1).setSelection(KeyShortcutUtils.getKeyList(KeyShortcutUtils.KEY_GROUP_ALL).indexOf(key));
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> l = new ArrayList<T>();
		if (type.isInstance(v)) {
			l.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(views(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return l;
	}
}
