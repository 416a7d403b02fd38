/*
 * Runs the main configuration screen. It listens for HID state codes 0 to 4, restyles the connect
 * and layout-switch buttons for each state, and saves the orientation and keyboard-layout choices
 * in the default shared preferences. onResume reloads every preference, registers this activity as
 * a state listener and loads the optional autoexec macro before its first manageUI call. onPause
 * unregisters the listener and cancels any macro this activity started. As a macro editor
 * listener, it receives a key press picked in the editor and stores it as the layout-switch
 * shortcut.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.KeyPressMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.ParamsManager;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorKeyDialogs;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorListener;
import com.raldefen.apps.usbremote.settings.SettingsActivity;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

import sheetrock.panda.changelog.ChangeLog;

public class ConfigurationActivity extends Activity implements RaldeFenStateListener, MacroEditorListener {

	/**
	 * Autoexec macro loaded in onResume. It is null when read/write permission is missing, the
	 * file is absent or the file has errors, and a null value hides the autoexec checkbox in
	 * manageUI.
	 */
	private Macro autoexec;
	/**
	 * Set only when manageUI itself launches the autoexec macro, so onPause cancels that run and
	 * leaves other executions alone.
	 */
	private boolean execStarted;
	/**
	 * Set when the connect button is pressed in state 0 or 1, and cleared when state 4 is reached,
	 * so autoexec can fire at most once per press.
	 */
	private boolean connectClicked;
	private RadioButton radioButtonLayoutPrimary;
	private RadioButton radioButtonLayoutSecondary;
	private RadioButton radioButtonOrientationAuto;
	private RadioButton radioButtonOrientationPortrait;
	private RadioButton radioButtonOrientationLandscape;
	private KeyboardLayout layout;
	private Button buttonConnect;
	private Button buttonSettings;
	private Button buttonWeb;
	private Button buttonSwitchPCLayout;
	private CheckBox checkBoxAutoexec;
	private int typingSpeed;
	private AnimationDrawable frameAnimationConnect;
	private ChangeLog cl;
	
	/**
	 * When both this and switchShortcutKey are zero, no shortcut is set, and the switch button
	 * opens the key-press editor instead of sending keys.
	 */
	private byte switchShortcutModifiers;
	private byte switchShortcutKey;
	
	/**
	 * Called from onResume and from every state change. It sets the connect label and icon for the
	 * state, shows the download dialog in state 1 if the library returns one, and may launch
	 * autoexec in state 4. It then enables the switch button only in state 4 and locks the
	 * autoexec checkbox while in state 4.
	 */
	private void manageUI(int state) {
		setConnectDrawable(state);
		
		switch (state) {
		case 0:
			buttonConnect.setText(R.string.connect);
			break;
		case 1:
			buttonConnect.setText(R.string.connect);
			AlertDialog ad = RaldeFenHID.getDownloadDialog(this);
			if (ad != null) {
				ad.show();
			}
			break;
		case 2:
			buttonConnect.setText(R.string.cancel);
			break;
		case 3:
			buttonConnect.setText(R.string.disconnect);
			break;
		case 4:
			// For example, the user checks the box and taps connect, so connectClicked is true.
			// Once state 4 arrives, the macro runs once and the box is unchecked, so a later
			// connection does not repeat it unless the box is checked again.
			if ((connectClicked) && (autoexec != null) && (checkBoxAutoexec.isChecked())) {
				if (!MacroExec.isExecuting()) {
					execStarted = true;
					MacroExec.execute(this, autoexec, layout, typingSpeed, true);
					checkBoxAutoexec.setChecked(false);
					Toast.makeText(this, R.string.configuration_text_autoexec, Toast.LENGTH_LONG).show();
				}
			}
			// Cleared even when autoexec did not run, so reaching state 4 later without a fresh
			// button press cannot launch it.
			connectClicked = false;
			buttonConnect.setText(R.string.disconnect);
			break;
		}	
		
		buttonSwitchPCLayout.setEnabled(state == 4);
		if (autoexec != null) {
			checkBoxAutoexec.setVisibility(View.VISIBLE);
			if (state == 4) {
				checkBoxAutoexec.setEnabled(false);
			} else {
				checkBoxAutoexec.setEnabled(true);
			}			
		} else {
			checkBoxAutoexec.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The previous animation is stopped and dropped first, so the spinner from states 2 and 3 does
	 * not keep running after the icon changes. States 0 and 1 show the connect icon, 2 and 3 a
	 * spinner, and 4 the clear icon.
	 */
	private void setConnectDrawable(int state) {
		if (frameAnimationConnect != null) {
			frameAnimationConnect.stop();
			frameAnimationConnect = null;
		}
		switch (state) {
		case 0:
		case 1:
			buttonConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_connect), null);
			break;
		case 2:
		case 3:
			buttonConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.spin_animation), null);
			// Index 2 is the right-hand drawable set on the line above. The cast requires
			// spin_animation to inflate to an AnimationDrawable.
			frameAnimationConnect = (AnimationDrawable) buttonConnect.getCompoundDrawables()[2];
			frameAnimationConnect.start();

			break;
		case 4:
			buttonConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_clear), null);
			break;
		}		
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set after super.onCreate but before setContentView, so the inflated views pick up the
		// Holo theme.
		super.setTheme(android.R.style.Theme_Holo);
		
		setContentView(R.layout.activity_configuration);
		
		checkBoxAutoexec = (CheckBox) findViewById(R.id.checkBoxAutoexec);
		
		radioButtonOrientationAuto = (RadioButton) findViewById(R.id.radioButtonOrientationAuto);
		radioButtonOrientationPortrait = (RadioButton) findViewById(R.id.radioButtonOrientationPortrait);
		radioButtonOrientationLandscape = (RadioButton) findViewById(R.id.radioButtonOrientationLandscape);
		// All three orientation buttons share the same action: lockOrientation reads whichever
		// button is checked, applies it and stores it.
		radioButtonOrientationAuto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				lockOrientation(true);
			}
		});
		radioButtonOrientationPortrait.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				lockOrientation(true);
			}
		});
		radioButtonOrientationLandscape.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				lockOrientation(true);
			}
		});
		
		radioButtonLayoutPrimary = (RadioButton) findViewById(R.id.radioButtonLayoutPrimary);
		radioButtonLayoutSecondary = (RadioButton) findViewById(R.id.radioButtonLayoutSecondary);
		radioButtonLayoutPrimary.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectLayout(true);
			}
		});
		radioButtonLayoutSecondary.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectLayout(true);
			}
		});
		
		buttonSwitchPCLayout = (Button) findViewById(R.id.buttonSwitchPCLayout);		
		buttonSwitchPCLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With no shortcut stored, opens the key-press editor with this activity as its
				// listener, so the chosen key comes back through addAction.
				if ((switchShortcutModifiers == 0) && (switchShortcutKey == 0)) {
					MacroEditorKeyDialogs.getKeyPressActionEditor(ConfigurationActivity.this, ConfigurationActivity.this, null, (byte) 0, (byte) 0).show();
				} else {
					RaldeFenKeyboard.pressAndRelease(switchShortcutModifiers, switchShortcutKey, typingSpeed);
				}
			}
		});
		
		buttonConnect = (Button) findViewById(R.id.buttonShowKeyboard);
		buttonConnect.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// States 0 and 1 start a connection, and states 2, 3 and 4 call disconnect.
				// manageUI labels state 2 as cancel.
				int state = RaldeFenHID.getState(); 
				switch (state) {
				case 0:
				case 1:
					RaldeFenHID.connect(getApplication());
					// Read by manageUI when state 4 arrives, to decide whether autoexec may run.
					connectClicked = true;
					break;
				case 2:
				case 3:
				case 4:
					RaldeFenHID.disconnect();
					break;
				}
			}
		});		
		
		buttonSettings = (Button) findViewById(R.id.buttonSettings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfigurationActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});	
		
		buttonWeb = (Button) findViewById(R.id.buttonWeb);
		buttonWeb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfigurationActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});	
		
		USBRemoteUtils.checkPermissions(this);
		USBRemoteUtils.initDirectories(this);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);  
		
		
		cl = new ChangeLog(this);

		// On the very first run only the stored version is recorded. The change-log dialog
		// therefore appears only on later runs that firstRun reports.
		if (cl.firstRunEver()) {
		    cl.updateVersionInPreferences();
		} else {
			if (cl.firstRun()) {
			    cl.getLogDialog().show();  // Show log dialog 
			}
		}
		TipsManager.showTip(TipsManager.TIP_GENERAL, this);
		
		//--- Alert Creator ---
		if (!USBRemoteUtils.wasInfoDisplayed(sharedPref)) {
			// The warning dialog keeps appearing on each launch until one of its two buttons is
			// pressed. Both buttons mark it as displayed, and the neutral one also opens the web
			// page.
			ImageView image = new ImageView(this); 
			image.setImageResource(R.drawable.isdev);
			image.setAdjustViewBounds(true);
			image.setMaxHeight(150);
			image.setMaxWidth(150);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.important);
			alert.setMessage(R.string.configuration_text_warning);	
			alert.setView(image);
			
			alert.setNeutralButton("raldefen.com", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					USBRemoteUtils.markInfoAsDisplayed(sharedPref);
					USBRemoteUtils.loadWebpageMain(ConfigurationActivity.this);
				}
			});
		
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					USBRemoteUtils.markInfoAsDisplayed(sharedPref);
				}
			});
				alert.show();
		}
		
		ParamsManager.load(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
		USBRemoteUtils.checkPermissions(this);
		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		
		
		// Reset on every resume, because onPause has already cancelled any macro this activity
		// started earlier.
		execStarted = false;
		RaldeFenHID.addStateListener(this);
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);  
		String value;
		
		boolean storeSettings = false;
		
		// Checks the radio button that matches the saved value. A missing or unknown value falls
		// back to auto. lockOrientation(false) then applies it without writing it back.
		value = sharedPref.getString("settings_general_orientation", "AUTO");
		if ("LANDSCAPE".equals(value)) {
			radioButtonOrientationLandscape.setChecked(true);
		} else if ("PORTRAIT".equals(value)) {
			radioButtonOrientationPortrait.setChecked(true);
		} else {
			radioButtonOrientationAuto.setChecked(true);
		}
		lockOrientation(storeSettings);
		
		
		String shortcut = sharedPref.getString("settings_keyboard_layout_switch_shortcut", "None");
		setSwitchShortcut(shortcut);
		
		// Any value other than PRIMARY checks the secondary button. selectLayout(false) later
		// loads the layout and typing speed that match.
		value = sharedPref.getString("settings_selected_keyboard_layout", "PRIMARY");
		if ("PRIMARY".equals(value)) {
			radioButtonLayoutPrimary.setChecked(true);
		} else {
			radioButtonLayoutSecondary.setChecked(true);
		}
		// The radio labels show the configured layout names, with en-US for an unset one.
		value = sharedPref.getString("settings_keyboard_layout", "en-US");	
		radioButtonLayoutPrimary.setText(value);
		
		value = sharedPref.getString("settings_keyboard_layout_secondary", "en-US");	
		radioButtonLayoutSecondary.setText(value);
		
		selectLayout(storeSettings);
		
		// preloadFromFile returning true means the file exists, and loadFromFile then parses it. A
		// non-null log means parse errors, so the macro is dropped after a toast.
		if (USBRemoteUtils.hasReadWritePermission()) {
			autoexec = new Macro(MacroDataManager.AUTOEXEC_PATH);
			if (autoexec.preloadFromFile()) { //file exists
				autoexec.loadFromFile(true);
				String log = autoexec.getLog();
				if (log != null) { //file exists but macro has error(s)
					Toast.makeText(this, "Autoexec Macro has error(s): "+log, Toast.LENGTH_LONG).show();
					autoexec = null;
				}
			} else {
				autoexec = null;
			}
		} else {
			autoexec = null;
		}
		
		//call listener (after autoexec is loaded, for its checkbox):
		manageUI(RaldeFenHID.getState());
	}
	
	@Override
	protected void onPause() {		
		// Unregistered first, so no state callbacks reach the UI while the activity is paused.
		RaldeFenHID.removeStateListener(this);
		if (execStarted) {
			if (MacroExec.isExecuting()) {
				MacroExec.cancel(); 
			}
		}
		if (frameAnimationConnect != null) {
			frameAnimationConnect.stop();
			frameAnimationConnect = null;
		}
		super.onPause();
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}
	
	/**
	 * Sets the screen orientation that matches the checked button and, when store is true, saves
	 * it. If no button is checked, nothing changes.
	 */
	private void lockOrientation(boolean store) {
		SharedPreferences sharedPref = null;
		SharedPreferences.Editor editor = null;
		if (store) {
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			editor = sharedPref.edit();
		}
		if (radioButtonOrientationAuto.isChecked()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (editor != null) {
				editor.putString("settings_general_orientation", "AUTO");
				editor.apply();
			}
		} else if (radioButtonOrientationPortrait.isChecked()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (editor != null) {
				editor.putString("settings_general_orientation", "PORTRAIT");
				editor.apply();
			}
		} else if (radioButtonOrientationLandscape.isChecked()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (editor != null) {
				editor.putString("settings_general_orientation", "LANDSCAPE");
				editor.apply();
			}
		}
	}	
	
	/**
	 * Preferences are always read here, because the layout and typing speed are reloaded from them
	 * after the optional save. Since apply updates the in-memory preferences at once, the reload
	 * already sees a newly saved choice.
	 */
	private void selectLayout(boolean store) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = null;
		if (store) {
			editor = sharedPref.edit();
		}
		
		if (radioButtonLayoutPrimary.isChecked()) {
			if (editor != null) { 	
				editor.putString("settings_selected_keyboard_layout", "PRIMARY");
				editor.apply();
			}
		} else if (radioButtonLayoutSecondary.isChecked()) {
			if (editor != null) { 	
				editor.putString("settings_selected_keyboard_layout", "SECONDARY");
				editor.apply();
			}
		}
		layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
	}
	
	/**
	 * Splits the shortcut string into a modifier byte and a key byte. When both are zero, the
	 * button gets its default label. Otherwise it shows the trimmed shortcut description, padded
	 * with a space on each side.
	 */
	private void setSwitchShortcut(String value) {
		switchShortcutModifiers = KeyShortcutUtils.getModifiers(value);
		switchShortcutKey = KeyShortcutUtils.getKey(value);
		
		if ((switchShortcutModifiers == 0) && (switchShortcutKey == 0)) {
			buttonSwitchPCLayout.setText(R.string.configuration_button_switch);
			switchShortcutModifiers = 0;
			switchShortcutKey = 0;
		} else {
			buttonSwitchPCLayout.setText(" " + KeyShortcutUtils.trimDescription(value) + " ");
			switchShortcutModifiers = KeyShortcutUtils.getModifiers(value);
			switchShortcutKey = KeyShortcutUtils.getKey(value);
		}		
	}
	
	//macroeditor listener:
	@Override
	public void modifiedAction() {
	}
	
	@Override
	public void addAction(MacroAction action) {
		// Only key-press actions are handled. The modifiers and single key are turned into a label
		// string and saved. setSwitchShortcut then parses that string back, so the button and
		// stored bytes match what onResume would load.
		if (action.getType() == MacroAction.KEYPRESS) {
			byte modifiers = ((KeyPressMacroAction) action).getModifiers();
			byte[] keys = new byte[] { ((KeyPressMacroAction) action).getKey() };
			String result = KeyShortcutUtils.getLabels(modifiers, keys);	

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("settings_keyboard_layout_switch_shortcut", result);
			editor.apply();
			
			setSwitchShortcut(result);
		}
	}

	/**
	 * No macro is being edited from this screen, so the editor receives null.
	 */
	@Override
	public Macro getMacro() {		
		return null;
	}
	
}
