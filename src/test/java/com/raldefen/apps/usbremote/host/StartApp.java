/*
 * Runs the app in a single Robolectric test from a script file. Each command is run through
 * command(); the main looper is then idled and observe() prints what a person would see. observe()
 * also plays Android's and the other apps' part: it grants permission requests, starts requested
 * activities on the screens stack, starts and stops services, and closes finished activities while
 * handing their results back. screens, requests and others hold the state shared by these steps,
 * and the run ends with the script or when the last screen closes. restart() tears everything down
 * and starts a fresh process through newProcess() and launch().
 */
package com.raldefen.apps.usbremote.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsSeekBar;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.MacroWidget;
import com.raldefen.apps.usbremote.MacroWidgetConfigureActivity;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.ParamsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Starts the app as the launcher would and runs a command script (-Dscript=FILE), printing what a
 * person would see. Commands: see README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")	// the screen that shot draws
public class StartApp {
	private Application app;
	/** The launched activity and the app's activities started over it, top last. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** For each started activity (by its controller, or by its intent while another app has it): who asked for its result. */
	private final Map<Object, Object[]> requests = new IdentityHashMap<>();
	/**
	 * Intents sent to other apps for a result, latest last; answer() takes them from the end.
	 */
	private final List<Intent> others = new ArrayList<>();
	/**
	 * One controller per service class name, so repeated starts reach the same running service.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Permission requests already answered, by identity. Robolectric keeps returning the last
	 * request, so without this it would be granted on every pass.
	 */
	private final Map<Object, Boolean> asked = new IdentityHashMap<>();
	/**
	 * Each notification id mapped to the text last printed for it, so only changes and removals
	 * are printed.
	 */
	private Map<Integer, String> notifications = new HashMap<>();
	/** The action the automation app keeps for the plugin. */
	private Bundle pluginBundle;
	private String pluginBlurb;
	/**
	 * toasts, dialogs and broadcasts count how much of Robolectric's growing lists has been
	 * printed; startId numbers each startCommand.
	 */
	private int toasts, dialogs, startId, broadcasts;
	/**
	 * The time of the latest ACTION_DOWN, which MOVE and UP events reuse so they belong to the
	 * same gesture.
	 */
	private long downTime;
	/**
	 * The soft keyboard's visibility as last printed.
	 */
	private boolean keyboard;
	/** The meta state of a held modifier (its left key). */
	private static final Map<String, Integer> MODIFIERS = Map.of("CTRL", KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON,
			"SHIFT", KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, "ALT", KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON,
			"META", KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON);

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// surefire keeps the test's standard input for itself, so the script comes from a file
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("script")));
		installApps(app);
		launch();
		idle();
		String line;
		// Reading stops at the end of the script or once the app's last screen has closed.
		while ((line = in.readLine()) != null && !screens.isEmpty()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// At most three parts: the command, its first word and the rest with its spaces kept.
			// For example, "click Save all" gives "click", "Save" and "all", and most commands
			// join the last two back into "Save all".
			String[] w = line.split("\\s+", 3);
			command(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
			// Each command is followed by running all posted work and printing what it caused.
			idle();
		}
	}

	private void command(String cmd, String a, String rest) throws Exception {
		switch (cmd) {
		case "tab":
			// the main window in front: a tapped notification may have started another over the launched one
			TabActivity main = null;
			for (ActivityController<? extends Activity> c : screens) {
				main = c.get() instanceof TabActivity ? (TabActivity) c.get() : main;
			}
			main.getTabHost().setCurrentTabByTag((a + " " + rest).trim());
			break;
		case "click":
			tap(view((a + " " + rest).trim(), Button.class), 0);
			break;
		case "check":
			// check takes a single word, the view's id name or #N.
			tap(view(a, CheckBox.class), 0);
			break;
		case "longclick":
			tap(view((a + " " + rest).trim(), Button.class), 800);
			break;
		case "text":
			((TextView) view(a, EditText.class)).setText(rest);
			break;
		case "select":
			View sv = view(a, AbsSpinner.class, AbsSeekBar.class);
			int n = Integer.parseInt(rest);
			// A seek bar takes N as its progress. A ListView gets an item click on row N, which
			// must be laid out. A spinner only selects, and its listener runs after the next
			// layout.
			if (sv instanceof AbsSeekBar) {
				((AbsSeekBar) sv).setProgress(n);
				break;
			}
			AdapterView<?> list = (AdapterView<?>) sv;
			if (list instanceof ListView) {
				list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
			} else {
				list.setSelection(n);
			}
			break;
		case "touch":
			String[] xy = rest.split("\\s+");
			// Any word other than down or up gives a move; X and Y are in the view's own
			// coordinates.
			int action = xy[0].equals("down") ? MotionEvent.ACTION_DOWN : xy[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(view(a), action, Float.parseFloat(xy[1]), Float.parseFloat(xy[2]));
			break;
		case "key":
			// as on a hardware keyboard: the modifiers go down first and up last, each event with the meta state of those held
			String[] keys = a.split("\\+");
			int[] codes = new int[keys.length];
			int meta = 0;
			long keyTime = SystemClock.uptimeMillis();
			Window.Callback target = dialog() != null ? dialog() : screen();
			for (int i = 0; i < keys.length; i++) {
				// Only the last key may be something other than a modifier.
				if (i < keys.length - 1 && !MODIFIERS.containsKey(keys[i])) {
					throw new IllegalArgumentException("no modifier " + keys[i] + " (CTRL, SHIFT, ALT, META)");
				}
				// A modifier name maps to its left key; the last key may be written with or
				// without the KEYCODE_ prefix.
				String k = i < keys.length - 1 ? keys[i] + "_LEFT" : keys[i];
				codes[i] = KeyEvent.keyCodeFromString(k.startsWith("KEYCODE_") ? k : "KEYCODE_" + k);
				meta |= i < keys.length - 1 ? MODIFIERS.get(keys[i]) : 0;
				target.dispatchKeyEvent(new KeyEvent(keyTime, keyTime, KeyEvent.ACTION_DOWN, codes[i], 0, meta));
			}
			for (int i = keys.length - 1; i >= 0; i--) {
				// For the last key the mask is ~0, so its release still carries every modifier
				// held.
				meta &= i < keys.length - 1 ? ~MODIFIERS.get(keys[i]) : ~0;
				target.dispatchKeyEvent(new KeyEvent(keyTime, keyTime, KeyEvent.ACTION_UP, codes[i], 0, meta));
			}
			break;
		case "commit":
			Window.Callback ime = dialog() != null ? dialog() : screen();
			// This KeyEvent constructor makes an ACTION_MULTIPLE event carrying the whole string,
			// as a soft keyboard's committed text does.
			ime.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), (a + " " + rest).trim(), KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
			break;
		case "back":
			command("key", "BACK", "");
			break;
		case "dialog":
			pressInDialog((a + " " + rest).trim());
			break;
		case "menu":
			Activity s = screen();
			// A fresh menu is built and prepared each time, as opening the options menu would. The
			// title is matched case-insensitively, and the command fails if nothing matches.
			Menu menu = new MenuBuilder(s);
			s.onCreateOptionsMenu(menu);
			s.onPrepareOptionsMenu(menu);
			String title = (a + " " + rest).trim();
			for (int i = 0; i < menu.size(); i++) {
				if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
					s.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
					return;
				}
			}
			throw new IllegalArgumentException("no menu item " + title);
		case "pref":
			pref(a, rest);
			break;
		case "share":
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
			// "share file PATH" shares a stored file as a stream Uri; any other words are shared
			// as the text itself.
			hand(a.equals("file") ? send.putExtra(Intent.EXTRA_STREAM, stored(rest)) : send.putExtra(Intent.EXTRA_TEXT, (a + " " + rest).trim()));
			break;
		case "view":
			hand(new Intent(Intent.ACTION_VIEW).setDataAndType(stored((a + " " + rest).trim()), "text/plain"));
			break;
		case "clip":
			((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", (a + " " + rest).trim()));
			break;
		// put appends one line to a file under external storage, creating its folders first.
		case "put":
			File file = new File(Environment.getExternalStorageDirectory(), a);
			file.getParentFile().mkdirs();
			try (Writer w = new FileWriter(file, true)) {
				w.write(rest + "\n");
			}
			break;
		case "result":
			answer(a, rest);
			break;
		case "widget":
			widget(a, rest);
			break;
		case "plugin":
			plugin(a);
			break;
		case "restart":
			restart(a);
			break;
		case "notification":
			notification(Integer.parseInt(a), rest);
			break;
		case "wait":
			// Each 10 ms step sleeps for real, so other threads move on, and advances the looper
			// clock by the same 10 ms. For example, "wait 100" runs 10 steps, printing after each
			// one.
			for (long t = 0; t < Long.parseLong(a); t += 10) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				observe();
			}
			break;
		case "show":
			// the screen's activities, outermost first; the screen is kept on by the flag on any of their windows
			List<String> screenNames = new ArrayList<>();
			boolean keepsOn = false;
			for (Activity x = screen(); x != null; x = x.getParent()) {
				screenNames.add(0, x.getClass().getSimpleName());
				keepsOn |= (x.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
			}
			// The orientation constant's name is printed lower case without its
			// SCREEN_ORIENTATION_ prefix.
			System.out.println("SCREEN " + String.join("/", screenNames) + " orientation=" + ActivityInfo.screenOrientationToString(top().getRequestedOrientation())
					.replace("SCREEN_ORIENTATION_", "").toLowerCase() + " keepScreenOn=" + keepsOn);
			Dialog d = dialog();
			// A dialog in front is listed instead of the screen under it.
			show(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView());
			break;
		case "shot":
			shot(a);
			break;
		default:
			throw new IllegalArgumentException("unknown command " + cmd);
		}
	}

	// ---- what a person sees

	private void idle() {
		// Runs everything due on the main looper; observe() then keeps going while printing turns
		// up more work.
		shadowOf(Looper.getMainLooper()).idle();
		observe();
	}

	/** Prints what came up, and plays Android's part for what the app asked of it, until nothing more happens. */
	private void observe() {
		// print() returns true when it started, stopped or closed something that may post more
		// work.
		while (print()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean print() {
		boolean more = false;
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			Toast t = shown.get(toasts);
			// A toast made from text keeps it in the shadow's text field; a toast with its own
			// view is printed from that view's texts.
			Object text = ReflectionHelpers.getField(shadowOf(t), "text");
			System.out.println("TOAST " + (text != null ? text : texts(t.getView())));
		}
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (; dialogs < ds.size(); dialogs++) {
			System.out.println("DIALOG " + describe(ds.get(dialogs)));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, String> active = new HashMap<>();
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			Bundle x = n.getNotification().extras;
			String text = x.getCharSequence("android.title") + ": " + x.getCharSequence("android.text");
			for (int i = 0; n.getNotification().actions != null && i < n.getNotification().actions.length; i++) {
				text += " [" + n.getNotification().actions[i].title + "]";
			}
			// Only new or changed notifications are printed; ids missing from the active set are
			// printed as removed.
			if (!text.equals(notifications.get(n.getId()))) {
				System.out.println("NOTIFICATION " + n.getId() + " " + text);
			}
			active.put(n.getId(), text);
		}
		for (Integer id : notifications.keySet()) {
			if (!active.containsKey(id)) {
				System.out.println("NOTIFICATION " + id + " removed");
			}
		}
		notifications = active;
		if (keyboard != shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible()) {
			keyboard = !keyboard;
			System.out.println("KEYBOARD " + (keyboard ? "shown" : "hidden"));
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Every broadcast is counted, but only plugin completion intents are printed.
		for (; broadcasts < sent.size(); broadcasts++) {
			if (COMPLETION.equals(sent.get(broadcasts).getAction())) {
				Intent done = sent.get(broadcasts);
				Bundle vars = done.getBundleExtra(TASKER + "VARIABLES");
				System.out.println("PLUGIN finished result=" + done.getIntExtra(TASKER + "RESULT_CODE", 0) + (vars != null ? " variables=" + vars : ""));
			}
		}
		// A copy of screens is iterated because grant can pause and resume screens. Inside each
		// screen, the walk follows the current child of each ActivityGroup, so embedded
		// activities' requests are answered too.
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
			for (Activity a = c.get(); a != null; a = a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : null) {
				more |= grant(c, a);
			}
		}
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult r = shadowOf(app).peekNextStartedActivityForResult();
			int code = -1;
			// The for-result entry is taken only when it belongs to this very intent, matched by
			// identity, so each started activity is paired with its own request code.
			if (r != null && r.intent == i) {
				code = shadowOf(app).getNextStartedActivityForResult().requestCode;
			}
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
				continue;	// answered by grant()
			}
			System.out.println("ACTIVITY " + i.toUri(0) + (code >= 0 ? " (for result " + code + ")" : ""));
			// The activity in front, even if embedded, is the requester, so close() can deliver
			// the result through its parent.
			open(i, screen(), code);
			more = true;
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Only the app's own services are run; started intents for other packages are dropped.
			if (app.getPackageName().equals(i.getComponent().getPackageName())) {
				String name = i.getComponent().getClassName();
				ServiceController<? extends Service> sc = services.get(name);
				if (sc == null) {
					try {
						sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					services.put(name, sc);
				}
				// Each start gets the next start id, and the running service is reused.
				sc.withIntent(i).startCommand(0, ++startId);
				more = true;
			}
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			more |= stopService(i.getComponent().getClassName());
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				more |= stopService(name);
			}
		}
		// Several screens may have finished at once; each one is closed from the top.
		while (!screens.isEmpty() && top().isFinishing()) {
			close();
			more = true;
		}
		return more;
	}

	private boolean stopService(String name) {
		ServiceController<? extends Service> sc = services.remove(name);
		if (sc != null) {
			sc.destroy();
		}
		// True when the service was running, which counts as more work done.
		return sc != null;
	}

	/** The user taps Allow in Android's permission screen, which pauses the app's screen meanwhile. */
	private boolean grant(ActivityController<? extends Activity> c, Activity a) {
		ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
		// put returns null only the first time this request object is seen.
		if (p != null && asked.put(p, true) == null) {
			System.out.println("PERMISSION " + Arrays.toString(p.requestedPermissions) + " allowed");
			shadowOf(app).grantPermissions(p.requestedPermissions);
			int[] granted = new int[p.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			// The system's permission screen covers the activity, so it is paused around the
			// result, as on Android.
			c.pause();
			a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
			c.resume();
			return true;
		}
		return false;
	}

	/**
	 * An AlertDialog is described by its title, message, list items, custom view text and visible
	 * buttons; any other dialog by the texts in its window.
	 */
	private static String describe(Dialog d) {
		StringBuilder b = new StringBuilder();
		CharSequence title = shadowOf(d).getTitle();
		if (title != null && title.length() > 0) {
			b.append("title=\"").append(title).append("\" ");
		}
		if (d instanceof AlertDialog) {
			ShadowAlertDialog s = shadowOf((AlertDialog) d);
			if (s.getMessage() != null) {
				b.append("message=\"").append(s.getMessage()).append("\" ");
			}
			ListView lv = ((AlertDialog) d).getListView();
			if (lv != null && lv.getAdapter() != null) {
				b.append("items=").append(items(lv.getAdapter(), lv)).append(" ");
			}
			if (s.getView() != null && !texts(s.getView()).isEmpty()) {
				b.append("view=").append(texts(s.getView())).append(" ");
			}
			List<String> buttons = new ArrayList<>();
			for (int w : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				View v = ((AlertDialog) d).getButton(w);
				if (v != null && v.getVisibility() == View.VISIBLE) {
					buttons.add(String.valueOf(((TextView) v).getText()));
				}
			}
			b.append("buttons=").append(buttons);
		} else {
			b.append(texts(d.getWindow().getDecorView()));
		}
		return b.toString();
	}

	private static List<String> items(Adapter adapter, ViewGroup parent) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is made from the adapter with no view to reuse, so rows scrolled out of
			// view are listed too.
			l.add(String.join(" ", texts(adapter.getView(i, null, parent))));
		}
		return l;
	}

	private static List<String> texts(View v) {
		List<String> l = new ArrayList<>();
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return l;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			l.add(((TextView) v).getText().toString());
		}
		// AdapterView children are not walked, and a ListView's rows come from its adapter
		// instead, so each row is listed once.
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			l.addAll(items(((ListView) v).getAdapter(), (ListView) v));
		}
		return l;
	}

	private void show(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView is shown when it has text, an id, or is an EditText or Button, so empty
		// fields still appear. Otherwise a seek bar shows as <progress of max>, then any content
		// description, then an unnamed <image> for an ImageView with an id.
		String text = v instanceof TextView && (((TextView) v).length() > 0 || v.getId() != View.NO_ID || v instanceof EditText || v instanceof Button) ? "\"" + ((TextView) v).getText() + "\""
				: v instanceof AbsSeekBar ? "<" + ((AbsSeekBar) v).getProgress() + " of " + ((AbsSeekBar) v).getMax() + ">"
				: v.getContentDescription() != null ? "<" + v.getContentDescription() + ">"
				: v instanceof ImageView && v.getId() != View.NO_ID ? "<image>" : null;
		Drawable[] icons = v instanceof ImageView ? new Drawable[] {((ImageView) v).getDrawable()} : v instanceof TextView ? ((TextView) v).getCompoundDrawables() : new Drawable[0];
		for (Drawable icon : icons) {
			// Icons are named only on lines that already show something, by resource entry name
			// when the drawable came from a resource.
			if (text != null && icon != null) {
				int res = shadowOf(icon).getCreatedFromResId();
				text += " image=" + (res != 0 ? name(res) : icon.getClass().getSimpleName());
			}
		}
		if (v instanceof Checkable) {
			text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text);
		}
		if (text != null) {
			// Ids in the app's package (0x7f) or the platform's (package 1) are printed by entry
			// name; generated ids are not.
			System.out.println("  " + (v.getId() >>> 24 == 0x7f || v.getId() >>> 24 == 1 ? name(v.getId()) + " " : "") + text + (v.isEnabled() ? "" : " (disabled)"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				show(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private String name(int id) {
		return app.getResources().getResourceEntryName(id);
	}

	private void shot(String file) throws Exception {
		View decor = top().getWindow().getDecorView();
		// The bitmap matches the screen size set in @Config.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(decor, canvas, 480, 800);
		Dialog d = dialog();
		if (d != null) {
			// A dialog is drawn over a half-transparent black layer. It is 440 px wide (20 px
			// margins) and at most 760 px high, centred vertically. For example, a dialog
			// measuring 300 px is moved down by (800 - 300) / 2 = 250.
			canvas.drawColor(0x80000000);
			View dv = d.getWindow().getDecorView();
			dv.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
			canvas.translate(20, (800 - dv.getMeasuredHeight()) / 2f);
			draw(dv, canvas, 440, dv.getMeasuredHeight());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SHOT " + file);
	}

	private static void draw(View v, Canvas canvas, int width, int height) {
		// The view is measured at exactly the given size and laid out at the canvas origin before
		// drawing.
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
		v.draw(canvas);
	}

	// ---- a person's hands

	private Activity top() {
		// The screens stack must not be empty.
		return screens.get(screens.size() - 1).get();
	}

	/** The activity the person is looking at: the top activity, down through tabs and stacks. */
	private Activity screen() {
		Activity a = top();
		while (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null) {
			a = ((ActivityGroup) a).getCurrentActivity();
		}
		return a;
	}

	/** The open dialog of the screen in front (its owner's top parent is the top activity); one left open by a screen below is behind it. */
	private Dialog dialog() {
		// Dialogs are checked newest first. The dialog's context is unwrapped to its activity and
		// then followed up to the top parent. A showing dialog counts when that top parent is the
		// top screen, or when its context is not an activity at all.
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			Context c = ds.get(i).getOwnerActivity() != null ? ds.get(i).getOwnerActivity() : ds.get(i).getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			while (c instanceof Activity && ((Activity) c).getParent() != null) {
				c = ((Activity) c).getParent();
			}
			if (ds.get(i).isShowing() && (c == top() || !(c instanceof Activity))) {
				return ds.get(i);
			}
		}
		return null;
	}

	/** The view with that id name, or the #N-th (from 1) shown view of those kinds, or the one showing that text; in the open dialog, else on the screen. */
	private View view(String name, Class<?>... kinds) {
		// The id name is looked up in the app's package first and then in the platform's.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(name, "id", "android");
		}
		View v = null;
		Dialog d = dialog();
		View front = (d != null ? d.getWindow() : top().getWindow()).getDecorView();
		// An effectively final copy of id, for the lambda below.
		int shownId = id;
		if (name.matches("#\\d+")) {
			// For example, "#2" with Button as the kind finds the second shown Button, depth
			// first, in the front window.
			v = nth(front, x -> Arrays.stream(kinds).anyMatch(k -> k.isInstance(x)), new int[] {Integer.parseInt(name.substring(1))});
		} else if (id == 0) {
			v = find(front, name);
		} else {
			// a shown one first: each row of a list may have a view with that id
			v = nth(front, x -> x.getId() == shownId, new int[] {1});
		}
		// A dialog's view that is not shown is still found by id, but only inside that dialog.
		if (v == null && id != 0 && d != null) {
			v = d.findViewById(id);
		}
		// else one that is not shown: on this screen, on another tab or on a screen below
		for (int i = screens.size() - 1; v == null && id != 0 && d == null && i >= 0; i--) {
			v = any(screens.get(i).get().getWindow().getDecorView(), id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + name + (d != null ? " in the open dialog" : " on this screen"));
		}
		return v;
	}

	/** The count[0]-th shown view under v that is such, depth first. */
	private static View nth(View v, Predicate<View> such, int[] count) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// count is shared across the whole recursion, so each match in any subtree counts down the
		// same number, and hidden subtrees are skipped entirely.
		if (such.test(v) && --count[0] == 0) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = nth(((ViewGroup) v).getChildAt(i), such, count);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The first view with that id under v, shown or not, also in the windows of embedded screens. */
	private static View any(View v, int id) {
		// Visibility is not checked here, and the first match depth first wins.
		View f = v.getId() == id ? v : null;
		for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			f = any(((ViewGroup) v).getChildAt(i), id);
		}
		return f;
	}

	/** A finger's tap (or press of holdMs) on the view's centre. */
	private void tap(View v, long holdMs) {
		// the finger lands on the view: the innermost clickable view around it takes the tap
		while (!v.isClickable() && !v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		// a list's row is touched through its list, which takes the row's click once the row has shown as pressed
		boolean row = v.getParent() instanceof AdapterView;
		// A row's centre is turned into its list's coordinates by adding the row's left and top.
		float x = v.getWidth() / 2f + (row ? v.getLeft() : 0), y = v.getHeight() / 2f + (row ? v.getTop() : 0);
		v = row ? (View) v.getParent() : v;
		// A view not shown in front gets no touch at all, so no UP is sent either.
		if (!touch(v, MotionEvent.ACTION_DOWN, x, y)) {
			return;
		}
		if (holdMs > 0) {
			// Holding lets the looper run the view's delayed long-press check before the finger
			// lifts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		}
		// the finger lifts from the view it pressed, even if the long press opened a dialog over it
		send(v, MotionEvent.ACTION_UP, x, y);
		if (row) {
			// The list clicks the row only after its pressed state has shown for this long, so the
			// looper is run that far.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
		}
	}

	/** A finger's touch, on a view that is shown in front only. */
	private boolean touch(View v, int action, float x, float y) {
		Dialog d = dialog();
		// The view must be shown and must sit in the front window, which is the dialog's when one
		// is open.
		if (!v.isShown() || v.getRootView() != (d != null ? d.getWindow() : top().getWindow()).getDecorView()) {
			System.out.println("(view " + (v.getId() >>> 24 == 0x7f || v.getId() >>> 24 == 1 ? name(v.getId())
					: v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : v.getClass().getSimpleName()) + " is not shown)");
			return false;
		}
		send(v, action, x, y);
		return true;
	}

	private void send(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// The event is recycled straight after dispatch, so views must not keep it.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void pressInDialog(String text) {
		Dialog d = dialog();
		if (d == null) {
			throw new IllegalArgumentException("no dialog open");
		}
		// Dialog list items are tried first, by their shown text; only then is a text view
		// searched for.
		ListView lv = (ListView) nth(d.getWindow().getDecorView(), x -> x instanceof ListView, new int[] {1});
		List<String> items = lv != null && lv.getAdapter() != null ? items(lv.getAdapter(), lv) : new ArrayList<>();
		for (int n = 0; n < items.size(); n++) {
			if (same(items.get(n), text)) {
				// an item scrolled out of view has no view laid out: the person scrolls to it, and it is the adapter's
				int first = lv.getFirstVisiblePosition();
				View item = n >= first && n < first + lv.getChildCount() ? lv.getChildAt(n - first) : lv.getAdapter().getView(n, null, lv);
				lv.performItemClick(item, n, lv.getItemIdAtPosition(n));
				return;
			}
		}
		View v = find(d.getWindow().getDecorView(), text);
		if (v == null) {
			throw new IllegalArgumentException("no \"" + text + "\" in the dialog");
		}
		// The climb to the clickable view stops below an AdapterView so that a row is clicked as
		// an item of its list.
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		ViewParent p = v.getParent();
		if (p instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) p;
			int n = av.getPositionForView(v);
			av.performItemClick(v, n, av.getItemIdAtPosition(n));
		} else {
			v.performClick();
		}
	}

	/** A shown text as a person types it: any case, "..." for "\u2026". */
	private static boolean same(String shown, String typed) {
		// For example, a shown "Save…" matches a typed "save...".
		return shown.replace("\u2026", "...").equalsIgnoreCase(typed.replace("\u2026", "..."));
	}

	private static View find(View v, String text) {
		return nth(v, x -> x instanceof TextView && same(((TextView) x).getText().toString(), text), new int[] {1});
	}

	/** pref KEY taps the preference (or the one with that title); pref KEY VALUE sets it as its dialog would. */
	private void pref(String key, String value) {
		// The screen in front must be a PreferenceActivity.
		PreferenceActivity pa = (PreferenceActivity) screen();
		Preference p = pa.findPreference(key);
		if (p == null) {
			// When the key is no preference key, the key and value together are taken as a title.
			// The value is then cleared, so the preference is tapped.
			p = titled(pa.getPreferenceScreen(), (key + " " + value).trim());
			value = "";
		}
		if (p == null) {
			throw new IllegalArgumentException("no preference " + key);
		}
		if (value.isEmpty()) {
			PreferenceScreen root = pa.getPreferenceScreen();
			// performClick(PreferenceScreen) is hidden, so it is called through reflection, as a
			// tap on the row would.
			ReflectionHelpers.callInstanceMethod(p, "performClick", ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, root));
			return;
		}
		// For a two-state preference, "true" in any case means checked and any other word
		// unchecked.
		Object v = p instanceof TwoStatePreference ? (Object) Boolean.parseBoolean(value) : value;
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
		// A change listener can refuse the value, and then nothing is set, as when a dialog
		// rejects it.
		if (l != null && !l.onPreferenceChange(p, v)) {
			return;
		}
		if (p instanceof TwoStatePreference) {
			((TwoStatePreference) p).setChecked((Boolean) v);
		} else if (p instanceof ListPreference) {
			((ListPreference) p).setValue(value);
		} else if (p instanceof EditTextPreference) {
			((EditTextPreference) p).setText(value);
		} else {
			throw new IllegalArgumentException(key + " takes no value; use pref " + key);
		}
	}

	private static Preference titled(PreferenceGroup g, String title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			// The search goes depth first into nested groups and screens, and the first match
			// wins.
			Preference f = title.equalsIgnoreCase(String.valueOf(p.getTitle())) ? p : p instanceof PreferenceGroup ? titled((PreferenceGroup) p, title) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	// ---- other apps, and Android starting the app's activities

	/** Starts an activity of the app over the current one; an other app's activity is only noted. */
	private void open(Intent i, Object requester, int code) {
		ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
		// The class comes from the resolved activity or, if nothing resolves, from the intent's
		// explicit component.
		String name = ri != null ? ri.activityInfo.name : i.getComponent() != null ? i.getComponent().getClassName() : null;
		boolean ours = ri != null ? app.getPackageName().equals(ri.activityInfo.packageName)
				: i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName());
		// Another app's activity is only kept when a result is wanted, so that answer() can reply
		// to it.
		if (!ours) {
			if (code >= 0) {
				others.add(i);
				requests.put(i, new Object[] {requester, code});
			}
			return;
		}
		// The order follows Android: the screen below pauses, the new one is created, started and
		// resumed, and only then does the one below stop.
		ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), i);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		screens.add(c);
		if (code >= 0) {
			requests.put(c, new Object[] {requester, code});
		}
		c.setup();
		if (below != null) {
			below.stop();
		}
	}

	/** Another app hands the intent to the app's activity that takes it. */
	private void hand(Intent i) {
		// Resolution picks the app's activity for the intent; when none takes it, only a note is
		// printed.
		ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
		if (ri == null) {
			System.out.println("(no app takes " + i.toUri(0) + ")");
		} else {
			open(i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name), null, -1);
		}
	}

	/** A file:// Uri of PATH under the phone's storage. */
	private static Uri stored(String path) {
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), path));
	}

	/** The phone's other apps that the app looks for: a barcode scanner (zxing's) and a file manager. The job tests install them too. */
	public static void installApps(Application app) throws Exception {
		// Each fake app is registered with an intent filter, so resolveActivity finds it for the
		// scan and folder intents.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addActivityIfNotPresent(scanner);
		pm.addIntentFilterForActivity(scanner, scan);
		ComponentName files = new ComponentName("org.example.files", "org.example.files.BrowseActivity");
		IntentFilter folder = new IntentFilter(Intent.ACTION_VIEW, "resource/folder");
		folder.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addActivityIfNotPresent(files);
		pm.addIntentFilterForActivity(files, folder);
	}

	/** The top activity finished: the one below comes back, with the result if it asked for one. */
	private void close() {
		// The finished screen pauses before the one below comes back.
		ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
		c.pause();
		Object[] r = requests.remove(c);
		if (!screens.isEmpty()) {
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			// An activity requester gets its result before the screen below restarts and resumes,
			// so onActivityResult runs before onResume.
			if (r != null && r[0] instanceof Activity) {
				deliver((Activity) r[0], (Integer) r[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
			}
			below.restart().resume();
		} else {
			System.out.println("(the app is closed)");
		}
		// A String requester is the home screen or the automation app, which is handed the result
		// after the app's own screens.
		if (r != null && r[0] instanceof String) {
			hostResult((String) r[0], (Integer) r[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		}
		c.stop().destroy();
	}

	/** As Android does: to the requester, or through its parent when it is embedded. */
	private static void deliver(Activity requester, int code, int resultCode, Intent data) {
		Activity parent = requester.getParent();
		// For an embedded requester, the parent is given the child's mEmbeddedID so that it can
		// route the result to that child.
		ReflectionHelpers.callInstanceMethod(Activity.class, parent != null ? parent : requester, "dispatchActivityResult",
				ReflectionHelpers.ClassParameter.from(String.class, parent != null ? ReflectionHelpers.getField(requester, "mEmbeddedID") : null),
				ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(int.class, resultCode),
				ReflectionHelpers.ClassParameter.from(Intent.class, data), ReflectionHelpers.ClassParameter.from(ComponentCaller.class, null),
				ReflectionHelpers.ClassParameter.from(String.class, "result"));
	}

	/** widget add: the home screen adds the widget and opens its configuration; widget tap N: a tap on widget N. */
	private void widget(String what, String n) {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		if (what.equals("add")) {
			// The new widget's id doubles as the request code, so hostResult can find the widget
			// again.
			int id = home.createWidget(MacroWidget.class, R.layout.macro_widget);
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MacroWidgetConfigureActivity.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			open(configure, "widget", id);
		} else {
			// widget tap N needs a widget with that id to have been added already.
			home.getViewFor(Integer.parseInt(n)).findViewById(R.id.appwidget_text).performClick();
		}
	}

	/**
	 * plugin edit: the automation app opens the plugin's action screen on the saved action; plugin fire: it runs
	 * the saved action as an ordered broadcast, and waits for it with a completion intent when the action asked for a timeout.
	 */
	private void plugin(String what) {
		if (what.equals("edit")) {
			// An edit intent carries the saved bundle and blurb only after an action has been
			// saved. The screen is opened for a result with "plugin" as the requester.
			Intent edit = new Intent(PLUGIN + "action.EDIT_SETTING").setClass(app, MacroWidgetConfigureActivity.class)
					.putExtra(PLUGIN + "extra.BREADCRUMB", "Task").putExtra(TASKER + "HOST_CAPABILITIES", SYNCHRONOUS);
			if (pluginBundle != null) {
				edit.putExtra(PLUGIN + "extra.BUNDLE", pluginBundle).putExtra(PLUGIN + "extra.BLURB", pluginBlurb);
			}
			open(edit, "plugin", 0);
		} else {
			Intent fire = new Intent(PLUGIN + "action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(PLUGIN + "extra.BUNDLE", pluginBundle)
					.putExtra(TASKER + "HOST_CAPABILITIES", SYNCHRONOUS);
			// A completion intent is sent only when the saved action asked to be waited for;
			// print() reports it when it comes back.
			if (waits()) {
				fire.putExtra(TASKER + "COMPLETION_INTENT", new Intent(COMPLETION).setPackage(AUTOMATION_APP).toUri(Intent.URI_INTENT_SCHEME));
			}
			app.sendOrderedBroadcast(fire, null);
		}
	}

	private static final String PLUGIN = "com.twofortyfouram.locale.intent.";
	private static final String TASKER = "net.dinglisch.android.tasker.extras.";
	private static final String AUTOMATION_APP = "net.dinglisch.android.taskerm";
	private static final String COMPLETION = AUTOMATION_APP + ".PLUGIN_COMPLETION";
	private static final int SYNCHRONOUS = 32;

	/** Whether the saved action asked the automation app to wait for it (TaskerPlugin.Setting.requestTimeoutMS). */
	private boolean waits() {
		// Without a saved action there is nothing to wait for.
		return pluginBundle != null && pluginBundle.containsKey(TASKER + "REQUESTED_TIMEOUT");
	}

	/** What the home screen or the automation app does with the answer of the app's screen. */
	private void hostResult(String host, int id, int resultCode, Intent data) {
		// Any result other than OK, cancel included, leaves the host's previous state as it was.
		if (resultCode != Activity.RESULT_OK) {
			System.out.println(host.toUpperCase() + " not saved");
		} else if (host.equals("widget")) {
			System.out.println("WIDGET " + id + " on the home screen: " + texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)));
		} else {
			// The saved bundle and blurb are what later plugin edit and plugin fire commands send.
			pluginBundle = data.getBundleExtra(PLUGIN + "extra.BUNDLE");
			pluginBlurb = data.getStringExtra(PLUGIN + "extra.BLURB");
			System.out.println("PLUGIN action saved: " + data.getStringExtra(PLUGIN + "extra.BLURB")
					+ (waits() ? " (waited for, up to " + pluginBundle.getInt(TASKER + "REQUESTED_TIMEOUT") + " ms)" : " (not waited for)"));
		}
	}

	/** The other app answers the latest request: result cancel | result speech WORDS | result scan TEXT. */
	private void answer(String kind, String text) {
		if (others.isEmpty()) {
			throw new IllegalArgumentException("no other app was asked for a result");
		}
		// Only the latest request is answered, and it is dropped from others and from requests.
		Intent asked = others.remove(others.size() - 1);
		Object[] r = requests.remove(asked);
		Intent data = new Intent();
		int resultCode = Activity.RESULT_OK;
		if (kind.equals("speech")) {
			// Speech results come as a one-item list holding all the words; scan results come as
			// the text with a QR code format. Any other kind cancels, with no data.
			data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text)));
		} else if (kind.equals("scan")) {
			data.putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		} else {
			resultCode = Activity.RESULT_CANCELED;
			data = null;
		}
		deliver((Activity) r[0], (Integer) r[1], resultCode, data);
	}

	/** notification N: a tap on notification N; notification N TITLE: a press of its action with that title. */
	private void notification(int id, String title) throws Exception {
		for (StatusBarNotification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			if (n.getId() != id) {
				continue;
			}
			Notification shown = n.getNotification();
			// With no title, the tap uses the content intent; with a title, the last action with
			// that title wins.
			PendingIntent pi = title.isEmpty() ? shown.contentIntent : null;
			for (int i = 0; shown.actions != null && i < shown.actions.length; i++) {
				if (title.equalsIgnoreCase(String.valueOf(shown.actions[i].title))) {
					pi = shown.actions[i].actionIntent;
				}
			}
			if (pi == null && !title.isEmpty()) {
				throw new IllegalArgumentException("notification " + id + " has no action " + title);
			}
			if (pi != null) {
				pi.send();
				// The entry taken here keeps print() from opening the started activity as one that
				// asked for a result.
				if (shadowOf(pi).isActivity()) {
					shadowOf(app).getNextStartedActivityForResult();	// Robolectric notes its flags as a request code; Android asks no result
				}
			}
			return;
		}
		throw new IllegalArgumentException("no notification " + id);
	}

	/** The app's process ends, its screens and services with it; an update to VERSION is installed; the launcher starts the app. */
	private void restart(String version) throws Exception {
		if (!screens.isEmpty()) {
			// Only the top screen is still running, so only it is paused and stopped; each screen
			// is then destroyed from the top down.
			screens.get(screens.size() - 1).pause().stop();
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.remove(i).destroy();
		}
		// the soft keyboard closes with the app's windows
		((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(null, 0);
		for (ServiceController<? extends Service> sc : services.values()) {
			sc.destroy();
		}
		services.clear();
		requests.clear();
		others.clear();
		// Running macros are cancelled, and the looper is run until they finish, so none outlives
		// the old process.
		MacroExec.cancel();
		while (MacroExec.isExecuting()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This prints what closing caused before the process state is replaced.
		idle();
		newProcess();
		// The dialog list is cleared, so the print counter starts again from 0; otherwise new
		// dialogs would be skipped.
		ShadowDialog.reset();
		dialogs = 0;
		if (!version.isEmpty()) {
			// Only versionName is changed, which is what the app reads when it next starts.
			PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			info.versionName = version;
			System.out.println("UPDATE installed: version " + version);
		}
		launch();
	}

	/** The launcher starts the app. */
	private void launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("START " + launch.getComponent().getShortClassName());
		// setup() runs create, start and resume, as the launcher's start would.
		screens.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup());
	}

	/**
	 * The static state of the app and of the device library (both in its process) as a new process starts with it; the
	 * PC's own state stays. The job tests start from it too.
	 */
	public static void newProcess() throws Exception {
		// The library's listener lists are static, so they would still hold listeners of the old
		// process's objects.
		for (String f : new String[] {"stateListeners", "bufferListeners"}) {
			((List<?>) ReflectionHelpers.getStaticField(RaldeFenHID.class, f)).clear();
		}
		((List<?>) ReflectionHelpers.getStaticField(RaldeFenKeyboard.class, "listeners")).clear();
		RaldeFenHID.disconnect();
		MacroExec.cleanUp();
		// the preferences (kept on disk) come without the old process's change listeners
		Map<?, ?> cache = ReflectionHelpers.getStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache");
		// The cache is null when no preferences have been loaded yet.
		for (Object files : cache != null ? cache.values() : List.of()) {
			for (Object prefs : ((Map<?, ?>) files).values()) {
				((Map<?, ?>) ReflectionHelpers.getField(prefs, "mListeners")).clear();
			}
		}
		// Each row names a class under the app's package, followed by pairs of a static field and
		// the value it starts with. For example, the MainActivity row sets instance to null and
		// isAutoconnecting to false.
		Object[][] fresh = {
			{"ActivityStackManager", "macroStackIntent", null, "macroStackId", null},
			{"ActivityStack", "mListener", null},
			{"MainActivity", "instance", null, "isAutoconnecting", false},
			{"MacroService", "sharedPref", null, "widgetDisconnect", false, "requestedConnection", false, "lastIntent", null},
			{"TextActivity", "instance", null, "textManager", null, "lastText", "", "textBeforeLast", ""},
			{"TextManager", "ignoreNextInput", false, "isExecuting", false},
			{"SpeechCommandsManager", "instance", null, "macroActions", null},
			{"SystemKeyboardSupport", "nextModifier", (byte) 0, "canAutoEnableFullScreen", false},
			{"USBRemoteUtils", "permissionReadWrite", true},
			{"panel.PanelFileManager", "panels", null},
			{"macro.MacroDB", "oc", null, "context", null},
			{"macro.ParamsManager", "instance", new ParamsManager(), "setupOk", false, "sortedNames", null, "sortedValues", null},
			{"macro.MacroExec", "mCtx", null},
			{"macro.MacroRecorder", "recording", false, "paused", false, "mMacro", null, "mCtx", null},
			{"macro.PauseMacroAction", "paused", false},
			{"macro.JumpMacroAction", "paused", false},
		};
		for (Object[] c : fresh) {
			// Starting at 1 and stepping by 2 walks the field and value pairs after the class
			// name.
			for (int i = 1; i < c.length; i += 2) {
				ReflectionHelpers.setStaticField(Class.forName("com.raldefen.apps.usbremote." + c[0]), (String) c[i], c[i + 1]);
			}
		}
	}
}
