/*
 * Checks the home-screen widget from configuration to tap. The shadow AppWidgetManager creates a
 * widget id, configure() opens MacroWidgetConfigureActivity for it and picks the action type by
 * spinner position, and Back saves the settings and returns RESULT_OK. A tap on the widget's text
 * only asks for MacroService, so each test takes that intent from the shadow application, starts
 * the service itself and then reads the HID reports it sent.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/** The home-screen widget: its configuration screen, and a tap that runs the action in MacroService. */
public class MacroWidgetTest extends AppTestBase {

	/** The key-combination dialog's view: key spinner, then Ctrl, Shift, Alt, GUI, AltGr. */
	private static ViewGroup comboDialog(Activity a) {
		click(a, R.id.buttonWidgetConfigSetKey);
		// The set-key button opens the dialog, so each call shows it anew with the combination
		// saved so far.
		return dialogView();
	}

	/** The home screen adds widget id and opens its configuration, where this action type is picked. */
	private MacroWidgetConfigureActivity configure(int id, int actionType) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MacroWidgetConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		MacroWidgetConfigureActivity a = Robolectric.buildActivity(MacroWidgetConfigureActivity.class, configure).setup().get();
		idle();
		((Spinner) a.findViewById(R.id.spinnerWidgetConfigActionType)).setSelection(actionType);
		idle();
		return a;
	}

	@Test
	public void keyCombinationIsSavedAndTheTapSendsIt() {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		int id = home.createWidget(MacroWidget.class, R.layout.macro_widget);
		MacroWidgetConfigureActivity a = configure(id, 2);
		ViewGroup combo = comboDialog(a);
		((Spinner) combo.getChildAt(0)).setSelection(12);
		((CheckBox) combo.getChildAt(5)).setChecked(true);
		pressButton(DialogInterface.BUTTON_POSITIVE);
		// reopened on AltGr+A, only AltGr is ticked
		combo = comboDialog(a);
		// Child 3 is Alt, so this checks that AltGr did not come back as Alt as well.
		assertFalse(((CheckBox) combo.getChildAt(3)).isChecked());
		assertTrue(((CheckBox) combo.getChildAt(5)).isChecked());
		pressButton(DialogInterface.BUTTON_POSITIVE);
		((EditText) a.findViewById(R.id.editTextWidgetConfigActionName)).setText("Combo");
		a.onBackPressed();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The combination is stored in the preferences file named after MacroWidget, under a key
		// built from appwidget_, the widget id and the PARAM suffix.
		assertEquals("AltGr+A", app.getSharedPreferences("com.raldefen.apps.usbremote.MacroWidget", 0)
				.getString("appwidget_" + id + "com.raldefen.apps.usbremote.PARAM", null));
		TextView widget = (TextView) home.getViewFor(id).findViewById(R.id.appwidget_text);
		assertEquals("Combo", widget.getText().toString());

		widget.performClick();
		startMacroService(shadowOf(app).getNextStartedService());
		// mod=40 is the AltGr modifier bit and keys=04 the A, so the report is the saved
		// combination.
		waitForReport("HID keyboard mod=40 keys=04 00 00 00 00 00");
		assertEquals(List.of("HID keyboard mod=40 keys=04 00 00 00 00 00"), reportsWithoutKeyReleases());
	}

	@Test
	public void clipboardActionTypesWhatWasCopied() {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		int id = home.createWidget(MacroWidget.class, R.layout.macro_widget);
		configure(id, 1).onBackPressed();
		idle();
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Hi"));
		// The clip is set after configuration and before the tap, and its text is what the service
		// types.
		home.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
		startMacroService(shadowOf(app).getNextStartedService());
		assertEquals("Hi", typedText(reports()));
	}

	/** The PC sleeps and wakes between two taps while the service stays: the second tap types too. */
	@Test
	public void tapAfterThePcSleptAndWokeTypesToo() {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		int id = home.createWidget(MacroWidget.class, R.layout.macro_widget);
		MacroWidgetConfigureActivity a = configure(id, 0);
		((EditText) a.findViewById(R.id.editTextWidgetConfigToType)).setText("a");
		a.onBackPressed();
		idle();
		home.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
		// The controller is kept so the second tap reaches the same service instance, with start
		// id 1 now and 2 below.
		ServiceController<MacroService> service = Robolectric.buildService(MacroService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		idleFor(500);
		assertEquals("a", typedText(reports()));
		MediaActivity m = tab("Media");
		tap(m, R.id.buttonSleep);
		// reports() drains what the sleep sent, so the final check reads only what follows it.
		reports();
		tap(m, R.id.buttonWakeup);
		home.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
		// withIntent hands the second tap's intent to the running service instead of building a
		// new one.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertEquals("a", typedText(reports()));
	}
}
