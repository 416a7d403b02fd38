/*
 * Checks the Macro Panel tab, which reads panel files from PanelFileManager.PATH_PANELS and lays
 * their buttons out in rows. Each test writes its panels with panel(), opens the tab and reaches
 * buttons by row and column. It then checks the title, the HID reports, the saved file text or the
 * default-panel preference. Edit mode, switched on by the toggle, turns button and Edit clicks
 * into menus whose entries are picked by index. The macro picker is built as its own activity from
 * the intent the panel started, with a PausedExecutorService holding back its listing where a test
 * needs a slow card.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.PickMacroActivity;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.panel.PanelFileManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The Macro Panel tab: panels from /USBRemote/Panels, their buttons, navigation and edit mode. */
public class MacroPanelTest extends AppTestBase {

	@Before
	public void allowFiles() {
		// Every test writes panel or macro files, so the storage permission is granted before each
		// one.
		grantStoragePermission();
	}

	private static String panel(String file, String name, String... buttons) throws IOException {
		// The buttons are joined with CRLF into one string, so they land as separate lines under
		// the single row tag; the returned path is what the default-panel preference stores.
		return write(PanelFileManager.PATH_PANELS + file, "<panel>", "<name>" + name, "<row>", String.join("\r\n", buttons));
	}

	private MacroPanelActivity open() {
		return tab("Macro Panel");
	}

