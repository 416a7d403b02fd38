/*
 * Drives the Text tab on a connected MainActivity, covering typing, real-time mirroring, erase,
 * clear with undo, cancel, clipboard, speech, barcode scan, the full-screen editor and spoken
 * commands. open() turns the given boolean prefs on before the tab opens. pc() adds each batch of
 * reports to one running list and replays all of them through typedText. As a result, each check
 * is of the whole text an editor on the PC would hold, with erasures applied. Results of
 * activities the tab starts are read from the recorded request and delivered by hand through
 * deliverResult.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.EditText;

import com.raldefen.apps.usbremote.host.StartApp;
import com.raldefen.apps.usbremote.macro.MacroDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Text tab's jobs, and its slips G1-G4 and G8 (issue 13). */
public class TextTabTest extends AppTestBase {

	/**
	 * Left Ctrl (modifier 1) with 'c' (usage 6).
	 */
	private static final String CTRL_C = keyReport(1, 6);
	/**
	 * The action of the barcode scanner request the tab starts.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	private TextActivity text;
	private EditText field;
	/** All reports the PC has had in this test. */
	private final List<String> sentToPc = new ArrayList<String>();

	/** Turns these prefs on, connects and opens the Text tab. */
	private void open(String... on) {
		for (String key : on) {
			setPref(key, true);
		}
		text = connectedTab("Text");
		field = (EditText) text.findViewById(R.id.editTextText);
	}

	private String field() {
		return field.getText().toString();
	}

	/** The text of an editor on the PC once these reports reach it too. */
	private String pc(List<String> reports) {
		// The list only grows, so an erase that shows "" proves the backspaces undid all earlier
		// characters.
		sentToPc.addAll(reports);
		return typedText(sentToPc);
	}

	private void menu(int item) {
		click(text, R.id.buttonTextMore);
		pick(item);
	}

	private IntentForResult asked() {
		// Returns null when no activity was started for a result; the mass-scan test relies on
		// this.
		return shadowOf(app).getNextStartedActivityForResult();
	}

	@Test
	public void typeButtonTypesTheField() {
		open();
		field.setText("Hi you");
		click(text, R.id.buttonTextType);
		assertEquals("Hi you", pc(reports()));
	}

	@Test
	public void realTimeModeTypesEachEdit() {
		open();
		click(text, R.id.toggleButtonTextMode);
		assertTrue(prefs().getBoolean("settings_text_type_realtime", false));
		field.setText("hello");
		field.setText("help");
		// Going from "hello" to "help" leaves "help" on the PC, so each edit is mirrored as a
		// correction.
		assertEquals("help", pc(reports()));
	}

	@Test
	public void eraseTakesBackWhatWasTyped() {
		open();
		field.setText("abc");
		click(text, R.id.buttonTextType);
		assertEquals("abc", pc(reports()));
		click(text, R.id.buttonTextErase);
		assertEquals("", pc(reports()));
	}

	@Test
	public void clearEmptiesTheFieldAndUndoBringsItBackFor5s() {
		open();
		Button clear = (Button) text.findViewById(R.id.buttonTextClear);
		field.setText("abc");
		// The first click empties the field and turns the button into Undo. The second restores
		// the text. The third clears again, and after 5 seconds the button is back to Clear.
		clear.performClick();
		assertEquals("", field());
		assertEquals(app.getString(R.string.undo), clear.getText().toString());
		clear.performClick();
		assertEquals("abc", field());
		clear.performClick();
		idleFor(5000);
		assertEquals(app.getString(R.string.clear), clear.getText().toString());
	}

	@Test
	public void typeButtonCancelsLongTyping() {
		open();
		// 52 letters are long enough that typing is still running when the button, now Cancel, is
		// pressed again.
		String s = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		field.setText(s);
		Button type = (Button) text.findViewById(R.id.buttonTextType);
		type.performClick();
		assertEquals(app.getString(R.string.cancel), type.getText().toString());
		type.performClick();
		assertEquals(app.getString(R.string.type), type.getText().toString());
		List<String> r = reports();
		String typed = pc(r);
		// Only a strict prefix reached the PC, and the last report is a release, so no key stays
		// held.
		assertTrue(typed, typed.length() < s.length() && s.startsWith(typed));
		assertEquals("HID keyboard mod=00 keys=00 00 00 00 00 00", r.get(r.size() - 1));
	}

