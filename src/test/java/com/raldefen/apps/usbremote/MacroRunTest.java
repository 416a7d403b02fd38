/*
 * Runs one-file macros from the Macros tab's list and checks the actions that steer a run: pause
 * and jump dialogs, toast, beep and vibrate, loops, keyboard layout and speed. run() writes M.txt
 * with its name line first and taps its run button. Each test then waits for the macro to finish
 * and reads the HID reports back as typed text.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Macros run from the Macros tab's list, as the tab starts them: the actions that steer a run. */
public class MacroRunTest extends MacrosTestBase {

	/** Writes the macro M with these lines and taps its run button. */
	private void run(String... lines) throws Exception {
		String[] all = new String[lines.length + 1];
		all[0] = "<name>M";
		System.arraycopy(lines, 0, all, 1, lines.length);
		file("M.txt", all);
		// Setup runs only while main is still null, so a second run() in the same test reuses the
		// tab and the connection.
		if (main == null) {
			grantStoragePermission();
			top();
			connect();
		}
		toolbar("M", R.id.imageButtonMacroAction);
	}

	private void waitDialog() {
		waitFor(() -> shown() != null);
	}

	@Test
	public void pauseDialogContinuesOrStops() throws Exception {
		run("<type>a", "<pause>", "<type>b");
		waitDialog();
		assertEquals(app.getString(R.string.macro_exec_paused), shadowOf(shown()).getMessage());
		press(R.string.macro_exec_continue);
		waitMacro();
		assertEquals("ab", typedText(reports()));
		run("<type>a", "<pause>", "<type>b");
		waitDialog();
		press(R.string.macro_ui_stop);
		waitMacro();
		// Stop ends the run at the pause, so only the a before it is typed.
		assertEquals("a", typedText(reports()));
	}

	@Test
	public void jumpDialogGoesOnAtThePickedLabel() throws Exception {
		run("<type>a", "<jump>", "<type>b", "<label>end", "<type>c");
		waitDialog();
		press("end");
		waitMacro();
		assertEquals("ac", typedText(reports()));
	}

	@Test
	public void toastBeepAndVibrate() throws Exception {
		run("<toast>hello", "<beep>", "<vibrate>300");
		waitMacro();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void loopGoesBackToItsLabel() throws Exception {
		run("<label>top", "<type>a", "<loop>top 2", "<type>b");
		waitMacro();
		// a is typed once on the way down, then the loop goes back to top twice, giving aaa before
		// b.
		assertEquals("aaab", typedText(reports()));
	}

	@Test
	public void setLayoutAndSetSpeedApplyToTheActionsAfterThem() throws Exception {
		run("<type>y", "<set_layout>de-DE", "<type>y");
		waitMacro();
		// After the layout switch the same y is sent as another key, which reads back as z.
		assertEquals("yz", typedText(reports()));
		long start = System.currentTimeMillis();
		run("<set_speed>30", "<type>a");
		waitMacro();
		assertEquals("a", typedText(reports()));
		// 30 times the 10 ms after each of the two reports
		assertTrue(System.currentTimeMillis() - start >= 600);
	}
}
