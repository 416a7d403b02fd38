package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.host.StartApp;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.macro.ParamsManager;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;
import com.raldefen.apps.usbremote.panel.PanelFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The database, the macro worker, the recorder, the Caps Lock flag and RaldeFenHID are
		// static and outlive a test, so each one is reset before it starts.
		MacroDB.forceClose();
		MacroExec.cancel();
		if (MacroRecorder.isRecording()) {
			MacroRecorder.stopRecording();
		}
		StartApp.newProcess();
		ReflectionHelpers.setStaticField(RaldeFenKeyboard.class, "capsLock", false);
		// commit writes synchronously, so the activity created next already sees these values.
		prefs().edit()
				.putBoolean("settings_show_tips", false).putBoolean("hardware_info", true)
				.putString("changelog_version", "1.0").commit();
		// Runs the tasks the reset posted before sentReports is cleared, so reports they cause do
		// not reach the test.
		idle();
		RaldeFenHID.sentReports.clear();
		// the app's folders on external storage keep the path (static) of the test that first used them, and their files
		for (String path : new String[] {PanelFileManager.PATH_PANELS, MacroDataManager.PATH_MACROS, ParamsManager.PATH_PARAMS}) {
			// The parent folder goes with its files, so the next use recreates it.
			delete(new File(path).getParentFile());
		}
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing folder, which ends the recursion;
		// failed deletes are ignored.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	@After
	public void stopRun() {
		MacroExec.cancel();
		// cleanUp runs only after the worker thread has stopped.
		waitFor(() -> !MacroExec.isExecuting());
		MacroExec.cleanUp();
		RaldeFenHID.disconnect();
		// Runs the tasks that the disconnect posted before the next test starts.
		idle();
		// the Macros tab's stacks outlive the test, also for a test that does not extend this class (host/StartApp)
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
		// The limit is 10 seconds of real time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs what the threads posted to the main looper, which may be the very thing being
			// waited for.
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Delivers what was posted along with the last change.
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
		// main is started on first use, so a test may call tab() without startMain().
		if (main == null) {
			startMain();
		}
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		Activity child = main.getCurrentActivity();
		// The Macros tab holds an ActivityStack, whose top child is the screen.
		if (child instanceof ActivityStack) {
			child = ((ActivityStack) child).getCurrentActivity();
		}
		return (T) child;
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected void setPref(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	protected void setPref(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	protected void grantStoragePermission() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Connects the device stand-in and waits until it is ready. */
	protected void connect() {
		RaldeFenHID.connect(app);
		waitConnected();
	}

	/** Lets the device stand-in finish connecting and checks it is ready (state 4). */
	protected static void waitConnected() {
		// Advances the looper clock, not real time.
		idleFor(500);
		assertEquals(4, RaldeFenHID.getState());
	}

	/** Connects, then selects a tab of MainActivity and returns its screen. */
	protected <T extends Activity> T connectedTab(String tag) {
		connect();
		return tab(tag);
	}

	/** The reports sent since the last call, once every queue has drained. */
	protected static List<String> reports() {
		waitFor(() -> RaldeFenHID.isKeyboardRemoteBufferEmpty() && RaldeFenHID.isMouseRemoteBufferEmpty()
				&& RaldeFenHID.isConsumerRemoteBufferEmpty());
		// touch and system reports have no buffer query: wait for the stand-in's whole queue
		waitFor(() -> {
			// Both fields are read in one block, so the check sees them together.
			synchronized (RaldeFenHID.class) {
				return ((List<?>) ReflectionHelpers.getStaticField(RaldeFenHID.class, "queue")).isEmpty()
						&& (Integer) ReflectionHelpers.getStaticField(RaldeFenHID.class, "inFlight") == -1;
			}
		});
		// Copying and clearing under the list's lock keeps each report either in the copy or for
		// the next call, provided the sender also adds under that lock.
		synchronized (RaldeFenHID.sentReports) {
			List<String> r = new ArrayList<String>(RaldeFenHID.sentReports);
			RaldeFenHID.sentReports.clear();
			return r;
		}
	}

	/** The reports sent since the last call without the keyboard reports that release all keys. */
	protected static List<String> reportsWithoutKeyReleases() {
		List<String> r = reports();
		// keyReport(0, 0) is the report with no modifier and no key down.
		r.removeIf(keyReport(0, 0)::equals);
		return r;
	}

	/** Waits until the device stand-in has sent this report. */
	protected static void waitForReport(String report) {
		waitFor(() -> RaldeFenHID.sentReports.contains(report));
	}

	/** The line of a keyboard report with these modifiers and one key, as the device stand-in prints it. */
	protected static String keyReport(int mod, int key) {
		// e.g. keyReport(2, 0x0b) gives "HID keyboard mod=02 keys=0b 00 00 00 00 00"; typedText
		// reads the fields by position, so it must change with this format.
		return String.format("HID keyboard mod=%02x keys=%02x 00 00 00 00 00", mod, key);
	}

	/** The reports of these media keys, each pressed and released. */
	protected static List<String> consumer(int... codes) {
		List<String> l = new ArrayList<String>();
		for (int c : codes) {
			l.add(String.format("HID consumer %04x", c));
			l.add("HID consumer 0000");
		}
		return l;
	}

	/**
	 * The text an editor on the PC shows once these keyboard reports reach it, from empty: characters (upper case
	 * with left Shift), Backspace and the arrow keys; any other key or combination shows as '?'.
	 */
	protected static String typedText(List<String> reports) {
		StringBuilder text = new StringBuilder();
		int cursor = 0;
		for (String r : reports) {
			// Releases and modifier-only reports both have keys=00 and type nothing.
			if (!r.startsWith("HID keyboard") || r.contains("keys=00")) {
				continue;
			}
			// Characters 17-18 hold mod and 25-26 the first key; the other key slots are never
			// read.
			int mod = Integer.parseInt(r.substring(17, 19), 16);
			int key = Integer.parseInt(r.substring(25, 27), 16);
			if (mod == 0 && key == 0x2a) {
				if (cursor > 0) {
					text.deleteCharAt(--cursor);
				}
			} else if (mod == 0 && key == 0x50) {
				cursor = Math.max(0, cursor - 1);
			} else if (mod == 0 && key == 0x4f) {
				cursor = Math.min(text.length(), cursor + 1);
			} else {
				// key - 4 indexes the string, e.g. 0x0b gives 'h' and 0x2c gives ' '; any modifier
				// but none or left Shift gives '?'. Example: a, b, Left, Backspace types "b".
				char c = key >= 4 && key <= 0x2c && (mod == 0 || mod == 2) ? "abcdefghijklmnopqrstuvwxyz1234567890\n??? ".charAt(key - 4) : '?';
				text.insert(cursor++, mod == 2 ? Character.toUpperCase(c) : c);
			}
		}
		return text.toString();
	}

	/** Waits until the running macro has ended and its DONE broadcast has been delivered. */
	protected static void waitMacro() {
		// the macro's thread (MacroExec$1) sends DONE just after it stops executing
		waitFor(() -> !MacroExec.isExecuting() && Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(MacroExec.class.getName() + "$1"))));
		idle();
	}

	/** Stores a macro with these actions in app memory; returns its id. */
	protected long storeMacro(String name, MacroAction... actions) {
		Macro m = new Macro();
		m.setName(name);
		for (MacroAction a : actions) {
			m.addAction(a);
		}
		return MacroDB.getInstance(app).storeMacro(m);
	}

	protected List<Macro> storedMacros() {
		return MacroDB.getInstance(app).fetchAllMacros();
	}

	/** Defines these params (name, value, name, value, ...) and saves them, as the Variables screen does. */
	protected void defineParams(String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Arguments come in name-value pairs; an odd count throws on the last name.
			ParamsManager.add(namesAndValues[i], namesAndValues[i + 1]);
		}
		ParamsManager.persist(app);
	}

	/** Runs MacroService on this intent, as Android starts it; the service connects first. */
	protected static void startMacroService(Intent intent) {
		// startCommand passes flags 0 and start id 1; the 500 ms on the looper clock let the
		// service connect.
		Robolectric.buildService(MacroService.class, intent).create().startCommand(0, 1);
		idleFor(500);
	}

	/** Writes a text file of CRLF lines, as a person does on external storage; returns its path. */
	protected static String write(String path, String... lines) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(path)) {
			// Every line ends in CRLF, the last one included; writer and read() both use the
			// default charset.
			w.write(String.join("\r\n", lines) + "\r\n");
		}
		return path;
	}

	protected static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/** The intent of the activity the app started last, which must be of this class. */
	protected Intent startedIntent(Class<? extends Activity> type) {
		// getNextStartedActivity consumes the intent; with none started it returns null and this
		// throws.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Starts the activity the app started last, which must be of this class, as Android does. */
	protected <T extends Activity> T startedActivity(Class<T> type) {
		T a = Robolectric.buildActivity(type, startedIntent(type)).setup().get();
		idle();
		return a;
	}

	/** Hands the result to the activity in a tab that asked for it, as Android does through MainActivity. */
	protected void deliverResult(Activity tabActivity, IntentForResult asked, int resultCode, Intent data) {
		// Calls the hidden Activity.dispatchActivityResult with the tab's embedded id; the
		// parameter list must match the platform's exactly, or the reflective call fails.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getField(tabActivity, "mEmbeddedID")),
				ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode), ReflectionHelpers.ClassParameter.from(int.class, resultCode),
				ReflectionHelpers.ClassParameter.from(Intent.class, data), ReflectionHelpers.ClassParameter.from(ComponentCaller.class, null),
				ReflectionHelpers.ClassParameter.from(String.class, "result"));
		idle();
	}

	/** A tap on a preference of the screen, as a person does. */
	protected static void tapPref(PreferenceActivity screen, Preference p) {
		// performClick(PreferenceScreen) is not public, so it is called reflectively.
		ReflectionHelpers.callInstanceMethod(p, "performClick", ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, screen.getPreferenceScreen()));
		idle();
	}

	protected static void tapPref(PreferenceActivity screen, String key) {
		tapPref(screen, screen.findPreference(key));
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The text of a view of the screen. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void dispatchTouch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One touch event (MotionEvent.ACTION_DOWN, ...) at x, y on the view. */
	protected static void touch(Activity a, int id, int action, float x, float y) {
		dispatchTouch(a.findViewById(id), action, x, y);
		idle();
	}

	/** One touch event on the view's centre. */
	protected static void touch(Activity a, int id, int action) {
		View v = a.findViewById(id);
		// An unmeasured view has size 0, so the event lands at 0, 0.
		touch(a, id, action, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** A finger's tap on the view's centre, for the keys that work on touch events. */
	protected static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		// Down and up go out without idling in between, so no long-press timer can fire.
		dispatchTouch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		dispatchTouch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		idle();
	}

	/** The dialog on top. */
	protected static AlertDialog shown() {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		// The last shown dialog that still shows is the one on top; none gives null, and a
		// non-AlertDialog throws.
		for (int i = ds.size() - 1; i >= 0; i--) {
			if (ds.get(i).isShowing()) {
				return (AlertDialog) ds.get(i);
			}
		}
		return null;
	}

	/** The view the screen gave the dialog on top. */
	protected static ViewGroup dialogView() {
		return (ViewGroup) shadowOf(shown()).getView();
	}

	/** The text fields of the dialog on top, in order. */
	protected static List<EditText> dialogFields() {
		return views(shown().getWindow().getDecorView(), EditText.class);
	}

	/** Types into the text fields of the dialog on top, in order. */
	protected static void type(String... texts) {
		List<EditText> fields = dialogFields();
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
	protected static void pressButton(int which) {
		shown().getButton(which).performClick();
		idle();
	}

	/** Picks item n of the list in the dialog on top. */
	protected static void pick(int n) {
		ListView lv = list(shown().getWindow().getDecorView());
		// Only rows on screen are children of the list; otherwise a row is built from the adapter.
		View row = lv.getChildAt(n - lv.getFirstVisiblePosition());
		lv.performItemClick(row != null ? row : lv.getAdapter().getView(n, null, lv), n, lv.getItemIdAtPosition(n));
		idle();
	}

	/** Presses the list item or the button with this text (or string resource id) in the dialog on top. */
	protected void press(Object text) {
		String s = text instanceof Integer ? app.getString((Integer) text) : (String) text;
		View decor = shown().getWindow().getDecorView();
		ListView lv = list(decor);
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
			// List items must match the joined text exactly; buttons below are matched ignoring
			// case.
			if (s.equals(texts(lv.getAdapter().getView(i, null, lv)))) {
				pick(i);
				return;
			}
		}
		for (TextView v : views(decor, TextView.class)) {
			if (s.equalsIgnoreCase(v.getText().toString())) {
				v.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no item or button " + s);
	}

	/** In the key press dialog on top: ticks these modifier boxes, picks the key (null: none) among all keys, presses OK. */
	protected static void keyDialog(String key, String... modifiers) {
		View root = shown().getWindow().getDecorView();
		for (CheckBox cb : views(root, CheckBox.class)) {
			cb.setChecked(Arrays.asList(modifiers).contains(cb.getText().toString()));
		}
		if (key != null) {
			List<Spinner> s = views(root, Spinner.class);
			// Choosing the group refills the key spinner, so the idle must come before its
			// selection.
			s.get(0).setSelection(KeyShortcutUtils.KEY_GROUP_ALL);
			idle();
			// A key missing from the list gives index -1.
			s.get(1).setSelection(KeyShortcutUtils.getKeyList(KeyShortcutUtils.KEY_GROUP_ALL).indexOf(key));
		}
		pressButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** The first list with an adapter under the view. */
	protected static ListView list(View root) {
		for (ListView lv : views(root, ListView.class)) {
			if (lv.getAdapter() != null) {
				return lv;
			}
		}
		return null;
	}

	/** The texts of the view and its children, joined. */
	protected static String texts(View v) {
		String s = "";
		for (TextView t : views(v, TextView.class)) {
			// Texts are joined with no separator, in depth-first order.
			s += t.getText();
		}
		return s;
	}

	protected static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> l = new ArrayList<T>();
		// Pre-order: the view itself comes before its descendants.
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
