/*
 * Sets a preference's summary to show its current value, with the method chosen by the
 * preference's type.
 */
package com.raldefen.apps.usbremote.settings;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raldefen.apps.usbremote.R;

public class SettingsHelper {
	
	/**
	 * A key that findPreference cannot resolve is ignored. Types other than the three handled here
	 * keep their summary.
	 */
	public static void setSummary(PreferenceActivity pa, String preferenceId) {
		Preference pref = pa.findPreference(preferenceId);
		if (pref != null) {
			if (pref instanceof MultiSelectListPreference) {
				MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference)pref;
				pref.setSummary(multiSelectListPref.getSummary());
			} else if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference)pref;
				pref.setSummary(listPref.getEntry());
			} else if (pref instanceof SeekBarPreference) {
				SeekBarPreference seekBarPref = (SeekBarPreference)pref;
				// Uses the preference's own default when the int is unset. Every "$1" in the
				// summary text is replaced by the number, so a stored 40 puts "40" there.
				int defaultValue = seekBarPref.getDefaultValue();
				int value = PreferenceManager.getDefaultSharedPreferences(pa).getInt(preferenceId, defaultValue);
				pref.setSummary(pa.getString(R.string.settings_seekbar_summary).replace("$1", ""+value));
			} 
		}
	}

}
