/*
 * Regression checks on the keyboard screens and in the settings. Each test sets the prefs or files
 * it needs before the screen opens, then reads HID reports, enabled state, visibility or dialog
 * text.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ToggleButton;

import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.settings.SettingsTextActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Slips of issue 13 on the keyboard screens and in the settings: G5, G6, G9 and S1. */
public class SlipsKeybSettingsTest extends AppTestBase {

	/** G5: Ctrl toggled on the system and the full-screen keyboard is held for a click on their mouse pads. */
	@Test
	public void modifierTogglesReachTheMousePad() {
		setPref("settings_keyboard_mode", "SYSTEM");
		connect();
		Activity keyb = tab("Keyb");
		// Drops the reports sent so far, so the loop sees only its own.
		reports();
		for (int i = 0; i < 2; i++) {
			// The same check runs on the Keyb tab and on a full-screen keyboard built directly.
			Activity a = i == 0 ? keyb : Robolectric.buildActivity(FSKeyboardActivity.class).setup().get();
			((ToggleButton) a.findViewById(R.id.toggleButtonCtrl)).setChecked(true);
			tap(a, R.id.buttonMouseL);
			List<String> r = reports();
			// The held Ctrl goes out alone (modifier 01) before the click report with button bit
			// 01.
			assertEquals("HID keyboard mod=01 keys=00 00 00 00 00 00", r.get(0));
			assertTrue(r.get(1).startsWith("HID mouse buttons=01"));
		}
	}

	/** G9 */
	@Test
	public void fullScreenKeyboardFollowsTheConnectionWhenItOpens() {
		// The activity is built with no connection, so its controls must start disabled.
		FSKeyboardActivity fs = Robolectric.buildActivity(FSKeyboardActivity.class).setup().get();
		assertFalse(fs.findViewById(R.id.toggleButtonCtrl).isEnabled());
		assertFalse(fs.findViewById(R.id.buttonMouseL).isEnabled());
	}

	/** G6 */
	@Test
	public void autoexecCheckboxShowsOnFirstDisplay() throws Exception {
		grantStoragePermission();
		// The autoexec file has to exist before the Settings tab opens, for its checkbox to be
		// visible the first time it is shown.
		write(MacroDataManager.AUTOEXEC_PATH, "<name>autoexec", "<press>enter");
		ConfigurationActivity settings = tab("Settings");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.checkBoxAutoexec).getVisibility());
	}

	/** S1 */
	@Test
	public void speechCommandsInfoExplainsThem() {
		SettingsTextActivity s = Robolectric.buildActivity(SettingsTextActivity.class).setup().get();
		tapPref(s, "settings_text_commands_info");
		AlertDialog d = shown();
		assertEquals(app.getString(R.string.settings_text_commands_info_title), shadowOf(d).getTitle().toString());
		assertEquals(app.getString(R.string.settings_text_commands_info_text), shadowOf(d).getMessage().toString());
		pressButton(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(d.isShowing());
	}
}
