/*
 * Lists nine quick-macro slots stored in the default shared preferences and lets the user assign a
 * macro to each one or clear them all. A click on a slot records its index in indexToEdit and
 * opens PickMacroActivity for a result. onActivityResult then stores the chosen macro in that slot
 * through QuickShortcutUtils, either by file path or by database id, and refreshes the slot's
 * summary. indexToEdit goes back to -1 once a picker result arrives.
 */
package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.PickMacroActivity;
import com.raldefen.apps.usbremote.utils.QuickShortcutUtils;

public class SettingsEditMacrosActivity extends PreferenceActivity {
	
	/**
	 * Tags the picker launch so onActivityResult can tell its result apart from others.
	 */
	private final static int REQUEST_CODE_PICK_MACRO = 1;	

	private Preference[] quickMacroPrefs;
	/**
	 * Slot waiting for a picker result, or -1 when none is pending. The click listener sets it and
	 * onActivityResult consumes it.
	 */
	private int indexToEdit;
	private SharedPreferences prefs;
	
	private OnPreferenceClickListener clickListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Finds the clicked slot by identity. Its array position is the slot number passed to
			// QuickShortcutUtils, so position i must hold the quick_macro_i preference.
			for (int i = 0; i < quickMacroPrefs.length; i++) {
				if (preference == quickMacroPrefs[i]) {
					indexToEdit = i;
					Intent intent = new Intent(SettingsEditMacrosActivity.this, PickMacroActivity.class);
					startActivityForResult(intent, REQUEST_CODE_PICK_MACRO);
					break;
				}
			}
			// Reports the click as handled even when it matches no slot.
			return true;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings_edit_macros);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Each of the nine keys must exist in the preference resource, because every element is
        // dereferenced in the loops below.
        quickMacroPrefs = new Preference[9];
        quickMacroPrefs[0] = findPreference("quick_macro_0");
        quickMacroPrefs[1] = findPreference("quick_macro_1");
        quickMacroPrefs[2] = findPreference("quick_macro_2");
        quickMacroPrefs[3] = findPreference("quick_macro_3");
        quickMacroPrefs[4] = findPreference("quick_macro_4");
        quickMacroPrefs[5] = findPreference("quick_macro_5");
        quickMacroPrefs[6] = findPreference("quick_macro_6");
        quickMacroPrefs[7] = findPreference("quick_macro_7");
        quickMacroPrefs[8] = findPreference("quick_macro_8");
        
        for (Preference pref : quickMacroPrefs) {
        	pref.setOnPreferenceClickListener(clickListener);
        }
        for (int i = 0; i < quickMacroPrefs.length; i++) {
        	setSummary(i);
        }
        // With -1 here, a result that arrives without a prior slot click fails the check in
        // onActivityResult and stores nothing.
        indexToEdit = -1;
        
        Preference pref = findPreference("quick_macro_clear_all");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsEditMacrosActivity.this);
				builder.setTitle(R.string.settings_quickshortcuts_clear_all_title);

				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		        		// After the delete, every summary is redrawn so that all nine slots show
		        		// the not-defined text.
		        		QuickShortcutUtils.deleteQuickMacros(prefs);
		        		for (int i = 0; i < quickMacroPrefs.length; i++) {
		                	setSummary(i);
		                }
		        	}
				});
				// A null listener means Cancel only closes the dialog.
				builder.setNegativeButton(R.string.cancel, null);			
	 					
				builder.create().show();
				return true;
			}
		});
    }
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_MACRO) {
			// A value is written only when the pick succeeded and a slot is pending. A cancelled
			// pick just falls through to the reset below.
			if ((resultCode == RESULT_OK) && (indexToEdit >= 0)) {
				String macroName = data.getStringExtra(PickMacroActivity.EXTRA_NAME);
				// If the storage extra is missing, file storage is assumed, so the path branch
				// runs.
				int storage = data.getIntExtra(PickMacroActivity.EXTRA_STORAGE, PickMacroActivity.MACRO_STORAGE_FILE);
				if (storage == PickMacroActivity.MACRO_STORAGE_FILE) {
					String macroPath = data.getStringExtra(PickMacroActivity.EXTRA_PATH);
					QuickShortcutUtils.setQuickMacro(prefs, indexToEdit, macroPath, macroName);
					setSummary(indexToEdit);
				}
				if (storage == PickMacroActivity.MACRO_STORAGE_DB) {
					// A missing id extra gives 0L.
					long macroId = data.getLongExtra(PickMacroActivity.EXTRA_ID, 0L);
					QuickShortcutUtils.setQuickMacro(prefs, indexToEdit, macroId, macroName);
					setSummary(indexToEdit);
				}
			}
			// The reset runs for every picker result, including failures and storage values that
			// match neither branch, so a later result cannot overwrite the same slot.
			indexToEdit = -1; //done
		}
	}
	
	/**
	 * Shows the stored macro name when QuickShortcutUtils.isDefined accepts the slot's value, and
	 * the not-defined string otherwise.
	 */
	private void setSummary(int i) {
		Preference pref = quickMacroPrefs[i];
		String value = QuickShortcutUtils.getQuickMacroValue(prefs, i);
		if (QuickShortcutUtils.isDefined(value)) {
			String name = QuickShortcutUtils.getQuickMacroName(prefs, i);
			pref.setSummary(name);	
		} else {
			pref.setSummary(getString(R.string.quickshortcuts_not_defined));
		}		
	}
}
