/*
 * Robolectric tests that open each settings screen the way the app does and then change its
 * preferences. Screens are reached from the Settings tab's button and its sub-screen links, from a
 * long click on the mouse pad, or from the Text tab's menu. Each test then taps preferences,
 * answers the dialogs that open, and checks the stored shared-preference value, the shown summary
 * and the enabled state of dependent preferences. Helpers from the base class, such as opening a
 * tab, finding a started activity or pressing a dialog button, do the driving; fromSettings chains
 * two of them.
 */
package com.raldefen.apps.usbremote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.raldefen.apps.usbremote.AppTestBase;
import com.raldefen.apps.usbremote.MouseActivity;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.TextActivity;
import com.raldefen.apps.usbremote.TypeExternalActivity;
import com.raldefen.apps.usbremote.macro.PickMacroActivity;
import com.raldefen.apps.usbremote.macro.StringMacroAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Each settings screen, opened as the app opens it, changes its preferences. */
public class SettingsScreensTest extends AppTestBase {

	/**
	 * Finds a preference by the resolved text of a title resource among the direct children of the
	 * group only; nested groups are not searched. String.valueOf turns a null title into "null"
	 * instead of throwing. The first match wins, and no match fails the test with an
	 * AssertionError that names the missing title.
	 */
	private static Preference titled(PreferenceGroup g, int title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			if (g.getContext().getString(title).equals(String.valueOf(g.getPreference(i).getTitle()))) {
				return g.getPreference(i);
			}
		}
		throw new AssertionError("no preference " + g.getContext().getString(title));
	}

	/** The Settings tab's button opens the main settings screen; a link of it opens the sub-screen with this title. */
	private <T extends Activity> T fromSettings(int title, Class<T> screen) {
		click(tab("Settings"), R.id.buttonSettings);
		SettingsActivity s = startedActivity(SettingsActivity.class);
		// The link is found by its visible title, so the trailing startedActivity call returns
		// whichever sub-screen that link launched.
		tapPref(s, titled(s.getPreferenceScreen(), title));
		return startedActivity(screen);
	}

	@Test
	public void generalSettingsTabsChoiceRebuildsTheTabs() {
		click(tab("Settings"), R.id.buttonSettings);
		SettingsActivity s = startedActivity(SettingsActivity.class);
		// Before the change the tab widget holds nine tabs; removing Mouse from the choice leaves
		// eight.
		assertEquals(9, main.getTabWidget().getTabCount());
		tapPref(s, "settings_general_tabs");
		// Pressing Mouse only unticks it in the multi-choice list; nothing is stored until the
		// positive button is pressed.
		press("Mouse");
		pressButton(AlertDialog.BUTTON_POSITIVE);
		// The stored value lists the six remaining choices joined by "|", in order. The tab count
		// is eight, so two of the tabs are not governed by this preference.
		assertEquals("Keyboard|Numerical|Media|Text|Presentation|Macros", prefs().getString("settings_general_tabs", null));
		assertFalse(s.findPreference("settings_general_tabs").getSummary().toString().contains("Mouse"));
		assertEquals(8, main.getTabWidget().getTabCount());
	}

	@Test
	public void firstVisitShowsTheTabPositionAndKeepsTheMainWindow() {
		// The Text tab's activity is taken before settings opens, so assertSame can show that
		// opening settings leaves that same instance in place.
		TextActivity t = tab("Text");
		click(tab("Settings"), R.id.buttonSettings);
		SettingsActivity s = startedActivity(SettingsActivity.class);
		assertEquals("Top", s.findPreference("settings_tabs_position").getSummary());
		assertSame(t, tab("Text"));
	}

	@Test
	public void orientationIsChosenOnTheSettingsTabOnly() {
		click(tab("Settings"), R.id.buttonSettings);
		// findPreference returns null, which shows the orientation choice is absent from the main
		// settings screen.
		assertNull(startedActivity(SettingsActivity.class).findPreference("settings_general_orientation"));
	}

	@Test
	public void keyboardModeEnablesItsSubScreen() {
		SettingsKeyboardActivity k = fromSettings(R.string.layouts_keyboard, SettingsKeyboardActivity.class);
		assertTrue(k.findPreference("settings_keyboard_custom").isEnabled());
		tapPref(k, "settings_keyboard_mode");
		press("Phone keyboard");
		// The list stores its entry value, "SYSTEM", while the summary on the next check shows the
		// entry label.
		assertEquals("SYSTEM", prefs().getString("settings_keyboard_mode", null));
		assertEquals("Phone keyboard", k.findPreference("settings_keyboard_mode").getSummary());
		// The custom and system sub-screens depend on the mode; each is enabled only while its
		// mode is chosen.
		assertFalse(k.findPreference("settings_keyboard_custom").isEnabled());
		assertTrue(k.findPreference("settings_keyboard_system").isEnabled());
	}

	@Test
	public void customKeyboardPressModeAndMousepadOptions() {
		SettingsKeyboardActivity k = fromSettings(R.string.layouts_keyboard, SettingsKeyboardActivity.class);
		tapPref(k, "settings_keyboard_custom");
		SettingsKeybCustomActivity c = startedActivity(SettingsKeybCustomActivity.class);
		tapPref(c, "settings_keyboard_press_mode");
		press("Click (press and release on tap)");
		// Click mode is stored as "1". Allowing long clicks stays enabled only in this mode, and
		// picking press-and-hold disables it.
		assertEquals("1", prefs().getString("settings_keyboard_press_mode", null));
		assertTrue(c.findPreference("settings_keyboard_allow_long_click").isEnabled());
		tapPref(c, "settings_keyboard_press_mode");
		press("Press and hold (like a real keyboard)");
		assertFalse(c.findPreference("settings_keyboard_allow_long_click").isEnabled());
		tapPref(c, "settings_keyboard_show_mousepad");
		// Tapping the checkbox sets it to true, and turning it on also shows a dialog warning
		// about lag.
		assertTrue(prefs().getBoolean("settings_keyboard_show_mousepad", false));
		assertEquals(app.getString(R.string.settings_keyb_custom_text_lagwarning), shadowOf(shown()).getMessage());
	}

	@Test
	public void layoutScreenSetsLayoutSpeedAndSwitchShortcut() {
		SettingsKeyboardLayoutActivity l = fromSettings(R.string.layouts_pc_layout, SettingsKeyboardLayoutActivity.class);
		tapPref(l, "settings_keyboard_layout_secondary");
		press("German (Germany)");
		assertEquals("de-DE", prefs().getString("settings_keyboard_layout_secondary", null));
		tapPref(l, "settings_keyboard_layout_switch_shortcut");
		// The key dialog takes a key and a modifier. With Space and left Ctrl, the stored text is
		// "Ctrl + Space" with spaced plus signs, while the summary shows "Ctrl+Space".
		keyDialog("Space", "Ctrl (left)");
		assertEquals("Ctrl + Space", prefs().getString("settings_keyboard_layout_switch_shortcut", null));
		assertEquals("Ctrl+Space", l.findPreference("settings_keyboard_layout_switch_shortcut").getSummary());
		tapPref(l, "settings_typing_speed");
		press("Fastest (keys may be lost)");
		// The fastest speed is stored as "0", and choosing it shows a warning dialog.
		assertEquals("0", prefs().getString("settings_typing_speed", null));
		assertEquals(app.getString(R.string.settings_general_typing_speed_warning), shadowOf(shown()).getMessage());
	}

	@Test
	public void mouseScreenSetsModeRatioAndSensitivity() {
		MouseActivity m = tab("Mouse");
		// A long click on the mouse pad's configure view opens the mouse settings directly,
		// without going through the Settings tab.
		m.findViewById(R.id.viewMouseConfigure).performLongClick();
		SettingsMouseActivity s = startedActivity(SettingsMouseActivity.class);
		// The ratio applies only to touch-screen mode, so it starts disabled and becomes enabled
		// once that mode is picked.
		assertFalse(s.findPreference("settings_mouse_ratio").isEnabled());
		tapPref(s, "settings_mouse_mode");
		press("Touch screen");
		assertEquals("touchscreen", prefs().getString("settings_mouse_mode", null));
		assertEquals(app.getString(R.string.settings_mouse_mode_fw_warning), shadowOf(shown()).getMessage());
		assertTrue(s.findPreference("settings_mouse_ratio").isEnabled());
		tapPref(s, "settings_mouse_ratio");
		// The radio button is chosen by the start of its label, so the test does not depend on its
		// position in the dialog.
		for (RadioButton rb : views(shown().getWindow().getDecorView(), RadioButton.class)) {
			if (rb.getText().toString().startsWith("16:9")) {
				rb.performClick();
			}
		}
		pressButton(AlertDialog.BUTTON_POSITIVE);
		// The 0.001 tolerance shows the value is stored rounded rather than as 16/9. That ratio is
		// about 1.7778, which is 0.0022 away from 1.78, and the summary shows the same two
		// decimals.
		assertEquals(1.78f, prefs().getFloat("settings_mouse_ratio", 0), 0.001f);
		assertEquals("1.78", s.findPreference("settings_mouse_ratio").getSummary());
		tapPref(s, "settings_sensitivity_mouse");
		// Only the dialog's first SeekBar is moved; the positive button then stores its progress
		// as an int.
		views(shown().getWindow().getDecorView(), SeekBar.class).get(0).setProgress(80);
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(80, prefs().getInt("settings_sensitivity_mouse", 0));
		assertEquals("Current value: 80", s.findPreference("settings_sensitivity_mouse").getSummary());
	}

	@Test
	public void textScreenSetsTheActivationKeyword() {
		TextActivity t = tab("Text");
		click(t, R.id.buttonTextMore);
		// The more button opens a menu, and its settings item starts the text settings screen.
		press(R.string.text_action_settings);
		SettingsTextActivity s = startedActivity(SettingsTextActivity.class);
		// The keyword is only used with a keyword mode, so it stays disabled until "Before every
		// command" (stored as "every") is chosen.
		assertFalse(s.findPreference("settings_text_activation_keyword").isEnabled());
		tapPref(s, "settings_text_activation_keyword_mode");
		press("Before every command");
		assertEquals("every", prefs().getString("settings_text_activation_keyword_mode", null));
		assertTrue(s.findPreference("settings_text_activation_keyword").isEnabled());
		tapPref(s, "settings_text_activation_keyword");
		// The keyword is typed with leading and trailing spaces, and both the stored value and the
		// summary come out trimmed to "hey".
		type(" hey ");
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("hey", prefs().getString("settings_text_activation_keyword", null));
		assertEquals("hey", s.findPreference("settings_text_activation_keyword").getSummary());
	}

	@Test
	public void typeWithScreenDisablesAndEnablesSharing() {
		SettingsTypeWithActivity s = fromSettings(R.string.type_external_title_main, SettingsTypeWithActivity.class);
		// Turning sharing on or off changes the enabled state of this component in the package
		// manager, not just the preference.
		ComponentName typeWith = new ComponentName(app, TypeExternalActivity.class);
		tapPref(s, "settings_typewith_enable");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(typeWith));
		// The default of true makes this pass only if false was actually written; the check after
		// re-enabling uses a default of false for the same reason.
		assertFalse(prefs().getBoolean("settings_typewith_enable", true));
		assertFalse(s.findPreference("settings_typewith_autotype").isEnabled());
		assertEquals("Disabled", ShadowToast.getTextOfLatestToast());
		tapPref(s, "settings_typewith_enable");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(typeWith));
		assertTrue(prefs().getBoolean("settings_typewith_enable", false));
		assertTrue(s.findPreference("settings_typewith_autotype").isEnabled());
	}

	@Test
	public void quickShortcutsScreenHidesTheBar() {
		SettingsQuickShortcutsActivity q = fromSettings(R.string.pref_general_link_quick_shortcuts, SettingsQuickShortcutsActivity.class);
		tapPref(q, "settings_quickshortcuts_enabled");
		assertFalse(prefs().getBoolean("settings_quickshortcuts_enabled", true));
		// The main window is started again before the check, so the bar's visibility comes from a
		// freshly built window.
		startMain();
		assertEquals(View.GONE, main.findViewById(R.id.linearLayoutQuickShortcuts).getVisibility());
	}

	@Test
	public void editShortcutsScreenSetsAndClearsSlots() {
		SettingsQuickShortcutsActivity q = fromSettings(R.string.pref_general_link_quick_shortcuts, SettingsQuickShortcutsActivity.class);
		// This link is taken by its position among the screen's preferences, not by title.
		tapPref(q, q.getPreferenceScreen().getPreference(2));
		SettingsEditShortcutsActivity e = startedActivity(SettingsEditShortcutsActivity.class);
		tapPref(e, "quick_shortcut_2");
		keyDialog("C", "Ctrl (left)");
		assertEquals("Ctrl + C", prefs().getString("quick_shortcut_2", null));
		assertEquals("Ctrl+C", e.findPreference("quick_shortcut_2").getSummary());
		tapPref(e, "quick_shortcut_clear_all");
		// Clearing all slots asks for confirmation first. Afterwards each slot stores the text
		// "None" and shows the not-defined summary.
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("None", prefs().getString("quick_shortcut_2", null));
		assertEquals(app.getString(R.string.quickshortcuts_not_defined), e.findPreference("quick_shortcut_2").getSummary());
	}

	@Test
	public void editMacrosScreenBindsAPickedMacro() {
		// The stored macro's id is what the slot should end up holding, as a string.
		long id = storeMacro("Hello", new StringMacroAction("hi"));
		SettingsQuickShortcutsActivity q = fromSettings(R.string.pref_general_link_quick_shortcuts, SettingsQuickShortcutsActivity.class);
		tapPref(q, q.getPreferenceScreen().getPreference(3));
		SettingsEditMacrosActivity e = startedActivity(SettingsEditMacrosActivity.class);
		tapPref(e, "quick_macro_1");
		// The editor starts the picker for a result; the picker is built from that same intent so
		// it sees the same request.
		ShadowActivity.IntentForResult asked = shadowOf(e).getNextStartedActivityForResult();
		PickMacroActivity pick = Robolectric.buildActivity(PickMacroActivity.class, asked.intent).setup().get();
		ListView list = pick.findViewById(R.id.ListViewMacroPicker);
		// The picker's list fills in later, so each step polls until the adapter is present, and
		// later until it holds two rows.
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, 0, 0);	// app memory
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The second row of the opened source is the macro stored above.
		list.performItemClick(null, 1, 0);
		assertTrue(pick.isFinishing());
		// The test runs both activities itself, so it hands the picker's result code and intent
		// back to the editor by hand.
		shadowOf(e).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals(String.valueOf(id), prefs().getString("quick_macro_1", null));
		// Besides the id, the slot keeps the macro's name under a parallel key, and the summary
		// shows that name.
		assertEquals("Hello", prefs().getString("quick_macro_name_1", null));
		assertEquals("Hello", e.findPreference("quick_macro_1").getSummary());
	}
}
