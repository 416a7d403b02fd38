/*
 * Runs the text input settings screen, where speech command options, an activation keyword and
 * dependent options are edited. onCreate looks up the preferences, attaches change and click
 * listeners, then reads saved values to set summaries and the enabled state of dependent entries
 * before initialising SpeechCommandsManager. Turning speech commands on or changing the command
 * file mode asks for read/write permission when it is missing, and the permission result either
 * shows an error or reinitialises SpeechCommandsManager. The sharedPref field is set near the end
 * of onCreate, so the listeners reading it do so only when clicked later.
 */
package com.raldefen.apps.usbremote.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.SpeechCommandsManager;
import com.raldefen.apps.usbremote.TipsManager;
import com.raldefen.apps.usbremote.USBRemoteUtils;

public class SettingsTextActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Assigned near the end of onCreate; the click listeners that read it run only after onCreate
	 * has returned.
	 */
	private SharedPreferences sharedPref;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_settings_text);			
		
		prefTypeOnEnter = findPreference("settings_text_manual_mode_type_on_enter");
		prefClearAfterExecution = findPreference("settings_text_clear_after_command");
		prefSpeechCommands = findPreference("settings_text_speech_commands");
		prefSpeechCommands.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {	
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true stores the new value even while permission is still missing; the
				// request only asks, and its answer arrives in onRequestPermissionsResult.
				boolean value = (Boolean) newValue;
				if (value) {
					if (!USBRemoteUtils.hasReadWritePermission()) {
		            	USBRemoteUtils.requestPermission(SettingsTextActivity.this);
		            }
				}
				return true;
			}
		});
		
		prefCommandsInfo = findPreference("settings_text_commands_info");
		prefCommandsInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {								
				TipsManager.showSpeechCommandsHelp(SettingsTextActivity.this);				
				return true;
			}
		});
		
		prefCommandsShowKeywords = findPreference("settings_text_show_keywords");
		prefCommandsShowKeywords.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsTextActivity.this);
				alert.setTitle(R.string.settings_text_commands_info_title);
				String message = getString(R.string.settings_text_show_keywords_text);								
				// The keyword list is appended to the fixed intro text, and init is repeated on
				// every click before the list is read.
				SpeechCommandsManager.init(SettingsTextActivity.this);
				message += SpeechCommandsManager.getKeywordList();
				alert.setMessage(message);
				
				alert.setNeutralButton(R.string.ok, null);
				alert.show();
				return true;
			}
		});
		
		prefActivationKeyword = findPreference("settings_text_activation_keyword");
		prefActivationKeyword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			private EditText editTextKeyword;
			public boolean onPreferenceClick(Preference preference) {				
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsTextActivity.this);
				alert.setTitle(R.string.settings_text_commands_info_title);
				// Falls back to command when nothing is stored, and the dialog field is prefilled
				// with this value.
				final String keyword = sharedPref.getString("settings_text_activation_keyword", "command");
				
				LinearLayout lin = new LinearLayout(SettingsTextActivity.this);
				lin.setOrientation(LinearLayout.VERTICAL);
				
				TextView tvInfo = new TextView(SettingsTextActivity.this);
				tvInfo.setText(R.string.settings_text_activation_keywords_text);				
				
				editTextKeyword = new EditText(SettingsTextActivity.this);
				editTextKeyword.setText(keyword);
				
				lin.addView(tvInfo);				
				lin.addView(editTextKeyword);
				
				alert.setView(lin);
				
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {		        
						SharedPreferences.Editor editor = sharedPref.edit();
						// Surrounding spaces are trimmed before saving, so " go " is stored as
						// "go"; an empty entry is saved as an empty string.
						String keyword = editTextKeyword.getText().toString().trim();
						editor.putString("settings_text_activation_keyword", keyword);						
						editor.apply();
						
						prefActivationKeyword.setSummary(keyword);
					}
				});
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();				
				return true;
			}
		});
		
		prefActivationKeywordMode = findPreference("settings_text_activation_keyword_mode");
		prefActivationKeywordMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the mode about to be saved; reading sharedPref here would give the
				// old mode, because the value is stored only after this returns true.
				setActivationKeywordEnabled((String)newValue);
				return true;
			}
		});
		
		Preference pref = findPreference("settings_text_autoclear");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Type on enter is usable only while autoclear is on; startup applies the same
				// rule with a default of false.
				prefTypeOnEnter.setEnabled((Boolean) newValue);
				return true;
			}
		});
		
		pref = findPreference("settings_text_ignore_after_command");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Clear after execution is usable only while ignore after command is on; startup
				// applies the same rule with a default of true.
				prefClearAfterExecution.setEnabled((Boolean) newValue);
				return true;
			}
		});
				
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);		
		SettingsHelper.setSummary(this, "settings_text_command_file_mode");	
		SettingsHelper.setSummary(this, "settings_text_activation_keyword_mode");	

		String value = sharedPref.getString("settings_text_activation_keyword", "command");
		prefActivationKeyword.setSummary(value);
				
		value = sharedPref.getString("settings_text_activation_keyword_mode", "ignore");
		// Reuses the listener's rule so the keyword entry starts in the right state; the mode
		// defaults to ignore, which disables it.
		setActivationKeywordEnabled(value);
		
		prefTypeOnEnter.setEnabled(sharedPref.getBoolean("settings_text_autoclear", false));
		prefClearAfterExecution.setEnabled(sharedPref.getBoolean("settings_text_ignore_after_command", true));
			
		SpeechCommandsManager.init(this);
	}
	
	/**
	 * Only the exact value ignore disables the keyword entry; any other mode, or null, leaves it
	 * enabled.
	 */
	private void setActivationKeywordEnabled(String value) {		 		 
		boolean ignore = "ignore".equals(value);
		prefActivationKeyword.setEnabled(!ignore);		
	}
	
	private Preference prefTypeOnEnter;
	private Preference prefClearAfterExecution;
	private Preference prefCommandsInfo;
	private Preference prefSpeechCommands;
	private Preference prefActivationKeyword;	
	private Preference prefActivationKeywordMode;
	private Preference prefCommandsShowKeywords;
		
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results are handled only on API 23 and later; on older versions the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			switch(requestCode){
	        case USBRemoteUtils.REQUEST_CODE_ASK_PERMISSIONS:
	            // A null or empty grantResults counts as denied, and only the first entry is
	            // checked.
	            if((grantResults == null) || (grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)){
	            	USBRemoteUtils.showPermissionError(this);
	            } else {
	            	USBRemoteUtils.onReadWritePermissionGranted(this);
	            	// After a grant SpeechCommandsManager is initialised again, so it runs with
	            	// read/write access in place.
	            	SpeechCommandsManager.init(this);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only on first start.
		USBRemoteUtils.checkPermissions(this);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {		
		// A new command file mode either asks for the missing permission or reinitialises
		// SpeechCommandsManager at once; in the first case the reinit waits for
		// onRequestPermissionsResult.
		if ("settings_text_command_file_mode".equals(key)) {						
			if (!USBRemoteUtils.hasReadWritePermission()) {
            	USBRemoteUtils.requestPermission(this);
            } else {
            	SpeechCommandsManager.init(this);
            }	
		}		
		SettingsHelper.setSummary(this, key);
	}

}
