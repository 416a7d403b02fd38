/*
 * Drives a macro recording screen. Its buttons start, pause, resume and stop a recording held by
 * the static MacroRecorder, and an options menu inserts pause, sync and fixed delay actions while
 * recording. Three recording settings (skip delay, max delay and sync) move between the spinners
 * and checkbox, shared preferences and MacroRecorder.setParams. They are reloaded on every resume
 * and saved on every change. The macro's name, path and database id come from the launching intent
 * and go to the recorder at start. After stop, a saved macro can be opened for preview on the
 * parent ActivityStack, which also asks this screen before back navigation may leave.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroConst;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.utils.WebViewDialog;

import java.io.File;

public class RecordMacroActivity extends Activity implements ActivityStackListener {

	/**
	 * One listener instance serves both spinners, so a change in either one re-reads and saves all
	 * three settings together.
	 */
	private final MyOnItemSelectedListener spinnerListener = new MyOnItemSelectedListener();
	private final MyOnClickListener checkBoxListener = new MyOnClickListener();


	private ImageButton buttonMacroAddAction;
	private ImageButton buttonMacroStart;
	private ImageButton buttonMacroPause;
	private ImageButton buttonMacroStop;

	private Spinner spinnerRecordingSkipDelay;
	private Spinner spinnerRecordingMaxDelay;
	private CheckBox checkBoxRecordingSync;

	private Button buttonRecorderReset;
	private Button buttonRecorderHelp;

	/**
	 * Database id of the macro being recorded; it stays 0 when the intent carries no id extra.
	 */
	private long dbId;
	private String path;
	private String name;

	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; each delay id adds
	 * the milliseconds named in it.
	 */
	private static final int ID_PAUSE = 0;
	private static final int ID_SYNC = 1;
	private static final int ID_DELAY_100 = 2;
	private static final int ID_DELAY_500 = 3;
	private static final int ID_DELAY_1000 = 4;
	private static final int ID_DELAY_2000 = 5;
	private static final int ID_DELAY_5000 = 6;
	private static final int ID_DELAY_10000 = 7;

	/**
	 * Fallbacks for settings missing from the preferences, and the values the reset button
	 * restores.
	 */
	public static final int DEFAULT_SKIP_DELAY = 100;
	public static final int DEFAULT_MAX_DELAY = 1000001;
	public static final boolean DEFAULT_SYNC = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_macro);	
		
		buttonMacroAddAction = (ImageButton)findViewById(R.id.buttonMacroAddAction);
		buttonMacroAddAction.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				// Opens the menu built in onCreateOptionsMenu, whose items only take effect while
				// the recorder reports recording.
				openOptionsMenu();				
			}
		});
		buttonMacroStart = (ImageButton)findViewById(R.id.buttonMacroStart);
		buttonMacroStart.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				// An existing file at the target path is only overwritten after the user confirms.
				// With no path, no file yet, or a paused recording to resume, it starts at once.
				if (path != null) {
					File macroFile = new File(path);
					if (macroFile.exists() && !MacroRecorder.isRecording()) {
						getOverwriteDialog().show();
					} else {
						startOrResumeAction();		
					}
				} else {
					startOrResumeAction();	
				}	
			}
		});
		buttonMacroPause = (ImageButton)findViewById(R.id.buttonMacroPause);
		buttonMacroPause.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				MacroRecorder.pauseRecording();
				manageRecordingButtons();			
			}
		});		
		buttonMacroStop = (ImageButton)findViewById(R.id.buttonMacroStop);
		buttonMacroStop.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				// Stopping comes before saving, and the buttons are refreshed so start is enabled
				// again; a null from saveMacro ends the tap without a preview.
				MacroRecorder.stopRecording();
				manageRecordingButtons();
				final Macro savedMacro = MacroRecorder.saveMacro();	
				if (savedMacro != null) {
					//show macro preview
					getPreviewDialog(savedMacro).show();
				}
			}
		});
			
		spinnerRecordingSkipDelay = (Spinner)findViewById(R.id.spinnerRecordingSkipDelay);
		spinnerRecordingSkipDelay.setOnItemSelectedListener(spinnerListener);	
		spinnerRecordingMaxDelay = (Spinner)findViewById(R.id.spinnerRecordingMaxDelay);
		spinnerRecordingMaxDelay.setOnItemSelectedListener(spinnerListener);	
		checkBoxRecordingSync = (CheckBox)findViewById(R.id.checkBoxRecordingSync);
		checkBoxRecordingSync.setOnClickListener(checkBoxListener);
		// These fixed selections only hold until onResume replaces them with the stored settings.
		spinnerRecordingSkipDelay.setSelection(2);
		spinnerRecordingMaxDelay.setSelection(2);
		checkBoxRecordingSync.setChecked(true);
		
		
		buttonRecorderReset = (Button)findViewById(R.id.buttonRecorderReset);
		buttonRecorderReset.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RecordMacroActivity.this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("settings_macro_skip_delay", DEFAULT_SKIP_DELAY);
				editor.putInt("settings_macro_max_delay", DEFAULT_MAX_DELAY);
				editor.putBoolean("settings_macro_sync", DEFAULT_SYNC);
				editor.apply();
				MacroRecorder.setParams(DEFAULT_SKIP_DELAY, DEFAULT_MAX_DELAY, DEFAULT_SYNC);
				
				// Positions are looked up by value in the return-value arrays, so the spinners
				// show the defaults wherever those sit in the lists.
				spinnerRecordingSkipDelay.setSelection(USBRemoteUtils.getReturnValuePosition(RecordMacroActivity.this, R.array.macroSkipDelayReturnList, DEFAULT_SKIP_DELAY));
				spinnerRecordingMaxDelay.setSelection(USBRemoteUtils.getReturnValuePosition(RecordMacroActivity.this, R.array.macroMaxDelayReturnList, DEFAULT_MAX_DELAY));
				checkBoxRecordingSync.setChecked(DEFAULT_SYNC);
			}
		});
		
		buttonRecorderHelp = (Button)findViewById(R.id.buttonRecorderHelp);
		buttonRecorderHelp.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				// The help dialog takes MainActivity's static instance as its context, not this
				// activity.
				WebViewDialog wvd = new WebViewDialog(MainActivity.instance, R.raw.help_macro_recorder, R.string.help);
				wvd.getDialog().show();			
			}
		});
		
		// The application context is passed so the recorder does not hold on to this activity.
		MacroRecorder.setContext(getApplicationContext());
		
		Intent intent = getIntent();
		// Missing extras leave dbId at 0 and path null; a null path makes the start button skip
		// its overwrite check.
		dbId = intent.getLongExtra(MacroConst.EXTRA_MACRO_ID, 0);
		path = intent.getStringExtra(MacroConst.EXTRA_MACRO_PATH);
		name = intent.getStringExtra(MacroConst.EXTRA_MACRO_NAME);	
		if (name == null) {
			name = "Macro";
		}
	}

	/**
	 * Resumes when a recording already exists, which is the paused case because start is disabled
	 * while recording runs unpaused; otherwise it starts a new recording with this screen's name,
	 * path and id and shows a toast.
	 */
	private void startOrResumeAction() {
		if (MacroRecorder.isRecording()) {
			MacroRecorder.resumeRecording();
		} else {
			MacroRecorder.startRecording(name, path, dbId);
			Toast.makeText(this, R.string.record_macro_text_recording_started, Toast.LENGTH_LONG).show();
		}
		manageRecordingButtons();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pause and sync keep order 0 (Menu.NONE) and so sort before the delays, which use orders
		// 1 to 6.
		menu.add(Menu.NONE, ID_PAUSE, Menu.NONE, "Add Pause");	
		menu.add(Menu.NONE, ID_SYNC, Menu.NONE, "Add Sync");
		menu.add(Menu.NONE, ID_DELAY_100, 1, "Add 100ms delay");	
		menu.add(Menu.NONE, ID_DELAY_500, 2, "Add 500ms delay");	
		menu.add(Menu.NONE, ID_DELAY_1000, 3, "Add 1sec delay");	
		menu.add(Menu.NONE, ID_DELAY_2000, 4, "Add 2sec delay");	
		menu.add(Menu.NONE, ID_DELAY_5000, 5, "Add 5sec delay");	
		menu.add(Menu.NONE, ID_DELAY_10000, 6, "Add 10sec delay");
		return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Items are ignored unless recording, and true is returned either way; for example
		// ID_DELAY_2000 adds a 2000 ms delay action.
		if (MacroRecorder.isRecording()) {
	        switch (item.getItemId()) {                    
                case ID_PAUSE:  
                	MacroRecorder.pauseAction();
                	break;
                case ID_SYNC:  
                	MacroRecorder.syncAction();
                	break;	
                	
                case ID_DELAY_100:  
                	MacroRecorder.delayAction(100);
                	break;	
                case ID_DELAY_500:  
                	MacroRecorder.delayAction(500);
                	break;	
                case ID_DELAY_1000:  
                	MacroRecorder.delayAction(1000);
                	break;		
                case ID_DELAY_2000:  
                	MacroRecorder.delayAction(2000);
                	break;	
                case ID_DELAY_5000:  
                	MacroRecorder.delayAction(5000);
                	break;	
                case ID_DELAY_10000:  
                	MacroRecorder.delayAction(10000);
                	break;	                	
	        }
		} 
    	return true;
    }
	
	@Override
	public void onBackPressed() {
		// Back only leaves when onActivityStackBackPressed allows it.
		if (onActivityStackBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onActivityStackBackPressed() {
		// Leaving is refused with a toast while a recording is in progress, so back navigation
		// cannot leave mid-recording.
		boolean goBack = true;
		if (MacroRecorder.isRecording()) {
			Toast.makeText(this, R.string.record_macro_text_in_progress, Toast.LENGTH_LONG).show();
			goBack = false;
		} 
		return goBack;	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		// Button states are rebuilt from the static recorder state, which can change while this
		// screen is not shown.
		manageRecordingButtons();
		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored settings go to the recorder first and then to the widgets, which are positioned
		// by value in the return-value arrays.
		int skip = sharedPref.getInt("settings_macro_skip_delay", DEFAULT_SKIP_DELAY);
		int max = sharedPref.getInt("settings_macro_max_delay", DEFAULT_MAX_DELAY);
		boolean sync = sharedPref.getBoolean("settings_macro_sync", DEFAULT_SYNC);
		MacroRecorder.setParams(skip, max, sync);
		spinnerRecordingSkipDelay.setSelection(USBRemoteUtils.getReturnValuePosition(this, R.array.macroSkipDelayReturnList, skip));
		spinnerRecordingMaxDelay.setSelection(USBRemoteUtils.getReturnValuePosition(this, R.array.macroMaxDelayReturnList, max));
		checkBoxRecordingSync.setChecked(sync);
		
		// This screen is the ActivityStack listener only while resumed; onPause clears the
		// listener again.
		ActivityStack.setListener(this);
	}

	@Override
	protected void onPause() {
		ActivityStack.setListener(null);
		super.onPause();
	}	
	
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {		
		public MyOnItemSelectedListener() {
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			refreshRecordingSettings();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//not needed
		}
	}
	
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			refreshRecordingSettings();
		}
	}
	
	/**
	 * Each spinner's displayed string is turned into its int through that setting's display and
	 * return arrays. The recorder gets the new values, and apply saves them so the next onResume
	 * reads them back.
	 */
	private void refreshRecordingSettings() {
		int skip =  USBRemoteUtils.getIntReturnValueFromDisplayValue(this, R.array.macroSkipDelayDisplayList, R.array.macroSkipDelayReturnList, String.valueOf(spinnerRecordingSkipDelay.getSelectedItem()));
		int max =  USBRemoteUtils.getIntReturnValueFromDisplayValue(this, R.array.macroMaxDelayDisplayList, R.array.macroMaxDelayReturnList, String.valueOf(spinnerRecordingMaxDelay.getSelectedItem()));
		boolean sync = checkBoxRecordingSync.isChecked();
		MacroRecorder.setParams(skip, max, sync);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("settings_macro_skip_delay", skip);
		editor.putInt("settings_macro_max_delay", max);
		editor.putBoolean("settings_macro_sync", sync);
		editor.apply();
	}

		
	/**
	 * Idle enables only start; running enables pause, stop and add-action but not start; paused
	 * swaps pause for start so start resumes.
	 */
	private void manageRecordingButtons() {
		if (MacroRecorder.isRecording()) {
			if (MacroRecorder.isPaused()) {
				USBRemoteUtils.manageButtonState(buttonMacroPause, false);	
				USBRemoteUtils.manageButtonState(buttonMacroStart, true);
			} else {
				USBRemoteUtils.manageButtonState(buttonMacroPause, true);
				USBRemoteUtils.manageButtonState(buttonMacroStart, false);
			}
			USBRemoteUtils.manageButtonState(buttonMacroAddAction, true);
			USBRemoteUtils.manageButtonState(buttonMacroStop, true);
		} else {
			USBRemoteUtils.manageButtonState(buttonMacroAddAction, false);
			USBRemoteUtils.manageButtonState(buttonMacroStart, true);
			USBRemoteUtils.manageButtonState(buttonMacroPause, false);
			USBRemoteUtils.manageButtonState(buttonMacroStop, false);	
		}		
	}
	
	

	/**
	 * Built on the parent cast to ActivityStack, so this screen must be hosted in one. Yes pushes
	 * PreviewMacroActivity with the macro's file path, or with its database id when it has no
	 * path; No closes this screen.
	 */
	private AlertDialog getPreviewDialog(final Macro macro) {
		AlertDialog.Builder dialog = new AlertDialog.Builder((ActivityStack) getParent());
		dialog.setTitle(R.string.record_macro_text_edit_title);
		dialog.setMessage(R.string.record_macro_text_edit);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent();
				if (macro.getPath() != null) {
					intent.putExtra(MacroConst.EXTRA_MACRO_PATH, macro.getPath());
				} else {
					intent.putExtra(MacroConst.EXTRA_MACRO_ID, macro.id);
				}
				intent.setClass(getParent(), PreviewMacroActivity.class);		
				((ActivityStack) getParent()).push("PreviewMacroActivity", intent);				
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				RecordMacroActivity.this.finish();		
			}
		});
		return dialog.create();
	}
		

	/**
	 * Yes goes on to start recording at the existing path; No only dismisses the dialog, and
	 * nothing starts.
	 */
	private AlertDialog getOverwriteDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder((ActivityStack) getParent());
		dialog.setTitle(R.string.record_macro_text_overwrite_title);
		dialog.setMessage(R.string.record_macro_text_overwrite);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				startOrResumeAction();	
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		return dialog.create();
	}

	


}
