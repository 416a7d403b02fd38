package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.apps.usbremote.macro.DelayMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The quick bar under MainActivity's tabs: quick macros, shortcuts, media keys, clipboard and more. */
public class QuickBarTest extends AppTestBase {

	private static final String RELEASE = "HID keyboard mod=00 keys=00 00 00 00 00 00";

	private static List<String> key(String mod, String key) {
		return Arrays.asList("HID keyboard mod=" + mod + " keys=" + key + " 00 00 00 00 00", RELEASE);
	}

	private void bind(int slot, String name, Macro m) {
		m.setName(name);
		long id = MacroDB.getInstance(app).storeMacro(m);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quick_macro_" + slot, String.valueOf(id))
				.putString("quick_macro_name_" + slot, name).commit();
	}

	private void startConnected() {
		startMain();
		assertFalse(main.findViewById(R.id.buttonQuickShortcutsMacro1).isEnabled());
		connect();
		assertTrue(main.findViewById(R.id.buttonQuickShortcutsMacro1).isEnabled());
	}

	@Test
	public void quickMacrosRunFromTheirButtonsAndMenuAndStop() {
		Macro a = new Macro();
		a.addAction(new StringMacroAction("a"));
		bind(0, "One", a);
		Macro slow = new Macro();
		slow.addAction(new DelayMacroAction(5000));
		slow.addAction(new StringMacroAction("b"));
		bind(1, "Two", slow);
		startConnected();
		click(main, R.id.buttonQuickShortcutsMacro1);
		waitMacro();
		assertEquals(key("00", "04"), reports());
		click(main, R.id.imageButtonQuickShortcutsQuickMacros);
		listItem("(3) " + app.getString(R.string.quickshortcuts_not_defined) + " (M3)");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.quickshortcuts_not_defined)));
		listItem("(2) Two (M2)");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(MacroExec.isExecuting());
		ImageButton macros = main.findViewById(R.id.imageButtonQuickShortcutsQuickMacros);
		assertEquals(R.drawable.ic_macro_stop, shadowOf(macros.getDrawable()).getCreatedFromResId());
		click(main, R.id.imageButtonQuickShortcutsQuickMacros);
		waitMacro();
		idle();
		assertEquals(Collections.emptyList(), reports());
		assertEquals(R.drawable.ic_macros_hot, shadowOf(macros.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void quickMacroThatCannotLoadShowsAnError() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quick_macro_0", "999")
				.putString("quick_macro_1", new File(app.getFilesDir(), "gone.txt").getPath()).commit();
		startConnected();
		click(main, R.id.buttonQuickShortcutsMacro1);
		assertEquals(app.getString(R.string.quickshortcuts_macro_error_db), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(main, R.id.buttonQuickShortcutsMacro2);
		assertEquals(app.getString(R.string.quickshortcuts_macro_error_path), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(MacroExec.isExecuting());
	}

	@Test
	public void shortcutsMenuSendsASlotOrACustomKey() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quick_shortcut_0", "Ctrl + C").commit();
		startConnected();
		click(main, R.id.imageButtonQuickShortcutsQuickShortcuts);
		listItem("(1) Ctrl+C");
		assertEquals(key("01", "06"), reports());
		click(main, R.id.imageButtonQuickShortcutsQuickShortcuts);
		listItem(app.getString(R.string.quickshortcuts_custom_shortcut));
		keyDialog("V", "Ctrl (left)");
		assertEquals(key("01", "19"), reports());
	}

	@Test
	public void mediaMenuSendsConsumerKeysAndStaysOpen() {
		startConnected();
		click(main, R.id.imageButtonQuickShortcutsMedia);
		listItem("Volume Up");
		listItem("Play/Pause");
		assertEquals(Arrays.asList("HID consumer 00e9", "HID consumer 0000", "HID consumer 00cd", "HID consumer 0000"), reports());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void clipboardIsTypedAfterConfirming() {
		startConnected();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("", "Hi"));
		click(main, R.id.imageButtonQuickShortcutsClipboard);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().endsWith("\nHi"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		List<String> hi = Arrays.asList("HID keyboard mod=02 keys=0b 00 00 00 00 00", RELEASE, "HID keyboard mod=00 keys=0c 00 00 00 00 00", RELEASE);
		assertEquals(hi, reports());
	}

	@Test
	public void moreMenuConnectsDisconnectsAndOpensSettings() {
		startMain();
		click(main, R.id.imageButtonQuickShortcutsMore);
		listItem(app.getString(R.string.connect));
		idleFor(500);
		assertEquals(4, RaldeFenHID.getState());
		assertTrue(main.findViewById(R.id.imageButtonQuickShortcutsMedia).isEnabled());
		click(main, R.id.imageButtonQuickShortcutsMore);
		listItem(app.getString(R.string.disconnect));
		assertEquals(0, RaldeFenHID.getState());
		assertFalse(main.findViewById(R.id.imageButtonQuickShortcutsMedia).isEnabled());
		click(main, R.id.imageButtonQuickShortcutsMore);
		listItem(app.getString(R.string.settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressModeAsksForALongPress() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_quickshortcuts_press_mode", true).commit();
		startConnected();
		click(main, R.id.imageButtonQuickShortcutsMedia);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(app.getString(R.string.quickshortcuts_long_press_required), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.imageButtonQuickShortcutsMedia).performLongClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
