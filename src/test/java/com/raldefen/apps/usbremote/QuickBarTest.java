/*
 * Checks the quick bar's buttons and menus on MainActivity. Each test first stores prefs and
 * macros, then starts MainActivity and connects, and finally compares the HID keyboard and
 * consumer reports. key() pairs a key report with the release that follows it. bind() stores a
 * macro and points a slot's prefs at its id and name. startConnected() also asserts that the quick
 * macro button is disabled until the connection exists. Menus are driven by pressing item labels
 * that embed slot numbers and names, so any change to the label format breaks these tests.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageButton;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.apps.usbremote.macro.DelayMacroAction;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The quick bar under MainActivity's tabs: quick macros, shortcuts, media keys, clipboard and more. */
public class QuickBarTest extends AppTestBase {

	/**
	 * The all-released report sent after each key.
	 */
	private static final String RELEASE = keyReport(0, 0);

	private static List<String> key(int mod, int key) {
		return Arrays.asList(keyReport(mod, key), RELEASE);
	}

	/** Stores a macro and binds it to a quick macro slot. */
	private void bind(int slot, String name, MacroAction... actions) {
		// A slot pref holds the stored macro's id as a string, and a second pref holds the name
		// shown for it. Slots count from 0 here, while menu labels count from 1.
		setPref("quick_macro_" + slot, String.valueOf(storeMacro(name, actions)));
		setPref("quick_macro_name_" + slot, name);
	}

	private void startConnected() {
		startMain();
		assertFalse(main.findViewById(R.id.buttonQuickShortcutsMacro1).isEnabled());
		connect();
		assertTrue(main.findViewById(R.id.buttonQuickShortcutsMacro1).isEnabled());
	}

	@Test
	public void quickMacrosRunFromTheirButtonsAndMenuAndStop() {
		bind(0, "One", new StringMacroAction("a"));
		// The 5000 ms delay keeps macro Two running long enough to be stopped before it types 'b'.
		bind(1, "Two", new DelayMacroAction(5000), new StringMacroAction("b"));
		startConnected();
		click(main, R.id.buttonQuickShortcutsMacro1);
		waitMacro();
		// Macro One types "a" as usage 4 followed by a release.
		assertEquals(key(0, 4), reports());
		click(main, R.id.imageButtonQuickShortcutsQuickMacros);
		// Labels read "(n) name (Mn)". Slot 3 is unset, so it shows the not-defined text, and
		// pressing it only shows a toast.
		press("(3) " + app.getString(R.string.quickshortcuts_not_defined) + " (M3)");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.quickshortcuts_not_defined)));
		press("(2) Two (M2)");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(MacroExec.isExecuting());
		ImageButton macros = main.findViewById(R.id.imageButtonQuickShortcutsQuickMacros);
		// While a macro runs, the quick macros button shows the stop icon, and a click on it stops
		// the macro instead of opening the menu.
		assertEquals(R.drawable.ic_macro_stop, shadowOf(macros.getDrawable()).getCreatedFromResId());
		click(main, R.id.imageButtonQuickShortcutsQuickMacros);
		waitMacro();
		// The macro was stopped during its delay, so 'b' never went out and the hot icon returns.
		assertEquals(Collections.emptyList(), reports());
		assertEquals(R.drawable.ic_macros_hot, shadowOf(macros.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void quickMacroThatCannotLoadShowsAnError() {
		grantStoragePermission();
		// Slot 0 names a macro id that was never stored, and slot 1 names a file that does not
		// exist. Each shows its own error dialog, and neither starts a macro.
		setPref("quick_macro_0", "999");
		setPref("quick_macro_1", new File(app.getFilesDir(), "gone.txt").getPath());
		startConnected();
		click(main, R.id.buttonQuickShortcutsMacro1);
		assertEquals(app.getString(R.string.quickshortcuts_macro_error_db), shadowOf(shown()).getMessage());
		click(main, R.id.buttonQuickShortcutsMacro2);
		assertEquals(app.getString(R.string.quickshortcuts_macro_error_path), shadowOf(shown()).getMessage());
		assertFalse(MacroExec.isExecuting());
	}

	@Test
	public void shortcutsMenuSendsASlotOrACustomKey() {
		// The shortcut is stored as "Ctrl + C" but listed as "Ctrl+C". It sends left Ctrl
		// (modifier 1) with 'c' (usage 6).
		setPref("quick_shortcut_0", "Ctrl + C");
		startConnected();
		click(main, R.id.imageButtonQuickShortcutsQuickShortcuts);
		press("(1) Ctrl+C");
		assertEquals(key(1, 6), reports());
		click(main, R.id.imageButtonQuickShortcutsQuickShortcuts);
		press(R.string.quickshortcuts_custom_shortcut);
		// A custom key V with left Ctrl gives usage 0x19 with modifier 1.
		keyDialog("V", "Ctrl (left)");
		assertEquals(key(1, 0x19), reports());
	}

	@Test
	public void mediaMenuSendsConsumerKeysAndStaysOpen() {
		startConnected();
		click(main, R.id.imageButtonQuickShortcutsMedia);
		press("Volume Up");
		press("Play/Pause");
		// The consumer usages 0xe9 (Volume Increment) and 0xcd (Play/Pause) go out in press order.
		// The menu stays open after each press, so several can be sent.
		assertEquals(consumer(0xe9, 0xcd), reports());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void clipboardIsTypedAfterConfirming() {
		startConnected();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("", "Hi"));
		click(main, R.id.imageButtonQuickShortcutsClipboard);
		// The confirmation message ends with the clipboard text after a newline.
		assertTrue(shadowOf(shown()).getMessage().toString().endsWith("\nHi"));
		pressButton(AlertDialog.BUTTON_POSITIVE);
		// "Hi" is typed as 'h' (0x0b) with left Shift (modifier 2), then 'i' (0x0c), each followed
		// by a release.
		assertEquals(Arrays.asList(keyReport(2, 0x0b), RELEASE, keyReport(0, 0x0c), RELEASE), reports());
	}

	@Test
	public void moreMenuConnectsDisconnectsAndOpensSettings() {
		startMain();
		click(main, R.id.imageButtonQuickShortcutsMore);
		press(R.string.connect);
		// The test waits for the connection before checking that the media button is enabled.
		waitConnected();
		assertTrue(main.findViewById(R.id.imageButtonQuickShortcutsMedia).isEnabled());
		click(main, R.id.imageButtonQuickShortcutsMore);
		press(R.string.disconnect);
		// Disconnecting puts RaldeFenHID's state back to 0 before the menu call returns, and the
		// quick bar disables again.
		assertEquals(0, RaldeFenHID.getState());
		assertFalse(main.findViewById(R.id.imageButtonQuickShortcutsMedia).isEnabled());
		click(main, R.id.imageButtonQuickShortcutsMore);
		press(R.string.settings);
		startedIntent(SettingsActivity.class);
	}

	@Test
	public void longPressModeAsksForALongPress() {
		// With long-press mode on, a plain click only shows a toast and opens no dialog. The menu
		// opens only on a long click.
		setPref("settings_quickshortcuts_press_mode", true);
		startConnected();
		click(main, R.id.imageButtonQuickShortcutsMedia);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(app.getString(R.string.quickshortcuts_long_press_required), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.imageButtonQuickShortcutsMedia).performLongClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
