/*
 * Drives the Macros tab end to end on top of MacrosTestBase. Each test writes macro files under
 * MacroDataManager.PATH_MACROS or stores macros in app memory, then taps rows and their toolbar
 * buttons. It then checks the listed rows, the files on disk, the stored macros, the toasts and
 * dialogs shown, or the HID reports sent. Most tests grant storage permission before touching
 * files. Tests that run a macro call connect() before the tap and waitMacro() before reading the
 * typed text.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.apps.usbremote.host.StartApp;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.StringMacroAction;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The Macros tab's list: folders, app memory, and the jobs of its toolbar and menus. */
public class MacrosTabTest extends MacrosTestBase {

	/**
	 * Stores an app-memory macro whose only action types the given text.
	 */
	private void store(String name, String text) {
		storeMacro(name, new StringMacroAction(text));
	}

	@Test
	public void browsesFoldersAndAppMemory() throws Exception {
		grantStoragePermission();
		file("A.txt", "<name>Alpha", "<type>a");
		file("Sub/B.txt", "<name>Beta");
		file("plain.txt", "no header");
		store("Kept", "k");
		// Root order here is the app memory row, then the folder, then the macros by their <name>
		// line. So A.txt shows as Alpha, and plain.txt, with no <name> header, is not listed at
		// all.
		assertEquals(Arrays.asList(appMemory(), "Sub", "Alpha"), rows());
		row("Sub");
		assertEquals(Arrays.asList("..", "Beta"), rows());
		// Back from Sub returns to the root listing; below, row("..") does the same from inside
		// app memory.
		top().onBackPressed();
		row(appMemory());
		assertEquals(Arrays.asList("..", "Kept"), rows());
		row("..");
		assertEquals(Arrays.asList(appMemory(), "Sub", "Alpha"), rows());
	}

	/** Back pressed while a slow card still gives the first listing leaves the list as it does once loaded. */
	@Test
	public void backBeforeTheFirstListingLeavesTheList() throws Exception {
		grantStoragePermission();
		// The paused executor keeps the card read queued, so the first listing never finishes. For
		// that reason the test calls tab() rather than top(), which would wait for loading to end.
		PausedExecutorService card = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(card);
		MacrosActivity list = tab("Macros");
		list.onBackPressed();
		// The executor is never run, so the listing stays pending while back is handled.
		idle();
		assertTrue(list.isDestroyed());
	}

	/** The main window is built again (the tab bar moves) while the list reads a slow card: its loading dialog goes with it. */
	@Test
	public void loadingDialogGoesWithTheWindowBuiltAgain() throws Exception {
		// With the read held back, the loading dialog is still up when the tab bar's position pref
		// changes and the window is built again.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		tab("Macros");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		setPref("settings_tabs_position", "1");
		idle();
		assertFalse(loading.isShowing());
	}

	@Test
	public void listStaysInItsFolderAfterASubScreen() throws Exception {
		grantStoragePermission();
		file("Sub/B.txt", "<name>Beta");
		// top() waits for the first listing before row() taps into Sub.
		top();
		row("Sub");
		// Variables opens another screen on top. Back must return to the list still inside Sub,
		// not the root.
		click(top(), R.id.buttonMacroVariables);
		top().onBackPressed();
		assertEquals(Arrays.asList("..", "Beta"), rows());
	}

