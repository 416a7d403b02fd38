/*
 * Checks how TypeExternalActivity handles text that another app shares or opens, under the "type
 * with" preferences. Each test sets preferences, builds the activity from an ACTION_SEND or
 * ACTION_VIEW intent and drives it through the inherited helpers (setPref, waitConnected, click,
 * waitFor, idle). It then compares the HID reports captured by reports() with the expected lists,
 * or checks the text and toast shown. RaldeFenHID's static state and its sentReports list are the
 * shared state that the tests read.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.raldefen.api.basic.RaldeFenHID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Text another app shares is shown, typed on the PC and the screen closed, as the "type with" prefs say. */
public class TypeExternalTest extends AppTestBase {

	/**
	 * The reports expected for typing "Hi". Each of its two keys gives a press report followed by
	 * keyReport(0, 0), and the other tests take that zero report as the sign that no key is left
	 * down.
	 */
	private static final List<String> HI = Arrays.asList(keyReport(2, 0x0b), keyReport(0, 0), keyReport(0, 0x0c), keyReport(0, 0));

	/** Another app shares the text; Android starts the activity that takes it. */
	private TypeExternalActivity share(String text) {
		// The intent carries no component, so the test only passes if the manifest lets
		// TypeExternalActivity take a text/plain ACTION_SEND.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		ResolveInfo ri = app.getPackageManager().resolveActivity(send, 0);
		// The activity is built with the class that the package manager resolved, as Android would
		// start it.
		send.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		// setup() runs create, start and resume, so any auto-connect or auto-type the preferences
		// ask for begins here.
		TypeExternalActivity a = Robolectric.buildActivity(TypeExternalActivity.class, send).setup().get();
		assertEquals(text, text(a, R.id.textViewExternalContent));
		return a;
	}

	@Test
	public void sharedTextIsConnectedTypedAndClosed() {
		// Only auto-type is set; connecting and closing follow the other preferences' defaults,
		// which this test expects to be on.
		setPref("settings_typewith_autotype", true);
		TypeExternalActivity a = share("Hi");
		waitConnected();
		assertEquals(HI, reports());
		// The screen closes by itself once the text is typed.
		waitFor(a::isFinishing);
	}

	@Test
	public void withoutAutoPrefsTheButtonsConnectTypeAndCancel() {
		// With both preferences off, nothing happens until the buttons are pressed.
		setPref("settings_typewith_autoconnect", false);
		setPref("settings_typewith_autoclose", false);
		// Fifty "Hi"s make 100 characters, which is 50 × 4 = 200 reports. That is long enough for
		// the second click to cancel the typing midway.
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 50; i++) {
			longText.append("Hi");
		}
		TypeExternalActivity a = share(longText.toString());
		// Half a second with no auto-connect must leave the HID state at 0, and Type stays
		// disabled until a connection exists.
		idleFor(500);
		assertEquals(0, RaldeFenHID.getState());
		assertFalse(a.findViewById(R.id.buttonExternalType).isEnabled());
		click(a, R.id.buttonExternalConnect);
		waitConnected();
		// While typing runs, the same button turns into Cancel.
		click(a, R.id.buttonExternalType);
		assertEquals("Cancel", text(a, R.id.buttonExternalType));
		click(a, R.id.buttonExternalType);
		List<String> sent = reports();
		// Cancelling stops short of the 200 reports, but the last one sent is still a release, so
		// no key is left down.
		assertTrue(sent.size() < 200);
		assertEquals(HI.get(1), sent.get(sent.size() - 1));
		assertEquals("Type", text(a, R.id.buttonExternalType));
		// A second Type sends the whole text again, all 200 reports, and with auto-close off the
		// activity stays open.
		click(a, R.id.buttonExternalType);
		assertEquals(200, reports().size());
		idle();
		assertFalse(a.isFinishing());
	}

	/** Issue 31, find 8: leaving the screen mid-keystroke leaves no key down on the PC. */
	@Test
	public void leavingWhileTypingReleasesTheKeys() {
		setPref("settings_typewith_autotype", true);
		// The speed is slow enough that a single key stays down long enough to pause between its
		// press and its release.
		setPref("settings_typing_speed", "50");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi");
		ActivityController<TypeExternalActivity> c = Robolectric.buildActivity(TypeExternalActivity.class, send).setup();
		waitConnected();
		// Wait for the first report (the H press) so that the pause lands while the key is still
		// down.
		waitFor(() -> !RaldeFenHID.sentReports.isEmpty());	// H is down, for 500 ms
		c.pause();
		List<String> sent = reports();
		// The first report is the press and the last one is a release: pausing let go of the held
		// key.
		assertEquals(HI.get(0), sent.get(0));
		assertEquals(HI.get(1), sent.get(sent.size() - 1));
	}

	/** Issue 31, find 18: the connection the screen started ends while it is paused; back, the text is typed once. */
	@Test
	public void textIsTypedOnceWhenTheConnectionEndedWhilePaused() {
		setPref("settings_typewith_autotype", true);
		setPref("settings_typewith_autoclose", false);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi");
		ActivityController<TypeExternalActivity> c = Robolectric.buildActivity(TypeExternalActivity.class, send).setup();
		// The screen pauses before the connection it started comes up, so the connection event
		// arrives while it is paused.
		c.pause();
		waitConnected();
		c.resume();
		// Resuming must type the text exactly once, neither losing it nor typing it again.
		assertEquals(HI, reports());
	}

	@Test
	public void sharedAndOpenedFilesAreLoadedUpToTheLimit() throws Exception {
		// Reading a file under external storage needs the permission that the helper grants.
		grantStoragePermission();
		String dir = Environment.getExternalStorageDirectory() + "/Notes/";
		// write joins its lines with a newline, as the expected "Hi\nyou" shows.
		Uri hi = Uri.fromFile(new File(write(dir + "hi.txt", "Hi", "you")));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, hi);
		TypeExternalActivity a = Robolectric.buildActivity(TypeExternalActivity.class, send).setup().get();
		assertEquals("Hi\nyou", text(a, R.id.textViewExternalContent));
		// 210 lines of 100 characters each come to more than 21000 characters before separators,
		// which is over MAX_LENGTH, so loading stops and a toast reports the limit.
		String[] lines = new String[210];
		Arrays.fill(lines, "x".repeat(100));
		Uri big = Uri.fromFile(new File(write(dir + "big.txt", lines)));
		a = Robolectric.buildActivity(TypeExternalActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(big, "text/plain")).setup().get();
		assertEquals("Max length (" + TypeExternalActivity.MAX_LENGTH + "B) exceeded!", ShadowToast.getTextOfLatestToast());
		// The length of the text kept once loading stops at the limit.
		assertEquals(20704, text(a, R.id.textViewExternalContent).length());
	}
}
