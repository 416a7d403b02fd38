/*
 * Static helpers shared by the app's activities: greying out disabled buttons, mapping between
 * parallel string-array resources, opening web pages, reading preferences such as layout, typing
 * speed and screen-on, reading the clipboard and handling storage permission. Permission state
 * lives in one static flag: checkPermissions sets it from the system, requestPermission asks the
 * user, and onReadWritePermissionGranted sets it and initialises the data directories. Callers
 * read the flag through hasReadWritePermission instead of querying the system each time.
 */
package com.raldefen.apps.usbremote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.ParamsManager;
import com.raldefen.apps.usbremote.panel.PanelFileManager;

public class USBRemoteUtils {
	
	public final static int REQUEST_CODE_ASK_PERMISSIONS = 669;
	
	/**
	 * Starts true, so until checkPermissions runs, file access is assumed to be allowed.
	 */
	private static boolean permissionReadWrite = true; 

	

	/**
	 * Saturation 0 turns every colour to grey; this one filter instance is shared by all disabled
	 * buttons.
	 */
	private static final ColorMatrix matrix = initMatrix();
	private static final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

	private static USBRemoteUtils instance = new USBRemoteUtils();
	
	public static USBRemoteUtils getInstance() {
		return instance;
	}
	
	private static ColorMatrix initMatrix() {
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(0);
		return m;
	}

	public static void manageButtonState(final Button button, final boolean enabled) {
		button.setEnabled(enabled);
		if (enabled) {
			// For a Button the background drawable is filtered; the ImageButton overload below
			// filters the image itself.
			button.getBackground().clearColorFilter();
		} else {
			button.getBackground().setColorFilter(filter);
		}
	}

	public static void manageButtonState(final ImageButton button, final boolean enabled) {
		button.setEnabled(enabled);
		if (enabled) {
			button.clearColorFilter();
		} else {
			button.setColorFilter(filter);
		}
	}	
	