	private static Button button(MacroPanelActivity a, int row, int column) {
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.linearLayoutMacroPanelButtons);
		// The button layout holds one ViewGroup per row, each holding that row's buttons in column
		// order.
		return (Button) ((ViewGroup) rows.getChildAt(row)).getChildAt(column);
	}

	private static String title(MacroPanelActivity a) {
		return text(a, R.id.textViewMacroPanelTitle);
	}

	@Test
	public void opensDefaultPanelWithItsButtonsAndSkipsComments() throws Exception {
		panel("A.txt", "First");
		// The # line is skipped rather than made a button, so Two is column 1, and the colour line
		// that follows it sets Two's text colour.
		String p = panel("B.txt", "Mine", "# two buttons", "<button>", "<name>One", "<button>", "<name>Two", "<color_text>0xffff0000");
		// Set as default, B.txt opens first even though A.txt also exists.
		setPref("settings_macro_panel_default_path", p);
		MacroPanelActivity a = open();
		// startsWith, since the default panel's title carries a suffix, as in One (default) below.
		assertTrue(title(a), title(a).startsWith("Mine"));
		assertEquals("One", button(a, 0, 0).getText().toString());
		assertEquals(0xffff0000, button(a, 0, 1).getCurrentTextColor());
	}

	@Test
	public void buttonRunsShortFileMacroAndLongAppMacroWithItsParams() throws Exception {
		String file = write(MacroDataManager.PATH_MACROS + "a.txt", "<name>a", "<press>a");
		long id = storeMacro("x", new ParamMacroAction("%x"), new StringMacroAction("%x"));
		defineParams("%x", "b");
		// A short click runs the file macro named by its path, a long click the app-memory macro
		// named by the id storeMacro returned.
		panel("P.txt", "P", "<button>", "<name>Run", "<macro>" + file, "<macro_long>" + id);
		MacroPanelActivity a = open();
		connect();
		button(a, 0, 0).performClick();
		waitMacro();
		assertEquals(List.of("HID keyboard mod=00 keys=04 00 00 00 00 00", "HID keyboard mod=00 keys=00 00 00 00 00 00"), reports());
		button(a, 0, 0).performLongClick();
		waitMacro();
		// The long run fills %x with b, so the typed key differs from the short run's a.
		assertEquals(List.of("HID keyboard mod=00 keys=05 00 00 00 00 00", "HID keyboard mod=00 keys=00 00 00 00 00 00"), reports());
		assertEquals("Run", button(a, 0, 0).getText().toString());
	}

	@Test
	public void linksBackAndHome() throws Exception {
		String home = panel("1.txt", "One", "<button>", "<link>2.txt");
		panel("2.txt", "Two", "<button>", "<link>3.txt");
		panel("3.txt", "Three");
		setPref("settings_macro_panel_default_path", home);
		MacroPanelActivity a = open();
		button(a, 0, 0).performClick();	// on One
		button(a, 0, 0).performClick();	// on Two
		assertEquals("Three", title(a));
		click(a, R.id.buttonMacroPanelBack);
		assertEquals("Two", title(a));
		click(a, R.id.buttonMacroPanelHome);
		// Home goes to the default panel, whose title gets the suffix, and leaves no history, so
		// Back is disabled.
		assertEquals("One (default)", title(a));
		assertFalse(a.findViewById(R.id.buttonMacroPanelBack).isEnabled());
	}

	@Test
	public void selectOpensThePickedPanel() throws Exception {
		panel("1.txt", "One");
		panel("2.txt", "Two");
		MacroPanelActivity a = open();
		click(a, R.id.buttonMacroPanelSelect);
		press("Two");
		assertEquals("Two", title(a));
	}

	/** Switches to edit mode: there the Edit button's menu has 0 properties, 1 delete; a button's has 0 name and colours, 1 macro. */
	private MacroPanelActivity openEditing() {
		MacroPanelActivity a = open();
		click(a, R.id.toggleButtonMacroPanelToggleMode);
		return a;
	}

	/** The dialog's own view, as the screen built it: its children in order. */
	private static View field(int n) {
		return dialogView().getChildAt(n);
	}

	@Test
	public void newPanelIsSavedAndShown() throws Exception {
		MacroPanelActivity a = openEditing();
		click(a, R.id.buttonMacroPanelNew);
		((EditText) field(1)).setText("Fresh");
		((Spinner) field(5)).setSelection(1);
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Fresh", title(a));
		String saved = read(PanelFileManager.PATH_PANELS + "Panel-0.txt");
		assertTrue(saved, saved.startsWith("<panel>\r\n<name>Fresh\r\n<row>\r\n<button>\r\n<name>\r\n"));
		// Counting by split: text a<row>b<row>c gives 3 parts, so 2 markers; trailing empty parts
		// are dropped, which does not matter here as buttons follow every row.
		assertEquals(3, saved.split("<row>").length - 1);
		assertEquals(6, saved.split("<button>").length - 1);
	}

	@Test
	public void propertiesRenameAndSetDefault() throws Exception {
		String p = panel("1.txt", "One");
		MacroPanelActivity a = openEditing();
		click(a, R.id.buttonMacroPanelEdit);
		pick(0);
		((EditText) field(1)).setText("Main");
		((CheckBox) field(4)).setChecked(true);
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Main (default)", title(a));
		assertEquals(p, prefs().getString("settings_macro_panel_default_path", ""));
		assertTrue(read(p).startsWith("<panel>\r\n<name>Main\r\n"));
	}

	@Test
	public void deleteRemovesTheFileAndOpensAnother() throws Exception {
		String one = panel("1.txt", "One");
		panel("2.txt", "Two");
		setPref("settings_macro_panel_default_path", one);
		MacroPanelActivity a = openEditing();
		click(a, R.id.buttonMacroPanelEdit);
		pick(1);
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(one).exists());
		assertEquals("Two", title(a));
		// A null fallback would show a removed key, so the empty string means the key is kept with
		// its value cleared.
		assertEquals("", prefs().getString("settings_macro_panel_default_path", null));
	}

	@Test
	public void editButtonNameAndMacro() throws Exception {
		String file = write(MacroDataManager.PATH_MACROS + "a.txt", "<name>Macro A", "<press>a");
		String p = panel("1.txt", "One", "<button>", "<name>Old");
		MacroPanelActivity a = openEditing();
		// In edit mode a button click opens its menu instead of running a macro.
		button(a, 0, 0).performClick();
		pick(0);
		((EditText) field(1)).setText("New");
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("New", button(a, 0, 0).getText().toString());
		assertTrue(read(p).contains("<button>\r\n<name>New\r\n"));
		button(a, 0, 0).performClick();
		pick(1);
		Intent asked = shadowOf(app).getNextStartedActivity();
		PickMacroActivity picker = Robolectric.buildActivity(PickMacroActivity.class, asked).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.ListViewMacroPicker);
		// The adapter is only set once the listing is done, so the click waits for it.
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, 1, 0);	// after the link to app memory
		// the picker's answer, which Android hands on through MainActivity
		ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, shadowOf(picker).getResultCode()), ClassParameter.from(Intent.class, shadowOf(picker).getResultIntent()));
		// Picking a macro gives the button that macro's name line as its text, and the panel file
		// gains a macro line with the file's path.
		assertEquals("Macro A", button(a, 0, 0).getText().toString());
		assertTrue(read(p), read(p).contains("<button>\r\n<name>Macro A\r\n<macro>" + file + "\r\n"));
	}

	/** Back on the macro picker before a slow card has given its first listing closes the picker. */
	@Test
	public void pickerBackBeforeTheFirstListingClosesIt() throws Exception {
		panel("1.txt", "One", "<button>", "<name>Old");
		MacroPanelActivity a = openEditing();
		// The paused executor never runs the listing on its own, so Back comes before any first
		// listing.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		button(a, 0, 0).performClick();
		pick(1);
		PickMacroActivity picker = Robolectric.buildActivity(PickMacroActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
	}

	/** The phone turns while the macro picker reads a slow card: its loading dialog goes with the old window. */
	@Test
	public void pickerTurnedWhileLoadingKeepsNoDialogOfTheOldWindow() throws Exception {
		for (int i = 0; i < 5; i++) {
			write(MacroDataManager.PATH_MACROS + i + ".txt", "<name>M" + i);
		}
		panel("1.txt", "One", "<button>", "<name>Old");
		MacroPanelActivity a = openEditing();
		PausedExecutorService card = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(card);
		button(a, 0, 0).performClick();
		pick(1);
		ActivityController<PickMacroActivity> picker = Robolectric.buildActivity(PickMacroActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		picker.recreate();
		// Recreating the picker, as a turn of the phone does, dismisses the dialog that belonged
		// to the old window.
		assertFalse(loading.isShowing());
		card.runAll();
		idle();
		// Once the held listing runs, the list has 6 entries: the 5 macro files written above plus
		// the link to app memory.
		assertEquals(6, ((ListView) picker.get().findViewById(R.id.ListViewMacroPicker)).getAdapter().getCount());
	}
}
