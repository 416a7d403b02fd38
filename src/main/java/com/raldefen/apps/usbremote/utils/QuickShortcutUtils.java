/*
 * Stores up to nine quick shortcut and quick macro slots in SharedPreferences. Each slot uses a
 * key made of a prefix plus its index, and "None" marks an empty slot. A macro slot holds either a
 * database ID or a file path, plus a display name. getQuickMacro turns a slot back into a loaded
 * Macro, either from MacroDB or from the file. It throws MacroLoadingException with a code saying
 * which step failed.
 */
package com.raldefen.apps.usbremote.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldefen.apps.usbremote.MainActivity;
import com.raldefen.apps.usbremote.USBRemoteUtils;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroDB;

import java.io.File;

public abstract class QuickShortcutUtils {

	public static final String PREF_QUICK_SHORTCUT_BASE = "quick_shortcut_";
	public static final String PREF_QUICK_MACRO_BASE = "quick_macro_";
	public static final String PREF_QUICK_MACRO_NAME_BASE = "quick_macro_name_";

	
	public static String NOT_DEFINED = "None";
	
	/**
	 * Slot indices run from 0 to 8. The delete methods reset exactly this many slots.
	 */
	public static int getCount() {
		return 9;
	}	
	
	/**
	 * The check ignores case, so "none" and "NONE" also count as undefined.
	 */
	public static boolean isDefined(String value) {
		return !(value.equalsIgnoreCase(NOT_DEFINED));
	}
	
	public static String getQuickShortcutValue(SharedPreferences sp, int index) {
		return sp.getString(PREF_QUICK_SHORTCUT_BASE+ index, NOT_DEFINED);
	}

	/**
	 * Stores the text from KeyShortcutUtils.getLabels, not the raw bytes. commit writes
	 * synchronously before returning.
	 */
	public static void setQuickShortcut(SharedPreferences sp, int index, byte modifiers, byte key) {
		String shortcutText = KeyShortcutUtils.getLabels(modifiers, new byte[] {key});
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_QUICK_SHORTCUT_BASE + index, shortcutText);
		editor.commit();		
	}
	
	public static void deleteQuickShortcuts(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		for (int i = 0; i < QuickShortcutUtils.getCount(); i++) {
			editor.putString(PREF_QUICK_SHORTCUT_BASE + i, NOT_DEFINED);
		}
		editor.commit();
	}
	
	public static String getQuickMacroValue(SharedPreferences sp, int index) {
		return sp.getString(PREF_QUICK_MACRO_BASE + index, NOT_DEFINED);
	}

	public static String getQuickMacroName(SharedPreferences sp, int index) {
		return sp.getString(PREF_QUICK_MACRO_NAME_BASE + index, NOT_DEFINED);
	}

	/**
	 * The ID is stored as decimal text, which getQuickMacro recognises as a database ID because it
	 * parses as a non-negative number.
	 */
	public static void setQuickMacro(SharedPreferences sp, int index, long macroId, String macroName) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_QUICK_MACRO_BASE + index, String.valueOf(macroId));
		editor.putString(PREF_QUICK_MACRO_NAME_BASE + index, macroName);
		editor.commit();		
	}
	
	/**
	 * A file name that parsed as a non-negative number would be read back as a database ID by
	 * getQuickMacro.
	 */
	public static void setQuickMacro(SharedPreferences sp, int index, String filename, String macroName) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_QUICK_MACRO_BASE + index, filename);
		editor.putString(PREF_QUICK_MACRO_NAME_BASE + index, macroName);
		editor.commit();		
	}
	
	public static void deleteQuickMacros(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		for (int i = 0; i < QuickShortcutUtils.getCount(); i++) {
			editor.putString(PREF_QUICK_MACRO_BASE + i, NOT_DEFINED);
			editor.putString(PREF_QUICK_MACRO_NAME_BASE + i, NOT_DEFINED);
		}
		editor.commit();
	}	
	
	/**
	 * An undefined slot leaves macro null and ends in ERROR_UNKNOWN. A database ID with no
	 * matching row gives ERROR_DB_LOADING. A path gives ERROR_STORAGE_ACCESS when read/write
	 * permission is missing and ERROR_MISSING_FILE when the file is absent. A value such as "-3"
	 * fails the check below, so it is treated as a path.
	 */
	public static Macro getQuickMacro(Context ctx, SharedPreferences sp, int index) throws MacroLoadingException {
		Macro macro = null;
		
		String value = getQuickMacroValue(sp, index);
        if (!value.equalsIgnoreCase(NOT_DEFINED)) {
        	//a numeric value is a database ID, anything else is a file path
        	long macroId = -1;
        	try {
        		macroId = Long.parseLong(value);
        	} catch (NumberFormatException e) {
        		
        	}
        	if (macroId >= 0) {
        		MacroDB dbHelper = MacroDB.getInstance(ctx);
            	macro = dbHelper.fetchMacroToRun(macroId);
            	if (macro == null) {
            		throw new MacroLoadingException(MacroLoadingException.ERROR_DB_LOADING);
            	}
        	} else {
        		// The permission check uses the activity's static instance rather than ctx.
        		USBRemoteUtils.checkPermissions(MainActivity.instance);
        		if (USBRemoteUtils.hasReadWritePermission()) {
            		File file = new File(value);
    				if (file.exists()) {
    					// The macro is preloaded and then fully loaded from the file, in that
    					// order.
    					macro = new Macro(value);
    					macro.preloadFromFile();
						macro.loadFromFile(true);
                    } else {
                    	throw new MacroLoadingException(MacroLoadingException.ERROR_MISSING_FILE);
                    }		            
            	} else {
            		throw new MacroLoadingException(MacroLoadingException.ERROR_STORAGE_ACCESS);
            	}
        	}
        }		
        if (macro == null) {
        	throw new MacroLoadingException(MacroLoadingException.ERROR_UNKNOWN);
        }
        return macro;
	}

}