	/**
	 * displayArray and returnArray are parallel: the index of the match in displayArray picks the
	 * string parsed from returnArray. Example: display {"Slow","Fast"} and return {"5","1"} turn
	 * "Fast" into 1. No match, a non-number or a shorter return array gives -1.
	 */
	public static int getIntReturnValueFromDisplayValue(final Context ctx, final int displayArray, final int returnArray, final String displayValue) {
		final String[] displayStringArray = ctx.getResources().getStringArray(displayArray);
		final String[] returnStringArray = ctx.getResources().getStringArray(returnArray);

		try {
			for (int i=0; i<displayStringArray.length; i++) {
				if (displayStringArray[i].equals(displayValue)) {
					return Integer.parseInt(returnStringArray[i]);
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Reverse lookup giving the index of the first entry that parses to value; no match or an
	 * unparsable entry gives 0, the same as a match at index 0.
	 */
	public static int getReturnValuePosition(final Context ctx, final int returnArray, final int value) {
		final String[] returnStringArray = ctx.getResources().getStringArray(returnArray);

		try {
			for (int i=0; i<returnStringArray.length; i++) {
				if (Integer.parseInt(returnStringArray[i]) == value) {
					return i;
				}
			}
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
		return 0;
	}
	
	public static void loadWebpageMain(final Activity activity) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
		activity.startActivity(browserIntent);
    }
	
	public static void loadWebpageHelp(final Activity activity) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/help"));
		activity.startActivity(browserIntent);
    }
	
	public static void loadWebpageUSBRemote(final Activity activity) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/usbremote"));
		activity.startActivity(browserIntent);
    }
	
	/**
	 * False until markInfoAsDisplayed has stored the flag.
	 */
	public static boolean wasInfoDisplayed(final SharedPreferences sharedPref) {
		return sharedPref.getBoolean("hardware_info", false);
	}
	
	public static void markInfoAsDisplayed(final SharedPreferences sharedPref) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("hardware_info", true);
		editor.apply();
	}
	
	public static void setGravity(final SharedPreferences sharedPref, final String key, final RelativeLayout relativeLayout) {
		// Any value other than BOTTOM or CENTER, including a missing key, gives TOP.
		String layoutPosition = sharedPref.getString(key, "TOP");
		if("BOTTOM".equals(layoutPosition)) {
			relativeLayout.setGravity(Gravity.BOTTOM);
		} else if("CENTER".equals(layoutPosition)) {
			relativeLayout.setGravity(Gravity.CENTER);
		} else {
			relativeLayout.setGravity(Gravity.TOP);
		}
	}
	

	public static void checkPermissions(final Activity activity) {
		try {
			try {
		        // Only WRITE_EXTERNAL_STORAGE is checked; reads rely on the same flag.
		        if (ContextCompat.checkSelfPermission(activity,
		                Manifest.permission.WRITE_EXTERNAL_STORAGE)
		                != PackageManager.PERMISSION_GRANTED) {
		        	permissionReadWrite = false;
		        } else {
					permissionReadWrite = true;
				}
			} catch (Exception e) {
				// Retries with the application context when the check against the activity throws.
				if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
		                Manifest.permission.WRITE_EXTERNAL_STORAGE)
		                != PackageManager.PERMISSION_GRANTED) {
		        	permissionReadWrite = false;
		        } else {
					permissionReadWrite = true;
				}
			}
		} catch (Exception e) {
			// When both checks throw, the flag is set to allowed.
			permissionReadWrite = true;
		}
	}
	
	public static boolean hasReadWritePermission() {
		return permissionReadWrite;
	}
	
	public static void onReadWritePermissionGranted(final Activity activity) {
		permissionReadWrite = true;
		// Directories and params are set up only once access is granted.
		initDirectories(activity);
	}
	
	
	public static void initDirectories(final Context ctx) {
		MacroDataManager.initPath();
		PanelFileManager.initPath();
		
		ParamsManager.initPath();
		ParamsManager.load(ctx);
	}

	@SuppressLint("NewApi")
	public static void requestPermission(final Activity activity) {
		try {
			// Does nothing when access is already granted; otherwise the answer arrives in the
			// activity's onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
			if (ContextCompat.checkSelfPermission(activity,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                != PackageManager.PERMISSION_GRANTED) {
	
			    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            builder.setTitle(R.string.permission_request_title);
		            builder.setMessage(R.string.permission_request_title);
		            builder.setPositiveButton(android.R.string.ok, null);
		            // The request is made on dismissal, so both OK and dismissing the rationale
		            // lead on to the system prompt.
		            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
		                @SuppressLint("NewApi")
						@Override
		                public void onDismiss(final DialogInterface dialog) {
		                    ActivityCompat.requestPermissions(activity,
		                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                            REQUEST_CODE_ASK_PERMISSIONS);
		                }
		            });
		            builder.show();
			    } else {
	                ActivityCompat.requestPermissions(activity,
	                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                            REQUEST_CODE_ASK_PERMISSIONS);
	
	            }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showPermissionError(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_warning_title);
        builder.setMessage(R.string.permission_warning_text);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
	}
	

	public static void keepScreenOn(final SharedPreferences sharedPref, final Window window) {
		boolean screenOn = sharedPref.getBoolean("settings_general_screen_on", false);
		if(screenOn) {
			window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public static boolean isSoftKeyboardOn(final View activityRootView) {
		Rect r = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(r);
		//r.bottom is the position above soft keypad or device button.
		//if keypad is shown, the r.bottom is smaller than that before.
		int keypadHeight = activityRootView.getRootView().getHeight() - r.bottom;
		// Example: root height 1920 and visible bottom 1100 give 820, so true; a 48 pixel button
		// strip gives false.
		if (keypadHeight > 100) {
			return true;
		} else {
			return false;
		}
	}
	
	public static KeyboardLayout getKeyboardLayout(final SharedPreferences sharedPref) {
		// The secondary layout setting is used only when the selection is exactly SECONDARY; both
		// settings default to en-US.
		if(sharedPref.getString("settings_selected_keyboard_layout", "PRIMARY").equals("SECONDARY")) {
			return KeyboardLayout.getLayout(sharedPref.getString("settings_keyboard_layout_secondary", "en-US"));
		} else {
			return KeyboardLayout.getLayout(sharedPref.getString("settings_keyboard_layout", "en-US"));
		}
	}
	
	public static int getTypingSpeed(final SharedPreferences sharedPref) {
		String speedText = sharedPref.getString("settings_typing_speed", "1");
		try {
			int speed = Integer.parseInt(speedText);
			// Accepts 0 to 99; "150", "-3", "abc" or a missing key all yield 1.
			if ((speed >= 0) && (speed < 100)) {
				return speed;
			}
		} catch (Exception e) { }
		return 1;
	}
	
	@SuppressLint("NewApi")
	public static String getClipboardText(final Context ctx) {
		try {
			// Before Honeycomb the older text-only clipboard service is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
			    		ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			    return clipboard.getText().toString();
			} else { 
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
			    		ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			    ClipData clipData = clipboard.getPrimaryClip();
				if (clipData != null) {
					// Only the first clip item is read; an item without text ends in the catch and
					// gives null.
					ClipData.Item item = clipData.getItemAt(0);
					if (item != null) {
						return item.getText().toString();
					}
				}
			}
		} catch (Exception e) { }
		// Null covers an empty clipboard, a missing service and any failure above.
		return null;
	}
	
	

}
