/*
 * Shows the quick shortcuts settings screen by loading its preference layout, with no listeners or
 * logic of its own.
 */
package com.raldefen.apps.usbremote.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.raldefen.apps.usbremote.R;

public class SettingsQuickShortcutsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_settings_quick_shortcuts);
	}
		
}
