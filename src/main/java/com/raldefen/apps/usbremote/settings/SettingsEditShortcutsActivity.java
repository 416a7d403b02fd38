/*
 * Lists nine quick-shortcut slots, each holding one stored key combination, and lets the user
 * re-record any of them or clear them all. A click decodes the slot's stored value into a key and
 * modifiers and opens the key-press editor dialog filled with them. The dialog reports back
 * through MacroEditorListener.addAction, which writes the new combination into the slot saved in
 * indexToEdit and refreshes that summary. The slot data lives in the default shared preferences.
 */
package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.KeyPressMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorKeyDialogs;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorListener;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;
import com.raldefen.apps.usbremote.utils.QuickShortcutUtils;

public class SettingsEditShortcutsActivity extends PreferenceActivity implements MacroEditorListener {
	
	private Preference[] quickShortcutPrefs;
	/**
	 * Slot being edited by the open key dialog, read later by addAction. It is not reset after use
	 * and stays 0 until the first click.
	 */
	private int indexToEdit;
	private SharedPreferences prefs;
	
	private OnPreferenceClickListener clickListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			for (int i = 0; i < quickShortcutPrefs.length; i++) {
				if (preference == quickShortcutPrefs[i]) {
	    			// The stored string is split into a key byte and a modifier byte so that the
	    			// dialog opens with the current combination already selected.
	    			String value = QuickShortcutUtils.getQuickShortcutValue(prefs, i);
	    			byte key = KeyShortcutUtils.getKey(value);
	    			byte modifiers = KeyShortcutUtils.getModifiers(value);
	    			indexToEdit = i; //update later          			
					// This activity serves as both the dialog's context and its listener, so the
					// result comes back to addAction.
					MacroEditorKeyDialogs.getKeyPressActionEditor(SettingsEditShortcutsActivity.this, SettingsEditShortcutsActivity.this, null, modifiers, key).show();
					break;
				}
			}
			return true;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings_edit_shortcuts);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The nine keys must all be present in the resource, since every element gets a listener
        // and a summary below.
        quickShortcutPrefs = new Preference[9];
        quickShortcutPrefs[0] = findPreference("quick_shortcut_0");
        quickShortcutPrefs[1] = findPreference("quick_shortcut_1");
        quickShortcutPrefs[2] = findPreference("quick_shortcut_2");
        quickShortcutPrefs[3] = findPreference("quick_shortcut_3");
        quickShortcutPrefs[4] = findPreference("quick_shortcut_4");
        quickShortcutPrefs[5] = findPreference("quick_shortcut_5");
        quickShortcutPrefs[6] = findPreference("quick_shortcut_6");
        quickShortcutPrefs[7] = findPreference("quick_shortcut_7");
        quickShortcutPrefs[8] = findPreference("quick_shortcut_8");
        
        for (Preference pref : quickShortcutPrefs) {
        	pref.setOnPreferenceClickListener(clickListener);
        }
        for (int i = 0; i < quickShortcutPrefs.length; i++) {
        	setSummary(i);
        }
        
        Preference pref = findPreference("quick_shortcut_clear_all");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsEditShortcutsActivity.this);
				builder.setTitle(R.string.settings_quickshortcuts_clear_all_title);

				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		        		// Every summary is refreshed afterwards so that cleared slots show the
		        		// not-defined text.
		        		QuickShortcutUtils.deleteQuickShortcuts(prefs);
		        		for (int i = 0; i < quickShortcutPrefs.length; i++) {
		                	setSummary(i);
		                }
		        	}
				});
				builder.setNegativeButton(R.string.cancel, null);			
	 					
				builder.create().show();
				return true;
			}
		});
	}
	
	
	private void setSummary(int i) {
		Preference pref = quickShortcutPrefs[i];
		String value = QuickShortcutUtils.getQuickShortcutValue(prefs, i);
		if (QuickShortcutUtils.isDefined(value)) {
			// A defined slot shows the trimmed description of its stored value.
			pref.setSummary(KeyShortcutUtils.trimDescription(value));
		} else {
			pref.setSummary(getString(R.string.quickshortcuts_not_defined));
		}		
	}

	/**
	 * Required by MacroEditorListener. Slots here change only through addAction, so nothing
	 * happens.
	 */
	@Override
	public void modifiedAction() {
	}

	@Override
	public void addAction(MacroAction ma) {
		// Only key-press actions are stored. Any other action type leaves the slot unchanged.
		if (ma.getType() == MacroAction.KEYPRESS) {
			byte modifiers = ((KeyPressMacroAction)ma).getModifiers();
			byte key = ((KeyPressMacroAction)ma).getKey();
			QuickShortcutUtils.setQuickShortcut(prefs, indexToEdit, modifiers, key);
			setSummary(indexToEdit);
		}
	}

	/**
	 * No macro backs this screen, so the editor gets null.
	 */
	@Override
	public Macro getMacro() {
		return null;
	}
}
