/*
 * Plays the automation app. It opens MacroWidgetConfigureActivity with an edit intent and reads
 * back the result bundle. It also sends the fire broadcast, starts the MacroService intent that
 * the broadcast produced, and checks the HID reports and the completion broadcast. The bundles
 * built by action() carry the source, action and param keys that MacroService reads.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.StringMacroAction;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The automation app's plugin: the action's edit screen, the fire broadcast, and the finish signal. */
public class PluginTest extends AppTestBase {

	/**
	 * Prefixes for the plugin protocol's intent actions and extras, and for the host's own extras.
	 */
	private static final String LOCALE = "com.twofortyfouram.locale.intent.";
	private static final String TASKER = "net.dinglisch.android.tasker.extras.";

	/** The automation app opens the edit screen, on a saved action (bundle) or a new one (null). */
	private MacroWidgetConfigureActivity edit(Bundle saved) {
		// The edit intent carries a breadcrumb and the host capability flags 8 | 32.
		Intent i = new Intent(LOCALE + "action.EDIT_SETTING").setClass(app, MacroWidgetConfigureActivity.class)
				.putExtra(LOCALE + "extra.BREADCRUMB", "Task").putExtra(TASKER + "HOST_CAPABILITIES", 8 | 32);
		if (saved != null) {
			i.putExtra(LOCALE + "extra.BUNDLE", saved);
		}
		// setup() takes the activity through create, start and resume, and idle() lets its views
		// settle.
		MacroWidgetConfigureActivity a = Robolectric.buildActivity(MacroWidgetConfigureActivity.class, i).setup().get();
		idle();
		return a;
	}

	@Test
	public void editScreenReturnsTheActionAndReopensOnIt() {
		MacroWidgetConfigureActivity a = edit(null);
		((Spinner) a.findViewById(R.id.spinnerWidgetConfigActionType)).setSelection(4);
		idle();
		((Spinner) a.findViewById(R.id.spinnerWidgetConfigMedia)).setSelection(1);
		((EditText) a.findViewById(R.id.editTextWidgetConfigActionName)).setText("Play");
		// Back returns RESULT_OK, with the name as the blurb and a bundle holding the action and
		// its param as a decimal string.
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Play", result.getStringExtra(LOCALE + "extra.BLURB"));
		Bundle saved = result.getBundleExtra(LOCALE + "extra.BUNDLE");
		assertEquals("MEDIA", saved.getString(MacroService.KEY_ACTION));
		assertEquals("233", saved.getString(MacroService.KEY_PARAM));

		// Reopening on that bundle restores the name and both spinner positions.
		a = edit(saved);
		assertEquals("Play", text(a, R.id.editTextWidgetConfigActionName));
		assertEquals(4, ((Spinner) a.findViewById(R.id.spinnerWidgetConfigActionType)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.spinnerWidgetConfigMedia)).getSelectedItemPosition());
	}

	@Test
	public void editScreenKeepsTheSavedOptionsOfATypedText() {
		Bundle saved = action("TYPE", "hi");
		saved.putString(MacroService.KEY_NAME, "Hi");
		saved.putInt(TASKER + "REQUESTED_TIMEOUT", 60000);
		MacroWidgetConfigureActivity a = edit(saved);
		a.onBackPressed();	// unchanged: saved again without a question
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		saved = shadowOf(a).getResultIntent().getBundleExtra(LOCALE + "extra.BUNDLE");
		// No variable replace key is added for this action, and the timeout the host asked for is
		// kept.
		assertFalse(saved.containsKey(TASKER + "VARIABLE_REPLACE_KEYS"));
		assertEquals(60000, saved.getInt(TASKER + "REQUESTED_TIMEOUT"));
	}

	/** The automation app fires the saved action. */
	private void fire(Bundle action, Bundle hostExtras) {
		// setPackage limits the broadcast to this app's receiver.
		Intent i = new Intent(LOCALE + "action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(LOCALE + "extra.BUNDLE", action);
		app.sendBroadcast(i.putExtras(hostExtras));
		idle();
		// The receiver starts MacroService. Under Robolectric that start is only recorded, so the
		// test runs the intent itself.
		startMacroService(shadowOf(app).getNextStartedService());
	}

	private static Bundle action(String action, String param) {
		Bundle b = new Bundle();
		b.putString(MacroService.KEY_SOURCE, "tasker");
		b.putString(MacroService.KEY_ACTION, action);
		b.putString(MacroService.KEY_PARAM, param);
		return b;
	}

	@Test
	public void fireTypesTheText() {
		fire(action("TYPE", "hi"), new Bundle());
		waitForReport("HID keyboard mod=00 keys=0c 00 00 00 00 00");
		// 0b and 0c are the HID usages of h and i. The check waits for i, then compares the
		// presses only.
		assertEquals(List.of("HID keyboard mod=00 keys=0b 00 00 00 00 00", "HID keyboard mod=00 keys=0c 00 00 00 00 00"), reportsWithoutKeyReleases());
	}

	@Test
	public void synchronousRunSignalsFinishWithTheResult() {
		// An unnamed app-memory macro reads %x and types its value, and the returned id is what
		// MACRO_DB fires.
		long id = storeMacro(null, new ParamMacroAction("%x"), new StringMacroAction("%x"));
		defineParams("%x", "b");
		Bundle host = new Bundle();
		host.putInt(TASKER + "HOST_CAPABILITIES", 32);
		// Capability 32 and a completion intent, written as a URI, ask for a synchronous run that
		// reports back.
		host.putString(TASKER + "COMPLETION_INTENT", new Intent("host.DONE").toUri(Intent.URI_INTENT_SCHEME));
		fire(action("MACRO_DB", String.valueOf(id)), host);
		waitFor(() -> done() != null);
		// The completion broadcast carries result code -1, not the 0 this check falls back to when
		// the extra is missing.
		assertEquals(-1, done().getIntExtra(TASKER + "RESULT_CODE", 0));
		// the param's value typed, then the service lets go of all keys and buttons
		assertEquals(List.of("HID keyboard mod=00 keys=05 00 00 00 00 00", "HID mouse buttons=00 x=0 y=0 wheel=0"), reportsWithoutKeyReleases());
	}

	/** The completion intent the host asked for, once sent. */
	private Intent done() {
		// Scans the broadcasts sent so far for the host.DONE action, and returns null until it has
		// been sent.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("host.DONE".equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}
}
