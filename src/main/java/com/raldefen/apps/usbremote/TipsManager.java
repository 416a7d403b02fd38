/*
 * Shows help tips as dialogs. Each tip ID maps to a string resource in TIP_DATA_MAP, and showing
 * is gated by a global flag and a per-tip flag in the default SharedPreferences, both defaulting
 * to true. canShow rejects unmapped IDs, lets forced calls through, then checks the global flag
 * and the per-tip flag. A non-forced dialog offers OK, which dismisses that tip; Settings, which
 * opens SettingsActivity and leaves the tip enabled; and Disable, which also turns off all tips.
 * Forced dialogs only show the text, and an exception while building one marks the tip dismissed.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.raldefen.apps.usbremote.settings.SettingsActivity;

@SuppressLint("UseSparseArrays")
public class TipsManager {

	public static final String TIPS_NOT_FOUND = "Error: data not found";
	/**
	 * Global switch, also used as the prefix of the per-tip keys: tip 2 uses
	 * "settings_show_tips_2".
	 */
	public static final String TIPS_SETTINGS_KEY = "settings_show_tips";
	
	public static final int TIP_GENERAL = 0;
	public static final int TIP_MOUSE = 1;
	public static final int TIP_MEDIA = 2;
	public static final int TIP_PRESENTATION = 31;
	public static final int TIP_KEYBOARD = 41;
	public static final int TIP_KEYBOARD_SYSTEM = 51;
	public static final int TIP_KEYBOARD_SYSTEM_FULLSCREEN = 6;
	public static final int TIP_MACROS = 72;
	public static final int TIP_TEXT_NEW = 93;
	public static final int TIP_MOUSE_CLICK_SETTINGS = 10;
	public static final int TIP_PANELS = 200;
	public static final int TIP_MACRO_EDITOR = 210;	
	
	
	/**
	 * IDs without an entry here can never be shown, even when forced.
	 */
	public static final SparseArray<Integer> TIP_DATA_MAP = new SparseArray<Integer>();
	static {
		TIP_DATA_MAP.put(TIP_GENERAL, R.string.tip_general);
		TIP_DATA_MAP.put(TIP_MOUSE, R.string.tip_mouse);
		TIP_DATA_MAP.put(TIP_MEDIA, R.string.tip_media);
		TIP_DATA_MAP.put(TIP_PRESENTATION, R.string.tip_presentation);
		TIP_DATA_MAP.put(TIP_KEYBOARD, R.string.tip_keyboard);
		TIP_DATA_MAP.put(TIP_KEYBOARD_SYSTEM, R.string.tip_keyboard_system);
		TIP_DATA_MAP.put(TIP_KEYBOARD_SYSTEM_FULLSCREEN, R.string.tip_keyboard_system_fs);
		TIP_DATA_MAP.put(TIP_MACROS, R.string.tip_macros);
		TIP_DATA_MAP.put(TIP_TEXT_NEW, R.string.tip_text_speech);
		TIP_DATA_MAP.put(TIP_MOUSE_CLICK_SETTINGS, R.string.tip_mouse_click_settings);
		TIP_DATA_MAP.put(TIP_PANELS, R.string.tip_panels);
		TIP_DATA_MAP.put(TIP_MACRO_EDITOR, R.string.tip_macro_editor);
	}
	
	

	private static String getTipKey(int tipId) {
		return TIPS_SETTINGS_KEY + "_" + String.valueOf(tipId);
	}
	
	private static void dismissTip(int tipId, final Activity activity, boolean disableAll) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(getTipKey(tipId), false);
		if (disableAll) {
			editor.putBoolean(TIPS_SETTINGS_KEY, false);
		}
		// apply writes asynchronously, so the change may not yet be on disk when this returns.
		editor.apply();
	}
	
	private static boolean canShow(int tipId, final Activity activity, boolean forced) {
		if (TIP_DATA_MAP.get(tipId) == null) return false;
		if (forced) return true;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		if (sharedPref.getBoolean(TIPS_SETTINGS_KEY, true)) { 			
			return sharedPref.getBoolean(getTipKey(tipId), true);
		}
		return false;

	}
	
	/**
	 * Shown unconditionally, without the tip preferences.
	 */
	public static void showSpeechCommandsHelp(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.settings_text_commands_info_title);
		alert.setMessage(R.string.settings_text_commands_info_text);
		alert.setNeutralButton(R.string.ok, null);
		alert.show();
	}
	
	public static boolean showTip(int tipId, final Activity activity) {
		return showTip(tipId, activity, false);
	}
	
	public static boolean showTip(final int tipId, final Activity activity, boolean forced) {
		try {
			if (canShow(tipId, activity, forced)) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(R.string.tips_title);
				// canShow has already confirmed that the map entry exists.
				String message = activity.getString(TIP_DATA_MAP.get(tipId));
				if (message == null) {
					message = TIPS_NOT_FOUND;
				}
				// Forced tips only show an OK button and store nothing; the normal path appends
				// tips_info and adds the three preference buttons.
				if (forced) {
					alert.setMessage(message);
					alert.setNeutralButton(R.string.ok, null);
				} else {
					String mergedMessage = message + activity.getString(R.string.tips_info); 
					alert.setMessage(mergedMessage);
					alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissTip(tipId, activity, false);
						}
					});
					alert.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(activity, SettingsActivity.class);
							activity.startActivity(intent);
						}
					});
					alert.setPositiveButton(R.string.tips_disable, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissTip(tipId, activity, true);
						}
					});
				}
				alert.show();
				return true;
			}
		} catch (Exception e) {
			// The tip is marked dismissed, so a tip that fails to show is not retried, and false
			// is returned.
			e.printStackTrace();
			dismissTip(tipId, activity, false);
		}
		return false;
	}
}
