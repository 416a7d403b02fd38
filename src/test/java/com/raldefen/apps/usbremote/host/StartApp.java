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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as the launcher would and runs a command script (-Dscript=FILE), printing what a
 * person would see. Commands: see README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private Application app;
	/** The launched activity and the app's activities started over it, top last. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** For each started activity (by its controller, or by its intent while another app has it): who asked for its result. */
	private final Map<Object, Object[]> requests = new IdentityHashMap<>();
	private final List<Intent> others = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Object, Boolean> asked = new IdentityHashMap<>();
	private Map<Integer, String> notifications = new HashMap<>();
	/** The action the automation app keeps for the plugin. */
	private Bundle pluginBundle;
	private String pluginBlurb;
	private int toasts, dialogs, startId, broadcasts;
	private long downTime;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// surefire keeps the test's standard input for itself, so the script comes from a file
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("script")));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("START " + launch.getComponent().getShortClassName());
		screens.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup());
		idle();
		String line;
		while ((line = in.readLine()) != null && !screens.isEmpty()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 3);
			command(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
			idle();
		}
	}

	private void command(String cmd, String a, String rest) throws Exception {
		switch (cmd) {
		case "tab":
			((TabActivity) screens.get(0).get()).getTabHost().setCurrentTabByTag((a + " " + rest).trim());
			break;
		case "click":
		case "check":
			tap(view(a), 0);
			break;
		case "longclick":
			tap(view(a), 800);
			break;
		case "text":
			((TextView) view(a)).setText(rest);
			break;
		case "select":
			AdapterView<?> list = (AdapterView<?>) view(a);
			int n = Integer.parseInt(rest);
			if (list instanceof ListView) {
				list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
			} else {
				list.setSelection(n);
			}
			break;
		case "touch":
			String[] xy = rest.split("\\s+");
			int action = xy[0].equals("down") ? MotionEvent.ACTION_DOWN : xy[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(view(a), action, Float.parseFloat(xy[1]), Float.parseFloat(xy[2]));
			break;
		case "key":
			int code = KeyEvent.keyCodeFromString(a.startsWith("KEYCODE_") ? a : "KEYCODE_" + a);
			Window.Callback target = dialog() != null ? dialog() : screen();
			target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "back":
			command("key", "BACK", "");
			break;
		case "dialog":
			pressInDialog((a + " " + rest).trim());
			break;
		case "menu":
			Activity s = screen();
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
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, (a + " " + rest).trim());
			ResolveInfo ri = app.getPackageManager().resolveActivity(send, 0);
			if (ri == null) {
				System.out.println("(no app takes shared text)");
			} else {
				open(send.setClassName(ri.activityInfo.packageName, ri.activityInfo.name), null, -1);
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
			for (long t = 0; t < Long.parseLong(a); t += 10) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				observe();
			}
			break;
		case "show":
			Dialog d = dialog();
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
		shadowOf(Looper.getMainLooper()).idle();
		observe();
	}

	/** Prints what came up, and plays Android's part for what the app asked of it, until nothing more happens. */
	private void observe() {
		while (print()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean print() {
		boolean more = false;
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			Toast t = shown.get(toasts);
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
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			if (COMPLETION.equals(sent.get(broadcasts).getAction())) {
				Intent done = sent.get(broadcasts);
				Bundle vars = done.getBundleExtra(TASKER + "VARIABLES");
				System.out.println("PLUGIN finished result=" + done.getIntExtra(TASKER + "RESULT_CODE", 0) + (vars != null ? " variables=" + vars : ""));
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
			for (Activity a = c.get(); a != null; a = a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : null) {
				more |= grant(c, a);
			}
		}
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult r = shadowOf(app).peekNextStartedActivityForResult();
			int code = -1;
			if (r != null && r.intent == i) {
				code = shadowOf(app).getNextStartedActivityForResult().requestCode;
			}
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
				continue;	// answered by grant()
			}
			System.out.println("ACTIVITY " + i.toUri(0) + (code >= 0 ? " (for result " + code + ")" : ""));
			open(i, screen(), code);
			more = true;
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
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
		return sc != null;
	}

	/** The user taps Allow in Android's permission screen, which pauses the app's screen meanwhile. */
	private boolean grant(ActivityController<? extends Activity> c, Activity a) {
		ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
		if (p != null && asked.put(p, true) == null) {
			System.out.println("PERMISSION " + Arrays.toString(p.requestedPermissions) + " allowed");
			shadowOf(app).grantPermissions(p.requestedPermissions);
			int[] granted = new int[p.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			c.pause();
			a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
			c.resume();
			return true;
		}
		return false;
	}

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
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return l;
	}

	private void show(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = v instanceof TextView && (((TextView) v).length() > 0 || v.getId() != View.NO_ID) ? "\"" + ((TextView) v).getText() + "\""
				: v.getContentDescription() != null ? "<" + v.getContentDescription() + ">"
				: v instanceof ImageView && v.getId() != View.NO_ID ? "<image>" : null;
		if (v instanceof Checkable) {
			text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + (text == null ? "" : text);
		}
		if (text != null) {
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
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(decor, canvas, 480, 800);
		Dialog d = dialog();
		if (d != null) {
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
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
		v.draw(canvas);
	}

	// ---- a person's hands

	private Activity top() {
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

	private Dialog dialog() {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			if (ds.get(i).isShowing()) {
				return ds.get(i);
			}
		}
		return null;
	}

	private View view(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(name, "id", "android");
		}
		View v = null;
		Dialog d = dialog();
		if (d != null) {
			v = d.findViewById(id);
		} else {
			for (Activity a = screen(); v == null && a != null; a = a.getParent()) {
				v = a.findViewById(id);
			}
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + name + (d != null ? " in the open dialog" : " on this screen"));
		}
		return v;
	}

	/** A finger's tap (or press of holdMs) on the view's centre. */
	private void tap(View v, long holdMs) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		if (holdMs > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		}
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	private void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void pressInDialog(String text) {
		Dialog d = dialog();
		if (d == null) {
			throw new IllegalArgumentException("no dialog open");
		}
		if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
			ListView lv = ((AlertDialog) d).getListView();
			List<String> items = items(lv.getAdapter(), lv);
			int n = items.indexOf(text);
			if (n >= 0) {
				lv.performItemClick(lv.getChildAt(n - lv.getFirstVisiblePosition()), n, lv.getItemIdAtPosition(n));
				return;
			}
		}
		View v = find(d.getWindow().getDecorView(), text);
		if (v == null) {
			throw new IllegalArgumentException("no \"" + text + "\" in the dialog");
		}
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

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** pref KEY taps the preference (or the one with that title); pref KEY VALUE sets it as its dialog would. */
	private void pref(String key, String value) {
		PreferenceActivity pa = (PreferenceActivity) screen();
		Preference p = pa.findPreference(key);
		if (p == null) {
			p = titled(pa.getPreferenceScreen(), (key + " " + value).trim());
			value = "";
		}
		if (p == null) {
			throw new IllegalArgumentException("no preference " + key);
		}
		if (value.isEmpty()) {
			PreferenceScreen root = pa.getPreferenceScreen();
			ReflectionHelpers.callInstanceMethod(p, "performClick", ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, root));
			return;
		}
		Object v = p instanceof TwoStatePreference ? (Object) Boolean.parseBoolean(value) : value;
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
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
		String name = ri != null ? ri.activityInfo.name : i.getComponent() != null ? i.getComponent().getClassName() : null;
		boolean ours = ri != null ? app.getPackageName().equals(ri.activityInfo.packageName)
				: i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName());
		if (!ours) {
			if (code >= 0) {
				others.add(i);
				requests.put(i, new Object[] {requester, code});
			}
			return;
		}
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

	/** The top activity finished: the one below comes back, with the result if it asked for one. */
	private void close() {
		ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
		c.pause();
		Object[] r = requests.remove(c);
		if (!screens.isEmpty()) {
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			if (r != null && r[0] instanceof Activity) {
				deliver((Activity) r[0], (Integer) r[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
			}
			below.restart().resume();
		} else {
			System.out.println("(the app is closed)");
		}
		if (r != null && r[0] instanceof String) {
			hostResult((String) r[0], (Integer) r[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		}
		c.stop().destroy();
	}

	/** As Android does: to the requester, or through its parent when it is embedded. */
	private static void deliver(Activity requester, int code, int resultCode, Intent data) {
		Activity parent = requester.getParent();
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
			int id = home.createWidget(MacroWidget.class, R.layout.macro_widget);
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MacroWidgetConfigureActivity.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			open(configure, "widget", id);
		} else {
			home.getViewFor(Integer.parseInt(n)).findViewById(R.id.appwidget_text).performClick();
		}
	}

	/**
	 * plugin edit: the automation app opens the plugin's action screen on the saved action; plugin fire: it runs
	 * the saved action as an ordered broadcast, offering a synchronous run with a completion intent.
	 */
	private void plugin(String what) {
		if (what.equals("edit")) {
			Intent edit = new Intent(PLUGIN + "action.EDIT_SETTING").setClass(app, MacroWidgetConfigureActivity.class)
					.putExtra(PLUGIN + "extra.BREADCRUMB", "Task").putExtra(TASKER + "HOST_CAPABILITIES", SYNCHRONOUS);
			if (pluginBundle != null) {
				edit.putExtra(PLUGIN + "extra.BUNDLE", pluginBundle).putExtra(PLUGIN + "extra.BLURB", pluginBlurb);
			}
			open(edit, "plugin", 0);
		} else {
			app.sendOrderedBroadcast(new Intent(PLUGIN + "action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(PLUGIN + "extra.BUNDLE", pluginBundle)
					.putExtra(TASKER + "HOST_CAPABILITIES", SYNCHRONOUS)
					.putExtra(TASKER + "COMPLETION_INTENT", new Intent(COMPLETION).setPackage(AUTOMATION_APP).toUri(Intent.URI_INTENT_SCHEME)), null);
		}
	}

	private static final String PLUGIN = "com.twofortyfouram.locale.intent.";
	private static final String TASKER = "net.dinglisch.android.tasker.extras.";
	private static final String AUTOMATION_APP = "net.dinglisch.android.taskerm";
	private static final String COMPLETION = AUTOMATION_APP + ".PLUGIN_COMPLETION";
	private static final int SYNCHRONOUS = 32;

	/** What the home screen or the automation app does with the answer of the app's screen. */
	private void hostResult(String host, int id, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			System.out.println(host.toUpperCase() + " not saved");
		} else if (host.equals("widget")) {
			System.out.println("WIDGET " + id + " on the home screen: " + texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)));
		} else {
			pluginBundle = data.getBundleExtra(PLUGIN + "extra.BUNDLE");
			pluginBlurb = data.getStringExtra(PLUGIN + "extra.BLURB");
			System.out.println("PLUGIN action saved: " + data.getStringExtra(PLUGIN + "extra.BLURB"));
		}
	}

	/** The other app answers the latest request: result cancel | result speech WORDS | result scan TEXT. */
	private void answer(String kind, String text) {
		if (others.isEmpty()) {
			throw new IllegalArgumentException("no other app was asked for a result");
		}
		Intent asked = others.remove(others.size() - 1);
		Object[] r = requests.remove(asked);
		Intent data = new Intent();
		int resultCode = Activity.RESULT_OK;
		if (kind.equals("speech")) {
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
			screens.get(screens.size() - 1).pause().stop();
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.remove(i).destroy();
		}
		for (ServiceController<? extends Service> sc : services.values()) {
			sc.destroy();
		}
		services.clear();
		requests.clear();
		others.clear();
		MacroExec.cancel();
		while (MacroExec.isExecuting()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		idle();
		newProcess();
		ShadowDialog.reset();
		dialogs = 0;
		if (!version.isEmpty()) {
			PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			info.versionName = version;
			System.out.println("UPDATE installed: version " + version);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("START " + launch.getComponent().getShortClassName());
		screens.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup());
	}

	/** The static state of the app and of the device library (both in its process) as a new process starts with it; the PC's own state stays. */
	private static void newProcess() throws Exception {
		for (String f : new String[] {"stateListeners", "bufferListeners"}) {
			((List<?>) ReflectionHelpers.getStaticField(RaldeFenHID.class, f)).clear();
		}
		((List<?>) ReflectionHelpers.getStaticField(RaldeFenKeyboard.class, "listeners")).clear();
		RaldeFenHID.disconnect();
		MacroExec.cleanUp();
		// the preferences (kept on disk) come without the old process's change listeners
		for (Object files : ((Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache")).values()) {
			for (Object prefs : ((Map<?, ?>) files).values()) {
				((Map<?, ?>) ReflectionHelpers.getField(prefs, "mListeners")).clear();
			}
		}
		Object[][] fresh = {
			{"ActivityStackManager", "macroStackIntent", null, "macroStackId", null},
			{"ActivityStack", "mListener", null},
			{"MainActivity", "instance", null, "isAutoconnecting", false},
			{"MacroService", "sharedPref", null, "widgetDisconnect", false, "requestedConnection", false, "lastIntent", null},
			{"TextActivity", "instance", null, "textManager", null, "pText", "", "ppText", ""},
			{"TextManager", "ignoreNextInput", false, "isExecuting", false},
			{"SpeechCommandsManager", "instance", null, "macroActions", null},
			{"SystemKeyboardSupport", "nextModifier", (byte) 0, "canAutoEnableFullScreen", false},
			{"USBRemoteUtils", "permissionReadWrite", true},
			{"panel.PanelFileManager", "panels", null},
			{"macro.MacroDB", "oc", null, "context", null},
			{"macro.ParamsManager", "instance", new ParamsManager(), "setupOk", false, "sortedNames", null, "sortedParams", null},
			{"macro.MacroExec", "mCtx", null},
			{"macro.MacroRecorder", "recording", false, "paused", false, "mMacro", null, "mCtx", null},
		};
		for (Object[] c : fresh) {
			for (int i = 1; i < c.length; i += 2) {
				ReflectionHelpers.setStaticField(Class.forName("com.raldefen.apps.usbremote." + c[0]), (String) c[i], c[i + 1]);
			}
		}
	}
}
