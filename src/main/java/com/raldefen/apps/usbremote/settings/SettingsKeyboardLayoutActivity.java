/*
 * Keyboard layout settings. Both layout lists are filled with the names and codes from
 * KeyboardLayout, and summaries show current values. A layout-switch shortcut is recorded through
 * the key-press editor dialog and stored as a label string made by KeyShortcutUtils.getLabels,
 * then decoded with getKey and getModifiers for the dialog and the summary. A warning appears when
 * typing speed is set to "0". Shared-preference changes are handled only while the activity is
 * resumed.
 */
package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.KeyPressMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorKeyDialogs;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorListener;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

public class SettingsKeyboardLayoutActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, MacroEditorListener {
	
	private SharedPreferences prefs;
	/**
	 * Looked up in onCreate before setShortcutSummary or addAction can use it.
	 */
	private Preference layoutswitchShortcutPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings_keyboard_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        layoutswitchShortcutPreference = findPreference("settings_keyboard_layout_switch_shortcut");        
        layoutswitchShortcutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
    			// Uses "None" when nothing is stored. The decoded bytes preset the dialog, which
    			// reports back to addAction.
    			String value = prefs.getString("settings_keyboard_layout_switch_shortcut", "None");
        		byte key = KeyShortcutUtils.getKey(value);
        		byte modifiers = KeyShortcutUtils.getModifiers(value);
        		MacroEditorKeyDialogs.getKeyPressActionEditor(SettingsKeyboardLayoutActivity.this, SettingsKeyboardLayoutActivity.this, null, modifiers, key).show();
            	return true;
            }
        });
        
    	ListPreference listPref = (ListPreference)findPreference("settings_keyboard_layout"); 
		// Names and codes pair by position. Both must be set before the setSummary calls below, so
		// that getEntry can map the stored code to its label.
		listPref.setEntries(KeyboardLayout.getLayoutNames(true));
    	listPref.setEntryValues(KeyboardLayout.getLayoutCodes());
		listPref = (ListPreference)findPreference("settings_keyboard_layout_secondary"); 
		listPref.setEntries(KeyboardLayout.getLayoutNames(true));
    	listPref.setEntryValues(KeyboardLayout.getLayoutCodes());	
		
    	SettingsHelper.setSummary(this, "settings_keyboard_layout");
    	SettingsHelper.setSummary(this, "settings_keyboard_layout_secondary");
    	SettingsHelper.setSummary(this, "settings_selected_keyboard_layout");   	
		
		// The shortcut gets its summary from setShortcutSummary rather than SettingsHelper,
		// because its value is a key label string.
		setShortcutSummary(prefs.getString("settings_keyboard_layout_switch_shortcut", "None"));
    	SettingsHelper.setSummary(this, "settings_typing_speed");	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("settings_typing_speed")) {
			// An unset speed reads as "1". Only "0" triggers the warning, which appears after the
			// new value is already saved.
			String value = sharedPreferences.getString("settings_typing_speed", "1");
			if (value.equals("0")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsKeyboardLayoutActivity.this);
				alert.setTitle(R.string.important);
				alert.setMessage(R.string.settings_general_typing_speed_warning);	
				alert.setNeutralButton(R.string.ok, null);
				alert.show();             	
			}
		}	
	    // Runs for every changed key, including typing speed after its warning.
	    SettingsHelper.setSummary(this, key);
	}
	
	private void setShortcutSummary(String value) {
		byte modifiers = KeyShortcutUtils.getModifiers(value);
		byte key = KeyShortcutUtils.getKey(value);
		// A value that decodes to no modifiers and no key is shown as "None". Anything else shows
		// its trimmed description.
		if ((modifiers == 0) && (key == 0)) {
			layoutswitchShortcutPreference.setSummary("None");
		} else {
			layoutswitchShortcutPreference.setSummary(KeyShortcutUtils.trimDescription(value));
		}
	}
	

	/**
	 * Required by MacroEditorListener. The shortcut changes only through addAction.
	 */
	@Override
	public void modifiedAction() {
	}

	@Override
	public void addAction(MacroAction ma) {
		// Only key-press actions are accepted. The single key is wrapped in a one-element array
		// for getLabels, and the resulting string is both saved and used for the summary.
		if (ma.getType() == MacroAction.KEYPRESS) {
			byte modifiers = ((KeyPressMacroAction)ma).getModifiers();
			byte[] keys = {((KeyPressMacroAction)ma).getKey()};
			String shortcutValue = KeyShortcutUtils.getLabels(modifiers, keys);
			SharedPreferences.Editor prefsEditor = prefs.edit();
		    prefsEditor.putString("settings_keyboard_layout_switch_shortcut", shortcutValue);
		    // apply() writes asynchronously. The summary uses the local string, so it does not
		    // wait for the write.
		    prefsEditor.apply();
		    setShortcutSummary(shortcutValue);
		}
	}

	/**
	 * No macro is edited on this screen, so the editor gets null.
	 */
	@Override
	public Macro getMacro() {
		return null;
	}
}
