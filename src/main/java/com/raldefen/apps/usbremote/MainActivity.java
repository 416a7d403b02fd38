/*
 * Hosts the app's control screens as tabs and passes HID link state changes to the quick-shortcut
 * bar. onCreate picks one of four layouts from the tabs-position setting, builds the tabs with
 * setupTabs, selects a tab named in the launching intent and sets up quick shortcuts. A preference
 * listener rebuilds the tabs or recreates the activity when tab settings change. onResume may
 * auto-connect and registers the quick-shortcut receiver, which onPause unregisters.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.apps.usbremote.macro.ParamsManager;

import java.util.Vector;

public class MainActivity extends TabActivity implements RaldeFenStateListener {

	/**
	 * Static references assigned at the end of onCreate, together with instance and paramsManager.
	 */
	public static USBRemoteUtils usbRemoteUtils;	
	public static ParamsManager paramsManager;
	
	private Vector<String> tabNames;
	public static MainActivity instance;
	/**
	 * Default tab list. setupTabs lowercases it and tests substrings, so separators and case do
	 * not matter.
	 */
	public static final String ALL_TABS = "Keyboard|Mouse|Numerical|Media|Text|Presentation|Macros";
	
	private LinearLayout linearLayoutQuickShortcuts;
	private QuickShortcutsSupport quickShortcuts;

	/**
	 * Stops onResume from starting a second connection while one is pending; cleared on state 1 or
	 * 4.
	 */
	private static boolean isAutoconnecting;
	
	/**
	 * Kept in a field so that onDestroy can unregister the same listener object.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	/**
	 * Before Honeycomb, the activity is restarted with the same intent and then finished.
	 */
	@SuppressLint("NewApi")
	public void recreateActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.recreate();
        }
        else {
            startActivity(getIntent());
            finish();
        }
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);		
		// Read once. The preference listener compares new values against this captured value.
		final String tabsPosition = sharedPref.getString("settings_tabs_position", "0");
		if ("1".equals(tabsPosition)) {
			setContentView(R.layout.activity_main_mod1);
		} else if ("2".equals(tabsPosition)) {
			setContentView(R.layout.activity_main_mod2);
		} else if ("3".equals(tabsPosition)) {
			setContentView(R.layout.activity_main_mod3);
		} else {
			setContentView(R.layout.activity_main);
		}

		final Resources res      = getResources();
		final Configuration cfg  = res.getConfiguration();

		boolean MyOrientationIsPortrait = true;
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    MyOrientationIsPortrait = false;
		}

		if (MyOrientationIsPortrait == false) {
		    // Set horizontal orientation (vertical tab bar).
		    TabHost mTabHost = getTabHost();
		    mTabHost.getTabWidget().setOrientation(LinearLayout.VERTICAL);
		}

		
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		        // Either key rebuilds all tabs in place.
		        if (key.equals("settings_keyboard_mode") || key.equals("settings_general_tabs")) {
		        	setupTabs();
		        } 
		        
		        // Only a real change of position recreates, because the layout is chosen only in
		        // onCreate.
		        if (key.equals("settings_tabs_position") && !tabsPosition.equals(prefs.getString(key, "0"))) {
		        	recreateActivity();
		        } 
		    }
		};
		sharedPref.registerOnSharedPreferenceChangeListener(listener);
		
		setupTabs();	
		
		// Matched case-insensitively against tab tags such as "Mouse" or "Keyb", not the ALL_TABS
		// names. For example, "mouse" selects the Mouse tab, and no match keeps the default tab.
		String showTab = getIntent().getStringExtra("tabName");
		if (showTab != null) {
			for (int i = 0; i < tabNames.size(); i++) {
				if (tabNames.elementAt(i).equalsIgnoreCase(showTab)) {
					TabHost mTabHost = getTabHost();
					mTabHost.setCurrentTab(i);
					break;
				}
			}
		}	
		
		linearLayoutQuickShortcuts = (LinearLayout) findViewById(R.id.linearLayoutQuickShortcuts);
		int[] ids = {R.id.buttonQuickShortcutsMacro1, R.id.buttonQuickShortcutsMacro2, R.id.buttonQuickShortcutsMacro3, R.id.imageButtonQuickShortcutsQuickMacros, R.id.imageButtonQuickShortcutsQuickShortcuts, R.id.imageButtonQuickShortcutsMedia, R.id.imageButtonQuickShortcutsClipboard, R.id.imageButtonQuickShortcutsMore};
		quickShortcuts = new QuickShortcutsSupport(R.id.linearLayoutQuickShortcuts, ids, this);
		QuickShortcutsSupport.onActivityCreated(this);
		
		isAutoconnecting = false;
		instance = this;
		usbRemoteUtils = USBRemoteUtils.getInstance();
		paramsManager = ParamsManager.getInstance();
		RaldeFenHID.addStateListener(this);
	}
	
	@Override
	public void onStateChanged(int newState) {		
		// A failed connection (1) or a ready link (4) both end an auto-connect attempt.
		if ((newState == 1) && isAutoconnecting) {
			isAutoconnecting = false;			
		}
		if (newState == 4) {
			isAutoconnecting = false;
		}
		
		quickShortcuts.manageUI(newState);		
	}
		
	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Below M the result is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			switch (requestCode) {
				case USBRemoteUtils.REQUEST_CODE_ASK_PERMISSIONS:				
					// Only the first grant result is checked.
					if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						USBRemoteUtils.onReadWritePermissionGranted(this);
					} else {
						USBRemoteUtils.showPermissionError(this);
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
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);		
		
		USBRemoteUtils.keepScreenOn(sharedPref, getWindow());		
		
		if (sharedPref.getBoolean("settings_general_autoconnect", false)) {			
			// Connects only from state 0, and only if no auto-connect is already pending.
			if (RaldeFenHID.getState() == 0) {
				if (!isAutoconnecting) {
					RaldeFenHID.addStateListener(this);
					RaldeFenHID.connect(getApplication());
					isAutoconnecting = true;
					Toast.makeText(this, "(Auto-connect)", Toast.LENGTH_SHORT).show();		
				}				
			}			
		}	
		
		
		boolean showQuickShortcuts = sharedPref.getBoolean("settings_quickshortcuts_enabled", true);		
		if (showQuickShortcuts) {
			linearLayoutQuickShortcuts.setVisibility(View.VISIBLE);
		} else {
			linearLayoutQuickShortcuts.setVisibility(View.GONE);
		}
		
		quickShortcuts.resume(false, sharedPref);
		quickShortcuts.manageUI(RaldeFenHID.getState());
		
		// Registered on every resume and paired with the unregister in onPause.
		registerReceiver(quickShortcuts.getBroadcastReceiver(), quickShortcuts.getIntentFilter());		
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(quickShortcuts.getBroadcastReceiver());			
		
		super.onPause();
	}	
	
	@Override
	protected void onDestroy() {	
		RaldeFenHID.removeStateListener(this);		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}
	
	
	@SuppressLint("DefaultLocale")
	private void setupTabs() {		
		TabHost tabHost = getTabHost();
		// All tabs are cleared first so that a rebuild does not duplicate them.
		tabHost.clearAllTabs();	
		
		tabNames = new Vector<String>();	
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String mode = sharedPref.getString("settings_keyboard_mode", "CUSTOM");
		String tabs = sharedPref.getString("settings_general_tabs", ALL_TABS);
		// A stored value shorter than three characters, such as an empty string, falls back to all
		// tabs.
		if (tabs.length() < 3) {
			tabs = MainActivity.ALL_TABS; 
		}
		
		tabs = tabs.toLowerCase();		
		
		
		// The Settings tab is always present and always first.
		addTab(tabHost, "Settings", ContextCompat.getDrawable(this, R.drawable.icon_settings), ConfigurationActivity.class);
		
		if (tabs.contains("keyboard")) {
			// "CUSTOM" selects the custom keyboard; any other mode selects the system keyboard
			// screen.
			if (mode.equals("CUSTOM")) {
				addTab(tabHost, "Keyb", ContextCompat.getDrawable(this, R.drawable.icon_keyboard), KeyboardActivity.class);
			} else {
				addTab(tabHost, "Keyb", ContextCompat.getDrawable(this, R.drawable.icon_keyboard), SystemKeyboardActivity.class);				
			}
		}
			
		if (tabs.contains("mouse")) {
			addTab(tabHost, "Mouse", ContextCompat.getDrawable(this, R.drawable.icon_mouse), MouseActivity.class);
		}		
		if (tabs.contains("numerical")) {
			addTab(tabHost, "Num", ContextCompat.getDrawable(this, R.drawable.icon_num), NumericalActivity.class);
		}		
		if (tabs.contains("media")) {
			addTab(tabHost, "Media", ContextCompat.getDrawable(this, R.drawable.icon_media), MediaActivity.class);
		}		
		if (tabs.contains("text")) {
			addTab(tabHost, "Text", ContextCompat.getDrawable(this, R.drawable.icon_text), TextActivity.class);
		}		
		if (tabs.contains("presentation")) {
			addTab(tabHost, "Presentation", ContextCompat.getDrawable(this, R.drawable.icon_presentation), PresentationActivity.class);
		}		
		// A "macros" entry adds two tabs.
		if (tabs.contains("macros")) {
			addTab(tabHost, "Macros", ContextCompat.getDrawable(this, R.drawable.icon_macros), ActivityStack.class);
			addTab(tabHost, "Macro Panel", ContextCompat.getDrawable(this, R.drawable.icon_macro_panel), MacroPanelActivity.class);
		}		
	}
	
	private void addTab(TabHost tabHost, String tag, Drawable icon, Class<?> activityClass) {
		Intent intent = new Intent().setClass(this, activityClass);
		TabHost.TabSpec tabSpec;
		
		tabSpec = tabHost.newTabSpec(tag);
		
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tabs, getTabWidget(), false);
		ImageView image = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		image.setImageDrawable(icon);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		tabSpec.setIndicator(tabIndicator);
		
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
		// Tabs are added in order, so each index in tabNames equals its tab index, which the tab
		// selection in onCreate relies on.
		tabNames.add(tag);		
	}
	

}
