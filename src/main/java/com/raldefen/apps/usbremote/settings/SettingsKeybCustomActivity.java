/*
 * Custom-keyboard settings screen. It enables the long-click option only for press mode "1", shows
 * a warning whenever the mousepad option changes, and keeps the summaries of several preferences
 * in line with their values. Initial state and summaries are set in onCreate. While the activity
 * is resumed it also listens for shared-preference changes and refreshes the summary of any
 * changed key.
 */
package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import com.raldefen.apps.usbremote.R;

public class SettingsKeybCustomActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * Enabled or disabled only by keyboardModeChanged. It must be looked up before that method
	 * first runs.
	 */
	private Preference prefLongClick;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings_keyb_custom);
        
        prefLongClick = findPreference("settings_keyboard_allow_long_click"); 
        
        // Only press mode "1" enables the long-click option. The switch is set from the stored mode
        // here and follows changes made on this screen.
        Preference pref = findPreference("settings_keyboard_press_mode");
        // An unset mode reads as "0", so the long-click option starts disabled.
        keyboardModeChanged(getPreferenceScreen().getSharedPreferences().getString("settings_keyboard_press_mode", "0"));
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// The new value is cast to String. Returning true lets the preference save it.
            	keyboardModeChanged((String)newValue);
            	return true;
            }
        });
        
        pref = findPreference("settings_keyboard_show_mousepad");
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// The warning appears on any change, on or off, and the new value is still saved
            	// because the listener returns true.
            	AlertDialog.Builder alert = new AlertDialog.Builder(SettingsKeybCustomActivity.this);
				alert.setTitle(R.string.important);
				alert.setMessage(R.string.settings_keyb_custom_text_lagwarning);	
				alert.setNeutralButton(R.string.ok, null);
				alert.show();     
            	return true;
            }
        });
        
    	// These calls set the starting summaries. Later edits reach SettingsHelper through
    	// onSharedPreferenceChanged.
    	SettingsHelper.setSummary(this, "settings_keyboard_rows");
    	SettingsHelper.setSummary(this, "settings_keyboard_position");
    	SettingsHelper.setSummary(this, "settings_keyboard_spacing");
    	SettingsHelper.setSummary(this, "settings_keyboard_press_mode");
    	SettingsHelper.setSummary(this, "settings_keyboard_vibrate");
    }

	private void keyboardModeChanged(String value) {
		if ("1".equals(value)) {
			prefLongClick.setEnabled(true);
		} else {
			prefLongClick.setEnabled(false);
		}
	}
    
    @Override
	protected void onResume() {
		super.onResume();
	    // Listening is limited to the resumed period. onPause unregisters the same listener.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    // Every changed key is passed on, and SettingsHelper ignores keys it cannot find on this
	    // screen.
	    SettingsHelper.setSummary(this, key);
	}

}
