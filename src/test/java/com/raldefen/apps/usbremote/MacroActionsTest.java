/*
 * Checks macro actions as lines of a macro file: read and filled in for a run by MacroService, and
 * shown, edited and saved by MacroEditorActivity. The run test starts the service on the file and
 * compares the HID reports it sent. The editor tests open the file through the Macros tab's
 * preview and its Edit button, change rows through the RecyclerView and compare the saved text,
 * whose lines end in CRLF.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Macro actions as files hold them: read for a run, shown and saved by the editor. */
public class MacroActionsTest extends AppTestBase {

	@Before
	public void allowFiles() {
		// Every test writes or reads files under MacroDataManager.PATH_MACROS, so the permission
		// is granted before each one.
		grantStoragePermission();
	}

	@Test
	public void paramLinesWithBlanksDefineTheirParams() throws Exception {
		// The blank after the first param tag and the trailing text after the second must not stop
		// %a and %b from being defined, so the type line can fill in both.
		String f = write(MacroDataManager.PATH_MACROS + "p.txt", "<name>p", "<param> %a", "<param>%b c", "<type>%a%b");
		defineParams("%a", "x", "%b", "y");
		connect();
		startMacroService(new Intent(app, MacroService.class).putExtra(MacroService.KEY_ACTION, "MACRO_FILE").putExtra(MacroService.KEY_PARAM, f));
		// at the end of the macro the service lets go of the mouse buttons
		waitForReport("HID mouse buttons=00 x=0 y=0 wheel=0");
		// Key releases are filtered out, so the list holds one press each for x and y, then the
		// mouse-button release.
		assertEquals(List.of("HID keyboard mod=00 keys=1b 00 00 00 00 00", "HID keyboard mod=00 keys=1c 00 00 00 00 00",
				"HID mouse buttons=00 x=0 y=0 wheel=0"), reportsWithoutKeyReleases());
	}

	/** Opens the file in the editor the way the Macros tab does: its preview, then Edit. */
	private MacroEditorActivity editor(String... lines) throws Exception {
		String f = write(MacroDataManager.PATH_MACROS + "e.txt", lines);
		ActivityStack stack = (ActivityStack) tab("Macros").getParent();
		stack.push("PreviewMacroActivity", new Intent(stack, PreviewMacroActivity.class).putExtra("EXTRA_MACRO_PATH", f));
		idle();
		click(stack.getCurrentActivity(), R.id.buttonPreviewMacroEdit);
		return (MacroEditorActivity) stack.getCurrentActivity();
	}

	private static TextView row(MacroEditorActivity e, int n) {
		// n is a child view index, so it matches an action's index only while no row is expanded;
		// rows start at the first action, not at the name line.
		return (TextView) ((ViewGroup) ((RecyclerView) e.findViewById(R.id.recyclerView)).getChildAt(n)).findViewById(R.id.textViewMacroActionPreview);
	}

	/** Expands row n and presses one of its buttons. */
	private static void rowButton(MacroEditorActivity e, int n, int id) {
		((RecyclerView) e.findViewById(R.id.recyclerView)).getChildAt(n).performClick();
		idle();
		click(e, id);
	}

	private static String saved() throws Exception {
		return read(MacroDataManager.PATH_MACROS + "e.txt");
	}

	@Test
	public void jumpKeepsItsLabelsWhenSaved() throws Exception {
		MacroEditorActivity e = editor("<name>e", "<label>top", "<type>a", "<jump>top");
		assertEquals("Jump to label(s): top", row(e, 2).getText().toString());
		rowButton(e, 1, R.id.imageButtomMacroItemDelete);
		click(e, R.id.buttonMacroEditorSave);
		assertEquals("<name>e\r\n<label>top\r\n<jump>top\r\n", saved());
	}

	@Test
	public void loopEditorRefusesAnEmptyCount() throws Exception {
		MacroEditorActivity e = editor("<name>e", "<label>top", "<loop>top 2");
		rowButton(e, 1, R.id.imageButtomMacroItemEdit);
		ViewGroup fields = (ViewGroup) dialogView().getChildAt(0);
		EditText count = (EditText) fields.getChildAt(fields.getChildCount() - 1);
		count.setText("");
		pressButton(DialogInterface.BUTTON_POSITIVE);
		// An empty count is refused with the out-of-range toast and the dialog stays open, so the
		// second OK is needed to keep 3.
		assertEquals(app.getString(R.string.macro_editor_error_out_of_range), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		count.setText("3");
		pressButton(DialogInterface.BUTTON_POSITIVE);
		click(e, R.id.buttonMacroEditorSave);
		assertEquals("<name>e\r\n<label>top\r\n<loop>top 3\r\n", saved());
	}
}
