/*
 * Lets the user turn the TypeExternalActivity component on or off, and leaves its three auto
 * options enabled only while it is on. A click flips the in-memory flag, applies the matching
 * component state through PackageManager, shows a toast, refreshes titles and enabled states, and
 * saves the flag under settings_typewith_enable. onResume reloads the flag, defaulting to true,
 * and refreshes the screen, so the saved value, not a query of the component, drives what is
 * shown.
 */
package com.raldefen.apps.usbremote.settings;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.TypeExternalActivity;

@SuppressWarnings("deprecation")
public class SettingsTypeWithActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Mirror of settings_typewith_enable, loaded in onResume and flipped on each click.
	 */
	private boolean isTypeWithRaldeFenEnabled;	
	
	private Preference typeWithPref; 
	private Preference typeWithPrefAutoConnect;
	private Preference typeWithPrefAutoType;
	private Preference typeWithPrefAutoClose;
	
	/**
	 * Assigned in onResume, which runs before any click can reach the listener that writes through
	 * it.
	 */
	private SharedPreferences sharedPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_settings_type_with);
		
		typeWithPrefAutoConnect = findPreference("settings_typewith_autoconnect");
		typeWithPrefAutoType = findPreference("settings_typewith_autotype");
		typeWithPrefAutoClose = findPreference("settings_typewith_autoclose");
		
		typeWithPref = findPreference("settings_typewith_enable");
		typeWithPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				isTypeWithRaldeFenEnabled = !isTypeWithRaldeFenEnabled;
						
				PackageManager pm = getPackageManager();
		        ComponentName compName = new ComponentName(getApplicationContext(), TypeExternalActivity.class);
		        if (isTypeWithRaldeFenEnabled) {
		            // DONT_KILL_APP keeps the app process running while the component state
		            // changes, so this screen stays open.
		            pm.setComponentEnabledSetting(
		                    compName,
		                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		                    PackageManager.DONT_KILL_APP);
		            Toast.makeText(SettingsTypeWithActivity.this, getString(R.string.settings_type_with_text_enabled), Toast.LENGTH_SHORT).show();
		        } else {
		            pm.setComponentEnabledSetting(
		                    compName,
		                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		                    PackageManager.DONT_KILL_APP);
		            Toast.makeText(SettingsTypeWithActivity.this, getString(R.string.settings_type_with_text_disabled), Toast.LENGTH_SHORT).show();
		        }
		        // Runs before the flag is saved; both steps use the already flipped value.
		        refreshActivity();
		        
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("settings_typewith_enable", isTypeWithRaldeFenEnabled);
		        editor.apply();
		        
				return true;
			}
		});
		
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();      
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Defaults to true when nothing has been saved yet, so a first visit shows the feature as
        // on.
        isTypeWithRaldeFenEnabled= sharedPref.getBoolean("settings_typewith_enable", true);
        refreshActivity();
    }
	
	/**
	 * The title names the action a click will take, disable while on and enable while off, and all
	 * three auto options follow the same flag.
	 */
	private void refreshActivity() {
		if (isTypeWithRaldeFenEnabled) {            
            typeWithPref.setTitle(R.string.disable);
            typeWithPref.setSummary(R.string.settings_type_with_enabled_summary);
            
            typeWithPrefAutoConnect.setEnabled(true);
            typeWithPrefAutoType.setEnabled(true);
            typeWithPrefAutoClose.setEnabled(true);
        } else {            
            typeWithPref.setTitle(R.string.enable);
            typeWithPref.setSummary(R.string.settings_type_with_disabled_summary);    
            
            typeWithPrefAutoConnect.setEnabled(false);
            typeWithPrefAutoType.setEnabled(false);
            typeWithPrefAutoClose.setEnabled(false);
        }
	}
	
	@Override
    protected void onPause() {
        super.onPause();    
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {		
	}
}