	@Test
	public void createsANewFolder() throws Exception {
		grantStoragePermission();
		top();
		click(top(), R.id.buttonMacroMore);
		press(R.string.macro_title_new_folder);
		// A name with a dot is refused with a toast and no folder is made, and the same dialog
		// then takes the next name.
		type("a.b");
		press(R.string.ok);
		assertEquals(app.getString(R.string.macro_error_invalid_name), ShadowToast.getTextOfLatestToast());
		type("Work");
		press(R.string.ok);
		assertTrue(new File(MacroDataManager.PATH_MACROS + "Work").isDirectory());
		// The new empty folder is listed right after the app memory row.
		assertEquals(Arrays.asList(appMemory(), "Work"), rows());
		click(top(), R.id.buttonMacroMore);
		press(R.string.macro_title_new_folder);
		// A second folder with the same name gives the exists toast and leaves the dialog open.
		type("Work");
		press(R.string.ok);
		assertEquals(app.getString(R.string.macro_error_folder_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(shown().isShowing());
	}

	@Test
	public void opensTheFolderInTheFileManager() throws Exception {
		grantStoragePermission();
		file("Sub/B.txt", "<name>Beta");
		StartApp.installApps(app);
		row("Sub");
		click(top(), R.id.buttonMacroMore);
		press(R.string.macro_title_open_in_file_manager);
		// The view intent points at the folder path with a trailing slash and carries the
		// resource/folder type.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MacroDataManager.PATH_MACROS + "Sub/", view.getDataString());
		assertEquals("resource/folder", view.getType());
	}

	@Test
	public void runsAMacroAndStopsIt() throws Exception {
		grantStoragePermission();
		// The macro types ab, waits 5000 ms, then types c.
		file("Go.txt", "<name>Go", "<type>ab", "<delay>5000", "<type>c");
		top();
		connect();
		toolbar("Go", R.id.imageButtonMacroAction);
		// Four reports are the press and release of a and of b, so the macro is now inside its
		// delay.
		waitFor(() -> RaldeFenHID.sentReports.size() >= 4);
		assertTrue(MacroExec.isExecuting());
		// A second tap on the same action button stops it during the delay, so c is never typed.
		toolbar("Go", R.id.imageButtonMacroAction);
		waitMacro();
		assertEquals("ab", typedText(reports()));
	}

	@Test
	public void appMacroTypesTheCurrentValueOfItsParamEachRun() throws Exception {
		grantStoragePermission();
		// The param action reads the current value of %who, then the string action types it.
		storeMacro("Hi", new ParamMacroAction("%who"), new StringMacroAction("%who"));
		top();
		connect();
		row(appMemory());
		// Each run redefines %who, and the typed text must follow the new value: bob, then al, not
		// a value kept from the first run.
		for (String who : new String[] {"bob", "al"}) {
			defineParams("%who", who);
			toolbar("Hi", R.id.imageButtonMacroAction);
			waitMacro();
			assertEquals(who, typedText(reports()));
		}
	}

	@Test
	public void deletesAFileMacroAndAnAppMacro() throws Exception {
		grantStoragePermission();
		File f = file("Old.txt", "<name>Old", "<type>o");
		store("Mem", "m");
		// Deleting the file macro removes Old.txt, leaving only the app memory row at the root.
		toolbar("Old", R.id.imageButtonMacroDelete);
		press(R.string.yes);
		assertFalse(f.exists());
		assertEquals(Collections.singletonList(appMemory()), rows());
		row(appMemory());
		// Deleting inside app memory leaves only the .. row and no stored macro.
		toolbar("Mem", R.id.imageButtonMacroDelete);
		press(R.string.yes);
		assertEquals(Collections.singletonList(".."), rows());
		assertEquals(0, storedMacros().size());
	}

	@Test
	public void importsFileMacrosIntoAppMemory() throws Exception {
		grantStoragePermission();
		File one = file("One.txt", "<name>One", "<type>1");
		File two = file("Two.txt", "<name>Two", "<type>2");
		toolbar("One", R.id.imageButtonMacroMore);
		// Copy keeps One.txt, so it stays listed at the root; move deletes Two.txt.
		press(R.string.macro_title_import_copy);
		toolbar("Two", R.id.imageButtonMacroMore);
		press(R.string.macro_title_import_move);
		assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		assertTrue(one.exists());
		assertFalse(two.exists());
		assertEquals(Arrays.asList(appMemory(), "One"), rows());
		row(appMemory());
		assertEquals(Arrays.asList("..", "One", "Two"), rows());
		// The second stored macro keeps the file's type line as its first action's content.
		assertEquals("<type>2", storedMacros().get(1).getActions().get(0).getContent());
	}

	/** Slip A1: the listing position was stored as the id, so the second import took the first's id. */
	@Test
	public void importedMacrosGetIdsOfTheirOwn() throws Exception {
		grantStoragePermission();
		file("A.txt", "<name>A");
		file("B.txt", "<name>B");
		file("C.txt", "<name>C");
		// Rows are the app memory row, then A, B and C, so sublist 1 to 3 imports A and B.
		for (String name : rows().subList(1, 3)) {
			toolbar(name, R.id.imageButtonMacroMore);
			press(R.string.macro_title_import_copy);
		}
		// The two imports must get different ids.
		assertTrue(storedMacros().get(0).id != storedMacros().get(1).id);
		row(appMemory());
		// In app memory row 0 is .., so this deletes the first import; the other must survive,
		// leaving two rows.
		toolbar(rows().get(1), R.id.imageButtonMacroDelete);
		press(R.string.yes);
		assertEquals(2, rows().size());
	}

	/** Slip A2: import and export bound the stored macro to a file, so Delete then hit the file. */
	@Test
	public void appMacroStaysInAppMemoryAfterImportAndExport() throws Exception {
		grantStoragePermission();
		File src = file("Src.txt", "<name>Src");
		store("Mem", "m");
		toolbar("Src", R.id.imageButtonMacroMore);
		press(R.string.macro_title_import_copy);
		row(appMemory());
		toolbar("Mem", R.id.imageButtonMacroMore);
		press(R.string.macro_title_export);
		// OK keeps the suggested name, so the export lands in Mem.txt.
		press(R.string.ok);
		File exported = new File(MacroDataManager.PATH_MACROS + "Mem.txt");
		assertTrue(exported.exists());
		// Both macros are deleted from app memory, while the source file and the exported file
		// must both stay on disk.
		for (String name : new String[] {"Mem", "Src"}) {
			toolbar(name, R.id.imageButtonMacroDelete);
			press(R.string.yes);
		}
		assertEquals(0, storedMacros().size());
		assertTrue(src.exists() && exported.exists());
	}

	@Test
	public void exportsAnAppMacroToAFile() throws Exception {
		grantStoragePermission();
		store("Mem", "x");
		top();
		row(appMemory());
		toolbar("Mem", R.id.imageButtonMacroMore);
		press(R.string.macro_title_export);
		assertTrue(texts(dialogView()).contains("/Macros/Mem.txt"));	// where the name field says
		type("Out");
		press(R.string.ok);
		// Export writes the <name> line, then one line per action; the file's CRLF line ends are
		// read as LF.
		assertEquals("<name>Mem\n<type>x\n", readWithLfLineEnds(new File(MacroDataManager.PATH_MACROS + "Out.txt")));
	}

	/** Slip A15: file macros after the first were substituted again, which dropped their load errors. */
	@Test
	public void brokenFileMacrosShowTheirErrorsInsteadOfRunning() throws Exception {
		grantStoragePermission();
		// The unknown oops line makes each file fail to load.
		file("A.txt", "<name>A", "<type>a", "oops");
		file("B.txt", "<name>B", "<type>b", "oops");
		top();
		connect();
		for (String name : new String[] {"A", "B"}) {
			// Each tap must show the errors dialog instead of running, for B just as for A.
			toolbar(name, R.id.imageButtonMacroAction);
			assertTrue(name + " ran", shown() != null);
			assertEquals(app.getString(R.string.file_contains_errors), shadowOf(shown()).getTitle());
			shown().dismiss();
		}
		waitMacro();
		// Nothing was typed, so neither macro ran.
		assertEquals("", typedText(reports()));
	}

	@Test
	public void variablesAreEditedAndKeptInProfiles() throws Exception {
		grantStoragePermission();
		top();
		click(top(), R.id.buttonMacroVariables);
		// who is entered without the percent sign and listed as %who, so the list adds the sign.
		for (String[] p : new String[][] {{"who", "World"}, {"%x", "1"}}) {
			click(top(), R.id.buttonParamsAdd);
			type(p);
			press(R.string.ok);
		}
		assertEquals(Arrays.asList("%who = World", "%x = 1"), rows());
		// Editing %x asks only for the value, here 2.
		toolbar("%x = 1", R.id.imageButtonParamEdit);
		type("2");
		press(R.string.ok);
		// The home profile is saved while %x is still 2, before the delete below.
		click(top(), R.id.buttonParamsSave);
		type("home");
		press(R.string.ok);
		toolbar("%x = 2", R.id.imageButtonParamDelete);
		press(R.string.yes);
		// params.txt holds only the current params, one name=value line each, so %x is gone from
		// it.
		assertEquals("%who=World\n", readWithLfLineEnds(new File(app.getFilesDir(), "params.txt")));
		click(top(), R.id.buttonParamsClear);
		press(R.string.yes);
		assertEquals(0, rows().size());
		// Loading home brings back both params, with %x = 2.
		click(top(), R.id.buttonParamsLoad);
		type("home");
		press(R.string.ok);
		assertEquals(Arrays.asList("%who = World", "%x = 2"), rows());
	}

	@Test
	public void macroTypesTheValuesOfItsParams() throws Exception {
		grantStoragePermission();
		// <param> lines name the params a macro needs. %who is defined below, and %nobody never
		// is.
		file("Hi.txt", "<name>Hi", "<param>%who", "<type>Hi %who");
		file("No.txt", "<name>No", "<param>%nobody", "<type>%nobody");
		top();
		connect();
		click(top(), R.id.buttonMacroVariables);
		click(top(), R.id.buttonParamsAdd);
		type("%who", "Bob");
		press(R.string.ok);
		top().onBackPressed();
		toolbar("Hi", R.id.imageButtonMacroAction);
		waitMacro();
		assertEquals("Hi Bob", typedText(reports()));
		toolbar("No", R.id.imageButtonMacroAction);
		// An undefined param stops the run with a message naming it.
		assertTrue(shadowOf(shown()).getMessage().toString().contains("%nobody not defined"));
	}
}
