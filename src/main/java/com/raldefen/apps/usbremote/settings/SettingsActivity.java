/*
 * Shows the settings screen inflated from R.layout.activity_settings and hands preference keys to
 * SettingsHelper.setSummary. Four keys are passed at creation, and while the activity is resumed
 * each changed key is passed by the shared-preferences listener.
 */
package com.raldefen.apps.usbremote.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.raldefen.apps.usbremote.R;

/**
 * Main settings screen: the general options and the links to the keyboard, PC layout, quick
 * shortcuts and "type with" screens.
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_settings);

		// Called once for these keys because the listener only reacts to later changes.
		SettingsHelper.setSummary(this, "settings_general_tabs");
		SettingsHelper.setSummary(this, "settings_tabs_position");
		SettingsHelper.setSummary(this, "settings_media_close");
		SettingsHelper.setSummary(this, "settings_media_fullscreen");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes made while another screen is in front
		// do not call back into this activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SettingsHelper.setSummary(this, key);
	}
}
