/*
 * Checks the main window and the Settings tab through AppTestBase helpers. Prefs are set before or
 * after startMain(), buttons are clicked, and the test reads the tabs, requested orientation,
 * prefs, HID reports, toasts and dialogs that follow. Several tests restart the window with
 * startMain() to prove a choice is kept. They reset ShadowDialog between starts, so a later null
 * check sees only dialogs from the new start.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroDataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The main window's tabs and the Settings tab: connection, orientation, layouts, autoexec, help and tips. */
public class MainWindowTest extends AppTestBase {

	@Test
	public void tabsFollowTheTabsPrefAndTheKeyboardMode() {
		// Two tabs in the pref plus Settings make three, and SYSTEM mode puts
		// SystemKeyboardActivity on Keyb.
		prefs().edit().putString("settings_general_tabs", "Keyboard|Media").putString("settings_keyboard_mode", "SYSTEM").commit();
		startMain();
		assertEquals(3, main.getTabWidget().getTabCount());
		assertEquals("Settings", main.getTabHost().getCurrentTabTag());
		assertTrue(tab("Keyb") instanceof SystemKeyboardActivity);
		assertTrue(tab("Media") instanceof MediaActivity);
		// Switching the mode to CUSTOM after start is picked up once the looper runs, without a
		// restart.
		prefs().edit().putString("settings_keyboard_mode", "CUSTOM").commit();
		idle();
		assertTrue(tab("Keyb") instanceof KeyboardActivity);
	}

	@Test
	public void textTabKeepsItsTextWhenTheTabBarMoves() {
		((EditText) tab("Text").findViewById(R.id.editTextText)).setText("kept");
		setPref("settings_tabs_position", "1");
		idle();
		main = MainActivity.instance;	// the window re-created itself
		assertEquals("kept", text(tab("Text"), R.id.editTextText));
	}

	@Test
	public void connectButtonConnectsCancelsAndDisconnects() {
		ConfigurationActivity s = tab("Settings");
		assertEquals("Connect", text(s, R.id.buttonShowKeyboard));
		// The first click starts connecting, giving state 2 and a Cancel label; a second click
		// cancels back to state 0.
		click(s, R.id.buttonShowKeyboard);
		assertEquals(2, RaldeFenHID.getState());
		assertEquals("Cancel", text(s, R.id.buttonShowKeyboard));
		click(s, R.id.buttonShowKeyboard);
		assertEquals(0, RaldeFenHID.getState());
		assertEquals("Connect", text(s, R.id.buttonShowKeyboard));
		click(s, R.id.buttonShowKeyboard);
		// Once connected the label becomes Disconnect and the switch layout button is enabled;
		// disconnecting disables it again.
		waitConnected();
		assertEquals("Disconnect", text(s, R.id.buttonShowKeyboard));
		assertTrue(s.findViewById(R.id.buttonSwitchPCLayout).isEnabled());
		click(s, R.id.buttonShowKeyboard);
		assertEquals(0, RaldeFenHID.getState());
		assertEquals("Connect", text(s, R.id.buttonShowKeyboard));
		assertFalse(s.findViewById(R.id.buttonSwitchPCLayout).isEnabled());
	}

