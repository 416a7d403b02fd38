package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ToggleButton;

import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.settings.SettingsTextActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Slips of issue 13 on the keyboard screens and in the settings: G5, G6, G9 and S1. */
public class SlipsKeybSettingsTest extends AppTestBase {

	/** G5: Ctrl toggled on the system and the full-screen keyboard is held for a click on their mouse pads. */
	@Test
	public void modifierTogglesReachTheMousePad() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_keyboard_mode", "SYSTEM").commit();
		connect();
		Activity keyb = tab("Keyb");
		reports();
		for (int i = 0; i < 2; i++) {
			Activity a = i == 0 ? keyb : Robolectric.buildActivity(FSKeyboardActivity.class).setup().get();
			((ToggleButton) a.findViewById(R.id.toggleButtonCtrl)).setChecked(true);
			tap(a, R.id.buttonMouseL);
			List<String> r = reports();
			assertEquals("HID keyboard mod=01 keys=00 00 00 00 00 00", r.get(0));
			assertTrue(r.get(1).startsWith("HID mouse buttons=01"));
		}
	}

	/** G9 */
	@Test
	public void fullScreenKeyboardFollowsTheConnectionWhenItOpens() {
		FSKeyboardActivity fs = Robolectric.buildActivity(FSKeyboardActivity.class).setup().get();
		assertFalse(fs.findViewById(R.id.toggleButtonCtrl).isEnabled());
		assertFalse(fs.findViewById(R.id.buttonMouseL).isEnabled());
	}

	/** G6 */
	@Test
	public void autoexecCheckboxShowsOnFirstDisplay() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File f = new File(MacroDataManager.AUTOEXEC_PATH);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "<name>autoexec\r\n<press>enter\r\n".getBytes("UTF-8"));
		ConfigurationActivity settings = tab("Settings");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.checkBoxAutoexec).getVisibility());
	}

	/** S1 */
	@Test
	public void speechCommandsInfoExplainsThem() {
		SettingsTextActivity s = Robolectric.buildActivity(SettingsTextActivity.class).setup().get();
		ReflectionHelpers.callInstanceMethod(s.findPreference("settings_text_commands_info"), "performClick",
				ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, s.getPreferenceScreen()));
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.settings_text_commands_info_title), shadowOf(d).getTitle().toString());
		assertEquals(app.getString(R.string.settings_text_commands_info_text), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(d.isShowing());
	}
}
