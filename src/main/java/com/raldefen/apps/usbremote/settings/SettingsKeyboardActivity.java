/*
 * Top-level keyboard settings. The stored keyboard mode decides which of two sub-screens is
 * enabled: custom for "CUSTOM" and system for any other value. This is applied in onCreate and
 * again on each mode change while the activity is resumed, when the changed key's summary is also
 * refreshed.
 */
package com.raldefen.apps.usbremote.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raldefen.apps.usbremote.R;

public class SettingsKeyboardActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Exactly one of these two is enabled at a time, as set by manageKeyboardSubPrefs.
	 */
	Preference prefKeyboardCustom;
	Preference prefKeyboardSystem;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings_keyboard);
        
        prefKeyboardCustom = findPreference("settings_keyboard_custom");
        prefKeyboardSystem = findPreference("settings_keyboard_system");
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        manageKeyboardSubPrefs(sharedPref);
        
    	SettingsHelper.setSummary(this, "settings_keyboard_mode");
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
	
	
	private void manageKeyboardSubPrefs(SharedPreferences sharedPref) {
        // An unset mode counts as "CUSTOM". Any other stored string enables only the system entry.
        String type = sharedPref.getString("settings_keyboard_mode", "CUSTOM");
        if (type.equals("CUSTOM")) {
        	prefKeyboardCustom.setEnabled(true);
        	prefKeyboardSystem.setEnabled(false);
        } else {
        	prefKeyboardCustom.setEnabled(false);
        	prefKeyboardSystem.setEnabled(true);
        }
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a mode change toggles the sub-screens, but every changed key still gets its summary
		// refreshed.
		if (key.equals("settings_keyboard_mode")) {
			manageKeyboardSubPrefs(sharedPreferences);
		}
	    SettingsHelper.setSummary(this, key);
	}
}
