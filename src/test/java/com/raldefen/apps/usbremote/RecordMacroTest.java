/*
 * Drives the macro recorder from MacrosActivity. startRecorder() grants storage, connects, creates
 * a named macro with the text recorder and starts recording. The tests then press buttons on the
 * Media and Keyb tabs. They check the file written under MacroDataManager.PATH_MACROS and the
 * screen that follows. The file holds a name line, then one tagged line per recorded action.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;

import com.android.internal.view.menu.MenuBuilder;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The recorder: a new macro recorded from the other tabs, saved, previewed and edited. */
public class RecordMacroTest extends MacrosTestBase {

	private void startRecorder(String name) {
		grantStoragePermission();
		top();
		connect();
		click(top(), R.id.buttonMacroNew);
		type(name);
		press(R.string.macro_text_recorder);
		press(R.string.next);
		click(top(), R.id.buttonMacroStart);
	}

	/** Picks an item of the recorder's options menu. */
	private void menu(String title) {
		RecordMacroActivity rec = top();
		// The options menu is built here from onCreateOptionsMenu and the item is dispatched
		// directly. Every item whose title matches is selected, and a title that matches no item
		// does nothing.
		Menu menu = new MenuBuilder(rec);
		rec.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				rec.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
	}

	@Test
	public void recordsFromOtherTabsThenPreviewsAndEdits() throws Exception {
		startRecorder("Rec");
		assertEquals(app.getString(R.string.record_macro_text_recording_started), ShadowToast.getTextOfLatestToast());
		click(tab("Media"), R.id.buttonPlay);
		tap(tab("Keyb"), R.id.buttonH);
		click(top(), R.id.buttonMacroStop);
		// The tap on H gives a press line and an empty <keyboard> release line, and Play gives a
		// single consumer line.
		assertEquals("<name>Rec\n<consumer>play\n<keyboard>H\n<keyboard>\n", readWithLfLineEnds(new File(MacroDataManager.PATH_MACROS + "Rec.txt")));
		// Yes opens the preview, whose first row is the recorded Play.
		press(R.string.yes);
		assertEquals("Media Action: Play/Pause", rows().get(0));
		click(top(), R.id.buttonPreviewMacroEdit);
		// There are three actions: consumer play, key H and the release.
		assertEquals(3, ((MacroEditorActivity) top()).getMacro().getActions().size());
	}

	@Test
	public void pausedRecordingTakesNoInputAndTheMenuAddsADelay() throws Exception {
		startRecorder("P");
		click(top(), R.id.buttonMacroPause);
		// Play pressed while paused is not recorded, so the file holds only the added delay and
		// the Play pressed after resuming.
		click(tab("Media"), R.id.buttonPlay);
		click(top(), R.id.buttonMacroStart);
		menu("Add 1sec delay");
		click(tab("Media"), R.id.buttonPlay);
		click(top(), R.id.buttonMacroStop);
		// No skips the preview and returns to MacrosActivity.
		press(R.string.no);
		assertEquals("<name>P\n<delay>1000\n<consumer>play\n", readWithLfLineEnds(new File(MacroDataManager.PATH_MACROS + "P.txt")));
		assertTrue(top() instanceof MacrosActivity);
	}

	@Test
	public void aNewRecorderOpensWithSyncTicked() {
		startRecorder("S");
		assertTrue(((CheckBox) top().findViewById(R.id.checkBoxRecordingSync)).isChecked());
	}

	@Test
	public void backIsRefusedWhileRecordingAndClosesTheStoppedRecorder() throws Exception {
		startRecorder("B");
		top().onBackPressed();
		// While recording, Back only shows a toast. After Stop it closes the recorder.
		assertEquals(app.getString(R.string.record_macro_text_in_progress), ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof RecordMacroActivity);
		click(top(), R.id.buttonMacroStop);
		top().onBackPressed();
		assertTrue(top() instanceof MacrosActivity);
	}
}
