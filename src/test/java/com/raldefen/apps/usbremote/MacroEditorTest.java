package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.ParamMacroAction;
import com.raldefen.apps.usbremote.macro.StringMacroAction;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The macro editor, opened from the Macros tab: new macros, and existing ones through the preview. */
public class MacroEditorTest extends MacrosTestBase {

	private RecyclerView.ViewHolder holder(int flat) {
		RecyclerView rv = top().findViewById(R.id.recyclerView);
		return rv.findViewHolderForAdapterPosition(flat);
	}

	/** Taps a row; the rows are flat: an open action's buttons are the row below it. */
	private void tapRow(int flat) {
		holder(flat).itemView.performClick();
		idle();
	}

	/** Opens the action's row (if not open) and presses one of its buttons. */
	private void act(int index, int button) {
		// When the open row lies above the target, its button row sits in between, so the action
		// is one flat row lower. For example, with row 0 open, action 2 is flat row 3.
		int open = ReflectionHelpers.getField(top(), "selectedIndex");
		if (open != index) {
			tapRow(open >= 0 && open < index ? index + 1 : index);
		}
		// Once the action is open, its buttons are always the flat row just below it.
		holder(index + 1).itemView.findViewById(button).performClick();
		idle();
	}

	/** Taps the insert mark (the last row), picks the entries, fills the dialog's fields and presses OK. */
	private void add(Object[] picks, String... fields) {
		RecyclerView rv = top().findViewById(R.id.recyclerView);
		tapRow(rv.getAdapter().getItemCount() - 1);
		for (Object p : picks) {
			press(p);
		}
		type(fields);
		press(R.string.ok);
	}

	private void addText(String text) {
		add(new Object[] {R.string.macro_editor_action_type_title}, text);
	}

	private List<String> actions() {
		List<String> l = new ArrayList<>();
		for (MacroAction a : ((MacroEditorActivity) top()).getMacro().getActions()) {
			l.add(a.getContent());
		}
		return l;
	}

	private void newMacro(String name) {
		click(top(), R.id.buttonMacroNew);
		type(name);
		press(R.string.next);
	}

	private void newAppMacro() {
		top();
		row(appMemory());
		newMacro("Notes");
	}

	/** Android saves the screen's state as the app goes to the background. */
	private void saveState() {
		// The Bundle is thrown away. Only what the editor does while saving its state carries over
		// to visitVariables.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(top(), new Bundle());
	}

	/** Opens the Variables screen from the editor's menu and comes back: the stack starts the editor again. */
	private void visitVariables() {
		click(top(), R.id.buttonMacroEditorMore);
		press(R.string.macros_button_variables);
		top().onBackPressed();
		idle();
	}