	@Test
	public void orientationRadioLocksTheWindowAndIsKept() {
		ConfigurationActivity s = tab("Settings");
		click(s, R.id.radioButtonOrientationLandscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertEquals("LANDSCAPE", prefs().getString("settings_general_orientation", null));
		// A fresh start reads LANDSCAPE from the pref and locks the window again.
		startMain();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}

	/** The tab's views have no background of their own: they lie on the main window's. */
	@Test
	public void settingsTabLabelsStandOutFromTheWindow() {
		ConfigurationActivity s = tab("Settings");
		TypedArray window = main.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		float label = Color.luminance(((TextView) s.findViewById(R.id.radioButtonOrientationAuto)).getCurrentTextColor());
		// Luminance runs from 0 to 1, so a gap above 0.5 demands strong contrast between the label
		// and the window background.
		assertTrue(Math.abs(label - Color.luminance(window.getColor(0, 0))) > 0.5f);
	}

	@Test
	public void layoutRadioSelectsTheLayoutTheScreensTypeWith() {
		prefs().edit().putString("settings_keyboard_layout_secondary", "de-DE").commit();
		ConfigurationActivity s = tab("Settings");
		// The secondary radio's label is the layout name taken from the pref.
		assertEquals("de-DE", text(s, R.id.radioButtonLayoutSecondary));
		click(s, R.id.radioButtonLayoutSecondary);
		assertEquals("SECONDARY", prefs().getString("settings_selected_keyboard_layout", null));
		// Selecting a radio stores its slot. getKeyboardLayout then returns the same layout object
		// that KeyboardLayout.getLayout gives for that name.
		assertSame(KeyboardLayout.getLayout("de-DE"), USBRemoteUtils.getKeyboardLayout(prefs()));
		click(s, R.id.radioButtonLayoutPrimary);
		assertEquals("PRIMARY", prefs().getString("settings_selected_keyboard_layout", null));
		assertSame(KeyboardLayout.getLayout("en-US"), USBRemoteUtils.getKeyboardLayout(prefs()));
	}

	@Test
	public void switchLayoutButtonAsksForTheShortcutThenSendsIt() {
		ConfigurationActivity s = tab("Settings");
		connect();
		click(s, R.id.buttonSwitchPCLayout);
		// With no shortcut stored, the first click opens the key dialog. Picking left Alt and left
		// Shift stores Alt + Shift and sends nothing.
		keyDialog(null, "Alt (left)", "Shift (left)");
		assertEquals("Alt + Shift", prefs().getString("settings_keyboard_layout_switch_shortcut", null));
		assertEquals(" Alt+Shift ", text(s, R.id.buttonSwitchPCLayout));
		assertEquals(0, reports().size());
		// Now the click sends the shortcut. Modifier 06 is left Shift (02) plus left Alt (04) in
		// HID modifier bits, followed by a release.
		click(s, R.id.buttonSwitchPCLayout);
		assertEquals(Arrays.asList("HID keyboard mod=06 keys=00 00 00 00 00 00", "HID keyboard mod=00 keys=00 00 00 00 00 00"), reports());
	}

	@Test
	public void autoexecMacroRunsOnConnect() throws Exception {
		grantStoragePermission();
		// The autoexec file types ok.
		write(MacroDataManager.AUTOEXEC_PATH, "<name>autoexec", "<type>ok");
		ConfigurationActivity s = tab("Settings");
		// the box shows from the next resume on
		tab("Media");
		tab("Settings");
		CheckBox box = s.findViewById(R.id.checkBoxAutoexec);
		assertTrue(box.isShown());
		// Ticking the box and then connecting runs the autoexec macro; idleFor(500) lets looper
		// time pass before waitMacro.
		click(s, R.id.checkBoxAutoexec);
		click(s, R.id.buttonShowKeyboard);
		idleFor(500);
		waitMacro();
		// 0x12 and 0x0e are the HID keyboard usages of o and k, each followed by a release.
		assertEquals(Arrays.asList("HID keyboard mod=00 keys=12 00 00 00 00 00", "HID keyboard mod=00 keys=00 00 00 00 00 00",
				"HID keyboard mod=00 keys=0e 00 00 00 00 00", "HID keyboard mod=00 keys=00 00 00 00 00 00"), reports());
		assertEquals(app.getString(R.string.configuration_text_autoexec), ShadowToast.getTextOfLatestToast());
		// After the macro runs, the box is cleared and disabled.
		assertFalse(box.isChecked());
		assertFalse(box.isEnabled());
	}

	@Test
	public void helpButtonOpensHelpWithChangelogAndWebPages() {
		ConfigurationActivity s = tab("Settings");
		click(s, R.id.buttonWeb);
		HelpActivity help = startedActivity(HelpActivity.class);
		click(help, R.id.buttonHelpChangelog);
		// Changelog opens an alert whose message begins with the version 1.0 notes, and Getting
		// Started fires a view intent.
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Version 1.0"));
		click(help, R.id.buttonHelpGettingStarted);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void changeLogShowsOnceAfterAnUpdate() {
		// Setting versionName to 2.0 makes this start show the change log.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
		startMain();
		assertEquals("Change log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		pressButton(AlertDialog.BUTTON_POSITIVE);
		// After OK and a reset, a second start shows no dialog, so the log shows once.
		ShadowDialog.reset();
		startMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void tipShowsOncePerScreenUntilAllAreDisabled() {
		prefs().edit().putBoolean("settings_show_tips", true).commit();
		startMain();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tips_title), shadowOf(tip).getTitle());
		assertTrue(shadowOf(tip).getMessage().toString().startsWith(app.getString(R.string.tip_general)));
		// Negative closes this tip. The restarted window shows none, yet the Media screen still
		// shows its own.
		pressButton(AlertDialog.BUTTON_NEGATIVE);
		ShadowDialog.reset();
		startMain();
		assertNull(ShadowDialog.getLatestDialog());
		tab("Media");
		tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(tip).getMessage().toString().startsWith(app.getString(R.string.tip_media)));
		// Positive turns settings_show_tips off, so the Mouse screen then shows no tip.
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean("settings_show_tips", true));
		ShadowDialog.reset();
		tab("Mouse");
		assertNull(ShadowDialog.getLatestDialog());
	}
}