	@Test
	public void clipboardIsPutInTheFieldAndTyped() {
		// With autotype on, the clipboard text is both put in the field and typed.
		open("settings_text_autotype");
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "from clip"));
		// Menu items used by these tests: 0 clipboard, 1 speech, 2 scan, 3 full-screen editor.
		menu(0);
		assertEquals("from clip", field());
		assertEquals("from clip", pc(reports()));
	}

	@Test
	public void speechAndBarcodeResultsAreTyped() throws Exception {
		open("settings_text_type_realtime");
		menu(1);
		IntentForResult asked = asked();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		deliverResult(text, asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("hello world", "yellow world"))));
		// Of the two recognition results, only the first is typed.
		assertEquals("hello world", pc(reports()));
		StartApp.installApps(app);
		menu(2);
		asked = asked();
		assertEquals(SCAN, asked.intent.getAction());
		deliverResult(text, asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381"));
		assertEquals("4006381", field());
		// The scanned code replaces the field, but on the PC it is typed after the earlier text.
		assertEquals("hello world4006381", pc(reports()));
	}

	@Test
	public void fullScreenEditorReplacesTheField() {
		open();
		field.setText("draft");
		menu(3);
		IntentForResult asked = asked();
		EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, asked.intent).setup().get();
		EditText big = (EditText) edit.findViewById(R.id.editText1);
		assertEquals("draft", big.getText().toString());
		big.setText("final text");
		// Back in the editor sets the result carrying the edited text, which replaces the field.
		edit.onBackPressed();
		deliverResult(text, asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("final text", field());
	}

	@Test
	public void spokenCommandWordRunsItsAction() {
		open("settings_text_type_realtime", "settings_text_dictation_mode", "settings_text_speech_commands");
		field.setText("hello");
		field.setText("hello copy");
		List<String> r = reports();
		// Once the Ctrl+C report is removed, the rest leave "hello" on the PC, and the field is
		// emptied.
		assertTrue(r.remove(CTRL_C));
		assertEquals("hello", pc(r));
		assertEquals("", field());
		// The toast ends with the command word.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("copy"));
	}

	@Test
	public void commandFileRunsAMacroFile() throws Exception {
		grantStoragePermission();
		write(MacroDataManager.PATH_MACROS + "hello.txt", "<name>Hello", "<param>%who", "<type>Hello %who");
		defineParams("%who", "Bob");
		// The macro takes a %who param, defined as Bob. The command file maps "greet" to running
		// hello.txt, with the file mode set to both.
		write(SpeechCommandsManager.PATH_SPEECH_COMMANDS, "# mine", "greet<speech_run_macro>hello.txt");
		setPref("settings_text_command_file_mode", "both");
		open("settings_text_type_realtime", "settings_text_dictation_mode", "settings_text_speech_commands");
		field.setText("greet");
		waitMacro();
		// %who is replaced by Bob when the macro types.
		assertEquals("Hello Bob", typedText(reports()));
	}

	/** G1 */
	@Test
	public void commandWordAloneRuns() {
		open("settings_text_type_realtime", "settings_text_dictation_mode", "settings_text_speech_commands");
		field.setText("copy");
		assertTrue(reports().contains(CTRL_C));
		assertEquals("", field());
	}

	/** G2: the PC's text follows the field after edits in the middle, and erase and an emptied field remove all of it. */
	@Test
	public void realTimeEditsInTheMiddleKeepThePCText() {
		open("settings_text_type_realtime");
		// Inserting X in the middle and then removing it leaves the PC at "abcdef".
		field.setText("abcdef");
		field.setText("abXcdef");
		field.setText("abcdef");
		assertEquals("abcdef", pc(reports()));
		field.setText("abXcdef");
		click(text, R.id.buttonTextErase);
		assertEquals("", pc(reports()));
		field.setText("abcdef");
		field.setText("abXcdef");
		// Emptying the field erases everything from the PC too.
		field.setText("");
		assertEquals("", pc(reports()));
	}

	/** G3 */
	@Test
	public void massScanEndsWhenTheScannerIsCancelled() throws Exception {
		open("settings_text_massscan");
		StartApp.installApps(app);
		menu(2);
		// In mass-scan mode, a result fills the field and starts another scan. Cancelling that
		// scan ends the loop, so no further request is made.
		deliverResult(text, asked(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "42"));
		assertEquals("42", field());
		IntentForResult again = asked();
		assertEquals(SCAN, again.intent.getAction());
		deliverResult(text, again, Activity.RESULT_CANCELED, null);
		assertNull(asked());
	}

	/** G4 */
	@Test
	public void undoRightAfterTheFirstPhrase() {
		open("settings_text_type_realtime", "settings_text_dictation_mode", "settings_text_speech_commands");
		field.setText("hello");
		assertEquals("hello", pc(reports()));
		// Undo right after the first phrase removes it from both the field and the PC.
		field.setText("hello undo");
		assertEquals("", field());
		assertEquals("", pc(reports()));
	}

	/** Issue 31, find 4: cancel as the first word runs alone, as it does after other words. */
	@Test
	public void cancelAsTheFirstWordRunsAlone() {
		open("settings_text_type_realtime", "settings_text_dictation_mode", "settings_text_speech_commands");
		field.setText("cancel paste");
		// No Ctrl+V (modifier 1, usage 0x19) is sent, and the field is emptied.
		assertFalse(reports().contains(keyReport(1, 0x19)));
		assertEquals("", field());
	}

	/** G8 */
	@Test
	public void commandsWorkRightAfterSwitchingThemOn() {
		open("settings_text_type_realtime", "settings_text_dictation_mode");
		// Turning commands on with the toggle takes effect at once, without reopening the tab.
		click(text, R.id.toggleButtonCommands);
		field.setText("hello copy");
		assertTrue(reports().contains(CTRL_C));
	}
}