	/** A finger swipes the row to the right, off the screen. */
	private void swipe(int flat) {
		RecyclerView rv = top().findViewById(R.id.recyclerView);
		View v = holder(flat).itemView;
		float y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// x starts at 2 and moves a fifth of the width per step, ending at twice the width.
			// With a width of 500, it goes 2, 102, …, 1002. The events are 20 ms apart.
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 2 + i * rv.getWidth() / 5f, y, 0);
			rv.dispatchTouchEvent(e);
			e.recycle();
			// The clock moves by the same 20 ms as the event times, so the helper sees the gesture
			// at its real speed.
			idleFor(20);
		}
		// This gives the swipe-out animation time to finish before the row is removed.
		idleFor(2000);
	}

	@Test
	public void newMacroIsBuiltAndSavedToAFile() throws Exception {
		grantStoragePermission();
		top();
		newMacro("Greet");
		addText("hi");
		add(new Object[] {R.string.macro_editor_action_delay_title});
		addText("you");
		act(0, R.id.imageButtomMacroItemEdit);
		type("hello");
		press(R.string.ok);
		act(1, R.id.imageButtomMacroItemDelete);
		// The delay was action 1 after the first edit, so only the two typed texts remain.
		assertEquals(Arrays.asList("<type>hello", "<type>you"), actions());
		click(top(), R.id.buttonMacroEditorSave);
		// The file is read with LF line ends, so the comparison does not depend on the line ends
		// the editor writes.
		assertEquals("<name>Greet\n<type>hello\n<type>you\n", readWithLfLineEnds(new File(MacroDataManager.PATH_MACROS + "Greet.txt")));
		// After saving there is nothing left to save, so the button is off.
		assertFalse(top().findViewById(R.id.buttonMacroEditorSave).isEnabled());
	}

	@Test
	public void testsOneActionOnTheDevice() throws Exception {
		grantStoragePermission();
		top();
		connect();
		newMacro("T");
		addText("ab");
		addText("cd");
		act(1, R.id.imageButtomMacroItemRun);
		waitMacro();
		assertEquals("cd", typedText(reports()));
	}

	@Test
	public void previewThenEditReordersAMacroFile() throws Exception {
		grantStoragePermission();
		File f = file("Two.txt", "<name>Two", "<type>first", "<type>second");
		toolbar("Two", R.id.imageButtonMacroEdit);
		assertEquals(Arrays.asList("Type: \"first\"", "Type: \"second\""), rows());
		click(top(), R.id.buttonPreviewMacroEdit);
		RecyclerView rv = top().findViewById(R.id.recyclerView);
		// a drag of the first row onto the second
		ItemTouchHelper.Callback drag = ReflectionHelpers.getField(top(), "touchCallback");
		// onMove is called directly instead of dragging, which swaps the first two actions.
		drag.onMove(rv, holder(0), holder(1));
		click(top(), R.id.buttonMacroEditorSave);
		assertEquals("<name>Two\n<type>second\n<type>first\n", readWithLfLineEnds(f));
	}

	@Test
	public void newMacroIsSavedToAppMemory() {
		newAppMacro();
		addText("n");
		// The second save must update the macro stored by the first, not add one.
		click(top(), R.id.buttonMacroEditorSave);
		addText("m");
		click(top(), R.id.buttonMacroEditorSave);
		List<Macro> stored = storedMacros();
		assertEquals(1, stored.size());
		assertEquals("Notes", stored.get(0).getName());
		assertEquals(2, stored.get(0).getActions().size());
	}

	/** Slip A3: started again by the stack, the editor forgot the macro's id and stored a second copy. */
	@Test
	public void editorKeepsTheAppMacroIdWhenStartedAgain() {
		newAppMacro();
		addText("a");
		click(top(), R.id.buttonMacroEditorSave);
		saveState();
		visitVariables();
		addText("b");
		click(top(), R.id.buttonMacroEditorSave);
		assertEquals(1, storedMacros().size());
	}

	/** Slip A4: the scratch copy was written once, so coming back brought the first snapshot. */
	@Test
	public void editorComesBackWithTheLatestWork() {
		grantStoragePermission();
		top();
		newMacro("W");
		addText("a");
		saveState();
		addText("b");
		saveState();
		visitVariables();
		assertEquals(Arrays.asList("<type>a", "<type>b"), actions());
	}

	/** A new label of a name already defined is refused, as a rename to it is: jumps and loops need one target. */
	@Test
	public void labelOfANameAlreadyDefinedIsRefused() {
		newAppMacro();
		Object[] label = {R.string.macro_editor_add_category_flow, R.string.macro_editor_action_define_label_title};
		add(label, "start");
		add(label, "start");
		// The second label with the same name is refused, so the list keeps only the first.
		assertEquals(Arrays.asList("<label>start"), actions());
		assertEquals(app.getString(R.string.macro_editor_error_already_defined), shadowOf(shown()).getMessage());
	}

	/** Slip A5: reading the app-private scratch copy needed the storage permission. */
	@Test
	public void editorComesBackWithoutStoragePermission() {
		newAppMacro();
		addText("a");
		saveState();
		visitVariables();
		assertEquals(Arrays.asList("<type>a"), actions());
	}

	/** Slip A6: with a row open, a swipe deleted the action below the swiped one. */
	@Test
	public void swipeDeletesOnlyWithNoRowOpen() {
		newAppMacro();
		for (String s : new String[] {"a", "b", "c", "d"}) {
			addText(s);
		}
		// Opening row 0 puts its button row at flat 1, so flat 2 is b.
		tapRow(0);
		swipe(2);
		assertEquals(Arrays.asList("<type>a", "<type>b", "<type>c", "<type>d"), actions());
		// Tapping row 0 again closes it, so flat 1 is b again and the swipe removes b.
		tapRow(0);
		swipe(1);
		assertEquals(Arrays.asList("<type>a", "<type>c", "<type>d"), actions());
	}

	/** Slip A19: the stored macro kept the params it had cached, so a param added in the editor was not filled in. */
	@Test
	public void paramAddedInTheEditorIsFilledInWhenTheMacroRuns() {
		defineParams("%a", "x", "%b", "y");
		storeMacro("P", new ParamMacroAction("%a"), new StringMacroAction("%a"));
		top();
		connect();
		row(appMemory());
		toolbar("P", R.id.imageButtonMacroAction);
		// This first run lets the stored macro cache its params, with only %a in use.
		waitMacro();
		toolbar("P", R.id.imageButtonMacroEdit);
		click(top(), R.id.buttonPreviewMacroEdit);
		add(new Object[] {R.string.macro_editor_add_category_param, R.string.macro_editor_action_type_param_title}, "%b");
		click(top(), R.id.buttonMacroEditorSave);
		top().onBackPressed();
		// Two backs leave the editor and then the preview.
		top().onBackPressed();
		toolbar("P", R.id.imageButtonMacroAction);
		waitMacro();
		// Param %a and the typed "%a" give x twice, and the %b added in the editor gives y.
		assertEquals("xxy", typedText(reports()));
	}
}
