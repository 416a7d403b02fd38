/*
 * Drives a text screen whose text is typed out to a USB HID device through RaldeFenHID, using one
 * static TextManager that holds the field and typing logic, while this activity supplies the UI,
 * preferences and callbacks. Text reaches the manager from the keyboard, the clipboard, speech
 * recognition, a barcode scan or a separate editor. The manager calls back through
 * TextManagerListener to swap button labels and to let afterTextChanged rewrite the text.
 * Preferences are reread and device listeners added in onResume and removed in onPause, so device
 * state only updates the UI while the activity is in the foreground. Static flags raised by the
 * macro hook methods are read and cleared in afterTextChanged, which also keeps a two-step text
 * history.
 */
package com.raldefen.apps.usbremote;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.OnEmptyBufferListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.settings.SettingsTextActivity;
import com.raldefen.apps.usbremote.utils.WebViewDialog;

public class TextActivity extends Activity implements RaldeFenStateListener, OnEmptyBufferListener, TextManagerListener {

	/**
	 * Request codes for startActivityForResult. They must stay distinct from each other and from
	 * IntentIntegrator.REQUEST_CODE, since onActivityResult dispatches on requestCode alone.
	 */
	private static final int REQUEST_CODE_SPEECH = 1;
	private static final int REQUEST_CODE_EDIT_TEXT = 2;
	/**
	 * Window for dictation delay: a text change arriving within this many milliseconds of the
	 * previous one pauses auto typing.
	 */
	private static final int DICTATION_DELAY = 3000; //ms
	
	/**
	 * Static flags raised by the static hook methods below. afterTextChanged reads them only after
	 * SpeechCommandsManager.execute reports a command, and then clears all of them, so any flag
	 * left from an earlier moment is dropped at the next text change.
	 */
	private static boolean cancelMacroAction, clearMacroAction, eraseMacroAction, eraseWordMacroAction, undoMacroAction;
	/**
	 * Number of eraseWordHack calls since afterTextChanged last reset it to zero just before
	 * running speech commands. Used as the word count for TextUtils.removeLastWords.
	 */
	private static int commandEraseWordCount;
	/**
	 * Preference values cached in static fields. onResume and the toggle listener refresh them,
	 * and afterTextChanged and updateSettingsStatus read them.
	 */
	private static boolean dictationMode, listenForCommands, ignoreAfterCommand, clearAfterCommand, dictationAddSpaceOnClear, dictationDelay, massScan;	
	
	private Button buttonTextErase, buttonTextType, buttonTextClear;
	private ToggleButton toggleButtonTextMode, toggleButtonDictation, toggleButtonCommands;
	private EditText editText;

	private TextView textViewTextSettingsStatus;
	
	/**
	 * Set in onCreate so the static macro hooks can reach a Context for toasts, preferences and
	 * MacroExec.
	 */
	private static TextActivity instance;
	/**
	 * Time of the last text change seen by the dictation delay logic. onResume sets it to 0 so the
	 * first change after resuming is never delayed.
	 */
	private long dictationLastUpdateTime;
	/**
	 * Non-null only while a re-enable runnable is pending, which keeps the number of scheduled
	 * runnables to at most one per burst of changes.
	 */
	private Handler dictationDelayHandler;
	private final Runnable dictationDelayRunnable = new Runnable() {
		@Override
		public void run() {
			// Turns auto typing back on in the manager's current mode and restarts the delay
			// window from now. Clearing the handler lets the next burst schedule a new runnable.
			textManager.enableAutoTyping(textManager.getAutoTypingMode());
			dictationLastUpdateTime = System.currentTimeMillis();
			dictationDelayHandler = null;
		}
	};
	
	/**
	 * lastText is the last accepted field text and textBeforeLast the one before it. Together they
	 * form a two-step history that the cancel and undo commands use.
	 */
	private static String lastText = "", textBeforeLast = "";
	
	
	/**
	 * Static, so it survives the activity being recreated. It is built once, and onCreate binds
	 * each new instance and its EditText to it.
	 */
	private static TextManager textManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		instance = this;
		
		textViewTextSettingsStatus = (TextView) findViewById(R.id.textViewTextSettingsStatus);

		editText = (EditText) findViewById(R.id.editTextText); 
		
		buttonTextType = (Button) findViewById(R.id.buttonTextType); 
		buttonTextType.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	           textManager.typeButtonAction();
	        }
		});
		
		buttonTextErase = (Button) findViewById(R.id.buttonTextErase); 
		buttonTextErase.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	           textManager.eraseAction();
	           eraseMacroAction = false;
	        }
		});
		
		buttonTextClear = (Button) findViewById(R.id.buttonTextClear);
		buttonTextClear.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	textManager.clearButtonAction();
	        }
		});
		 
		final Button button = (Button) findViewById(R.id.buttonTextMore);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu();
			}
        });
        
		toggleButtonTextMode = (ToggleButton) findViewById(R.id.toggleButtonTextMode);
		// This listener only lasts until the first onResume, which replaces it with the shared
		// onCheckedChangeListener.
		toggleButtonTextMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TextActivity.this);
				sharedPref.edit().putBoolean("settings_text_type_realtime", isChecked).apply();
	        	textManager.setAutoTypingMode(isChecked);	           
	        	updateSettingsStatus();
	        }
		});
		
		
		toggleButtonDictation = (ToggleButton) findViewById(R.id.toggleButtonDictation);
		toggleButtonCommands = (ToggleButton) findViewById(R.id.toggleButtonCommands);
		
		
		
		if (textManager == null) {
			textManager = new TextManager();
		}
		// Must run after editText is found, because the manager binds to that field and restores
		// its state from savedInstanceState.
		textManager.onCreate(this, editText, savedInstanceState);
		

		TipsManager.showTip(TipsManager.TIP_TEXT_NEW, this);
		MacroExec.onActivityCreated(this);
		
		
	}

	/**
	 * Options are matched by position in the click handler, so this array's order must match the
	 * switch cases 0 to 5.
	 */
	private void showMenu() {
		final CharSequence[] options = { 	getString(R.string.text_action_clipboard), 
											getString(R.string.text_action_speak),  
											getString(R.string.text_action_scan), 
											getString(R.string.text_action_editor),
											getString(R.string.text_action_settings),
											getString(R.string.text_action_help)
										};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						String text = USBRemoteUtils.getClipboardText(instance);
						if (text != null) {
							// Clipboard text goes to the same entry point as speech and scan
							// results.
							textManager.addAndTypeTextAction(text);
						} else {
							Toast.makeText(TextActivity.this, R.string.text_text_clipboard_empty, Toast.LENGTH_SHORT).show();
						}
						break;
					}
					case 1: {
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-US");
		                try {
		                    startActivityForResult(intent, REQUEST_CODE_SPEECH);
		                } catch (ActivityNotFoundException a) {
		                    Toast.makeText(TextActivity.this, 
		                                    R.string.text_text_speech_error, 
		                                    Toast.LENGTH_LONG).show();
		                }
						break;
					}
					case 2: {
						IntentIntegrator integrator = new IntentIntegrator(TextActivity.this);
						// The scan result comes back through onActivityResult under
						// IntentIntegrator.REQUEST_CODE.
						integrator.initiateScan();
						break;
					}
					case 3: {
						Intent intent = new Intent(TextActivity.this, EditTextActivity.class);
						// The editor gets the current field text, and on RESULT_OK its returned
						// text replaces the field in onActivityResult.
						String text = editText.getText().toString();
						intent.putExtra(EditTextActivity.TEXT, text);
						startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
						break;
					}
					case 4: {
						Intent intent = new Intent(TextActivity.this, SettingsTextActivity.class);
						startActivity(intent);
						break;
					}
					case 5: {
						WebViewDialog wvd = new WebViewDialog(TextActivity.this, R.raw.help_text_tab, R.string.help);
						wvd.getDialog().show();	
						break;
					}				
				}
				
			}
		});
		builder.show();
	}
	
	
	
	/**
	 * Type and Erase are usable only in device state 4. In every other state both are disabled,
	 * and Clear is not touched.
	 */
	private void manageUI(int state) {
		//4: ready
		if (state == 4) {
			USBRemoteUtils.manageButtonState(buttonTextType, true);
			USBRemoteUtils.manageButtonState(buttonTextErase, true);
		} else {
			USBRemoteUtils.manageButtonState(buttonTextType, false);
			USBRemoteUtils.manageButtonState(buttonTextErase, false);
		}		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The manager writes its state into the bundle before super saves the views, and onCreate
		// hands that same bundle back to TextManager.onCreate.
		textManager.onSaveInstanceState(savedInstanceState);
	    super.onSaveInstanceState(savedInstanceState);
	}	

	@Override
	public void onStateChanged(int state) {
		manageUI(state);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		//some Text functions rely on permissions
		USBRemoteUtils.checkPermissions(this);
		
		
		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		// Listeners are added here and removed in onPause, so state and buffer callbacks only
		// arrive while the activity is resumed. The manageUI call then applies the current state
		// at once, instead of waiting for the next change.
		RaldeFenHID.addStateListener(this);
		RaldeFenHID.addBufferEmptyListener(this);
		manageUI(RaldeFenHID.getState());
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		textManager.setTypingPreferences(USBRemoteUtils.getKeyboardLayout(sharedPref), USBRemoteUtils.getTypingSpeed(sharedPref));
		// Auto typing mode is reread on every resume, so a change made in the settings screen
		// takes effect here. The manager therefore has to be configured before the toggles and
		// updateSettingsStatus read it below.
		textManager.setAutoTypingMode(sharedPref.getBoolean("settings_text_type_realtime", false));
		textManager.setManualModePreferences(sharedPref.getBoolean("settings_text_autoenter", false), 
													sharedPref.getBoolean("settings_text_autoclear", false),
													sharedPref.getBoolean("settings_text_manual_mode_type_on_enter", false),
													sharedPref.getBoolean("settings_text_autotype", false)
									);
		textManager.setAutoModePreferences(sharedPref.getBoolean("settings_text_auto_mode_clear_on_enter", true));		

		
		massScan = sharedPref.getBoolean("settings_text_massscan", false);		
		
		//=========================================
		//temporary disable listeners so they are not triggered from code
		toggleButtonTextMode.setOnCheckedChangeListener(null);
		// With listeners detached, the setChecked calls below only move the toggles. They do not
		// write preferences back or reload speech commands.
		toggleButtonDictation.setOnCheckedChangeListener(null);
		toggleButtonCommands.setOnCheckedChangeListener(null);
		
		toggleButtonTextMode.setChecked(textManager.getAutoTypingMode());
		
		dictationMode = sharedPref.getBoolean("settings_text_dictation_mode", false);
		toggleButtonDictation.setChecked(dictationMode);
		
		listenForCommands = sharedPref.getBoolean("settings_text_speech_commands", false);
		toggleButtonCommands.setChecked(listenForCommands);
		
		// This replaces the listener set on the text mode toggle in onCreate with the shared one,
		// which also reloads speech commands and refreshes the status line.
		toggleButtonTextMode.setOnCheckedChangeListener(onCheckedChangeListener);
		toggleButtonDictation.setOnCheckedChangeListener(onCheckedChangeListener);
		toggleButtonCommands.setOnCheckedChangeListener(onCheckedChangeListener);
		//========================================		
		
		ignoreAfterCommand = sharedPref.getBoolean("settings_text_ignore_after_command", true);
		clearAfterCommand = sharedPref.getBoolean("settings_text_clear_after_command", true);
		dictationAddSpaceOnClear = sharedPref.getBoolean("settings_text_dictation_mode_space_on_clear", true);		 
		dictationDelay = sharedPref.getBoolean("settings_text_dictation_mode_delay", false);
		
		updateSettingsStatus();
		// Resetting to 0 makes the first change after resuming fall outside the 3000 ms window,
		// because the current time is far larger than 3000.
		dictationLastUpdateTime = 0;
		loadSpeechCommands();
	}
	
	private void loadSpeechCommands() {
		// Speech commands are loaded only when command listening and auto typing are both on.
		// After the toggles change this is called again, so it can run several times while the
		// activity is open.
		if ((listenForCommands) && (textManager.getAutoTypingMode())) {
			SpeechCommandsManager.init(this);
			String duplicatedKeywords = SpeechCommandsManager.getDuplicatedKeywords();
			// Duplicated keywords only trigger an error dialog listing them. Loading still goes
			// ahead.
			if (duplicatedKeywords != null) {
		        String message = getString(R.string.text_duplicated_keywords_found);
		        message += "\n" + duplicatedKeywords + "\n";
		        message += getString(R.string.text_duplicated_keywords_remove);
		        
		        AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    	alert.setTitle(R.string.error);	    	
		    	alert.setMessage(message);
		    	alert.setNeutralButton(R.string.ok, null);
		    	alert.show();
			}
		}
	}
	
	/**
	 * Builds a line of bracketed labels for the active options. The nesting follows their
	 * dependencies: dictation options show only in auto mode with dictation on, and "clear after
	 * command" shows only together with "ignore after command". For example, auto mode with clear
	 * on enter, dictation on and only the space option gives "[clear on enter title] [space on
	 * clear title] ".
	 */
	private void updateSettingsStatus() {
		String activeOptions = "";
    	if (massScan) {
			activeOptions += "[" + getString(R.string.settings_text_massscan_title) + "] ";
		}    	
    	if (textManager.getAutoTypingMode()) {
    		if (textManager.getAutoModeClearOnEnter()) {
        		activeOptions += "[" + getString(R.string.settings_text_auto_mode_clear_on_enter_title) + "] ";   
        	}
    		if (dictationMode) {
    			if (dictationAddSpaceOnClear) {
    				activeOptions += "[" + getString(R.string.settings_text_dictation_mode_space_on_clear_title) + "] ";
    			}    			
    			if (dictationDelay) {
    				activeOptions += "[" + getString(R.string.settings_text_dictation_mode_delay_title) + "] ";
    			}   	 
    			if (listenForCommands) {
        			if (ignoreAfterCommand) {
        				activeOptions += "[" + getString(R.string.settings_text_ignore_after_command_title) + "] ";
        				if (clearAfterCommand) {
        					activeOptions += "[" + getString(R.string.settings_text_clear_after_command_title) + "] ";
        				}
        			} 
 				}
    		}   
    		
    	} else {    		
    		if (textManager.getManualModeAutoAddEnter()) {
    			activeOptions += "[" + getString(R.string.settings_text_autoenter_title) + "] ";
    		}    		
	    	if (textManager.getManualModeAutoClear()) {
	    		activeOptions += "[" + getString(R.string.settings_text_autoclear_title) + "] ";
	    	}
	    	if (textManager.getManualModeTypeOnEnter()) {
	    		activeOptions += "[" + getString(R.string.settings_text_manual_mode_type_on_enter_title) + "] ";
	    	}
	    	if (textManager.getManualModeAutoTypeActions()) {
	    		activeOptions += "[" + getString(R.string.settings_text_autotype_title) + "] ";
	    	}
    	}
    	
    	// With no active option, the label shows a bracketed "none" string rather than staying
    	// empty.
    	if (activeOptions.length() == 0) {
    		activeOptions = "[" + getString(R.string.none) + "] ";
    	}
    	textViewTextSettingsStatus.setText(getString(R.string.text_text_active_options) + "\n" + activeOptions);
    	
    	// The dictation and commands toggles are used only in auto typing mode, and commands only
    	// with dictation on. INVISIBLE keeps their layout space, so the other views do not shift.
    	if (textManager.getAutoTypingMode()) {
    		toggleButtonDictation.setVisibility(View.VISIBLE);
        	toggleButtonCommands.setVisibility(View.VISIBLE);
        	if (dictationMode) {
        		toggleButtonCommands.setEnabled(true);
        	} else {
        		toggleButtonCommands.setEnabled(false);
        	}
    	} else {
    		toggleButtonDictation.setVisibility(View.INVISIBLE);
        	toggleButtonCommands.setVisibility(View.INVISIBLE);        	    		
    	}
	}
	
	@Override
	protected void onPause() {
		// Paired with onResume: the manager is paused first, then both device listeners are
		// removed.
		textManager.onPause();
		RaldeFenHID.removeStateListener(this);	
		RaldeFenHID.removeBufferEmptyListener(this);
		super.onPause();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
			case REQUEST_CODE_SPEECH: {
		        if ((resultCode == RESULT_OK) && (data != null)) {
		            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		            // Only the first recognition result is used.
		            String text = results.get(0);		            
		            textManager.addAndTypeTextAction(text);
		        }
		        break;
			}
			case REQUEST_CODE_EDIT_TEXT: {
		        if ((resultCode == RESULT_OK) && (data != null)) {
		            String text = data.getStringExtra(EditTextActivity.TEXT);
		            // Setting the field text runs the field's normal change handling, the same as
		            // typing.
		            editText.setText(text);
		        }
		        break;
			}
		    case IntentIntegrator.REQUEST_CODE: {		    	
		        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		        if (scanResult != null) {
		        	String text = scanResult.getContents();		       		        	
					// The result is passed on even when getContents is null. The mass scan loop
					// restarts the scanner only for non-null content, so cancelling the scanner
					// ends the loop.
					textManager.addAndTypeTextAction(text);
					if ((massScan) && (text != null)) {
						IntentIntegrator integrator = new IntentIntegrator(this);
						integrator.initiateScan();	
					}
		        }
		        break;
		    }						
	    }
	}
	
	
	
	//from Macro
	public static void eraseHack() {
		if (textManager != null) {
			textManager.eraseAction();
			eraseMacroAction = true;
		}
	}	
	/**
	 * Each call adds one word to erase. Two calls during one command give commandEraseWordCount 2,
	 * so afterTextChanged removes the last two words of the stripped text.
	 */
	public static void eraseWordHack() {
		if (textManager != null) {
			eraseWordMacroAction = true;
			commandEraseWordCount++;
		}
	}
	
	public static void undoHack() {
		if (textManager != null) {
			undoMacroAction = true;
		}
	}
	public static void cancelHack() {
		if (textManager != null) {			
			cancelMacroAction = true;
		}
	}
	public static void clearHack() {
		if (textManager != null) {
			clearMacroAction = true;
		}
	}	
	
	/**
	 * Runs a macro file, but only when an activity instance and a manager exist. A non-null log
	 * after loading means the file had errors, and it is shown instead of running. The macro runs
	 * only if the device is ready, with the keyboard layout and typing speed from preferences.
	 */
	public static void runMacroHack(String path) {
		if ((instance != null) && (textManager != null)) {
			if (USBRemoteUtils.hasReadWritePermission()) {
				Macro macro = new Macro(path);
				macro.loadFromFile(true);
				
				String log = macro.getLog();
				if (log == null) {
					//no logs
					if (RaldeFenHID.isReady()) {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);					
						MacroExec.execute(instance, macro, USBRemoteUtils.getKeyboardLayout(sharedPref), USBRemoteUtils.getTypingSpeed(sharedPref), false);
					} else {
						Toast.makeText(instance, R.string.raldefen_not_connected, Toast.LENGTH_SHORT).show();
					}
				} else {
					macro.showErrorLog();
				}			
			} else {
				Toast.makeText(instance, R.string.no_read_write_permission, Toast.LENGTH_LONG).show();
			}
		}			
	}
	
	
	
	
	
	@Override
	public void onLocalBufferEmpty(int interfaceId) {		
	}
	@Override
	public void onRemoteBufferEmpty(int interfaceId) {
		// Only the remote buffer event is passed on. The manager uses it to continue typing once
		// the device has drained its buffer.
		textManager.onRemoteBufferEmpty(interfaceId);	
	}
	
	//TextManagerListener
	@Override
	public void showCrashMessage(String info) {
		Toast.makeText(this, R.string.text_text_fatal_error, Toast.LENGTH_LONG).show();		
	}
	@Override
	public void showRemovedTextMessage(String info) {
		String message = getString(R.string.text_text_removed_message_1) + info + getString(R.string.text_text_removed_message_2);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();	
	}
	
	@Override
	public void showCancelButton() {
		// Type is enabled even when the device is not ready, so it can act as Cancel. Locking the
		// mode toggle prevents a mode switch while typing is in progress.
		buttonTextType.setEnabled(true);
		buttonTextType.setText(R.string.cancel);
		buttonTextType.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_close, 0, 0);
		toggleButtonTextMode.setEnabled(false);				
	}
	
	@Override
	public void showTypeButton() {		
		buttonTextType.setText(R.string.type);
		buttonTextType.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_keyb_hot, 0, 0);
		toggleButtonTextMode.setEnabled(true);
		// The Type button was force-enabled for Cancel, so its enabled state is reset from the
		// current device state.
		manageUI(RaldeFenHID.getState());
	}
	@Override
	public void showUndoButton() {
		buttonTextClear.setText(R.string.undo);
		buttonTextClear.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_undo_hot, 0, 0);
	}

	@Override
	public void showDeleteButton() {
		buttonTextClear.setText(R.string.clear);
		buttonTextClear.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_delete_hot, 0, 0);		
	}		
	
	@Override
	public String afterTextChanged(String text) {
		if ((dictationMode) && (dictationDelay) && (textManager.getAutoTypingMode())) {
			long now = System.currentTimeMillis();
			// Example: the last change was at time T and this one is at T+1000. That is before
			// T+3000, so auto typing is paused and the runnable is scheduled for T+4000. A further
			// change at T+2000 pauses typing again without scheduling a second runnable.
			if (now < dictationLastUpdateTime + DICTATION_DELAY) {
				if (dictationDelayHandler == null) {
					dictationDelayHandler = new Handler();
					dictationDelayHandler.postDelayed(dictationDelayRunnable, DICTATION_DELAY);
				}	
				textManager.disableAutoTyping();
			}
			dictationLastUpdateTime = now;
		}
		
		
		boolean updateText = false;
		boolean updateTextStack = true;
		if ((dictationMode) && (listenForCommands) && (textManager.getAutoTypingMode())) {
			// Reset before execute, so only eraseWordHack calls made from here on are counted.
			commandEraseWordCount = 0;
			System.out.println("speech exec: " + ignoreAfterCommand);
			if (SpeechCommandsManager.execute(text, lastText, false)) {
				Toast toast = Toast.makeText(this, SpeechCommandsManager.getExecutionLog(), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();	
								    				    		
				text = SpeechCommandsManager.getStrippedText();
				updateText = true;
							
				boolean canClear = true;
				if (ignoreAfterCommand) {
					// Example: lastText "hello" and stripped text "hello world" give "hello", so
					// words after a command are not taken.
					if (text.startsWith(lastText)) {
						text = lastText;
					}
				} 
				// Cancel keeps the previous text and leaves the history untouched. The later
				// checks can still override it.
				if (cancelMacroAction) {
					text = lastText;
					canClear = false;
					updateTextStack = false;
				}
				if (eraseMacroAction) {
					text = "";
					undoMacroAction = false;
					eraseWordMacroAction = false;
					clearMacroAction = false;
				}
				
				// Undo steps back one entry, and lastText is set to match so the next change is
				// compared against the restored text. Only two entries exist, so a second undo
				// restores the same text again.
				if (undoMacroAction) {
					text = textBeforeLast;
					lastText = textBeforeLast;
					canClear = false;
					updateTextStack = false;
					eraseWordMacroAction = false;
					clearMacroAction = false;
				}
				
				if (clearMacroAction) {
					textManager.clearTextField(true, dictationAddSpaceOnClear);
					updateTextStack = false;
					canClear = false;
					text = "";
					eraseWordMacroAction = false;
				}
				
				// Runs on the text as left by the checks above. Erase, undo and clear all reset
				// this flag first.
				if (eraseWordMacroAction) {					
					text = TextUtils.removeLastWords(text, commandEraseWordCount);
					canClear = false;
				}
				
				// Clearing after a command applies only when no cancel, undo, clear or erase word
				// ran. It also resets the text the manager has recorded as sent to the computer.
				if ((ignoreAfterCommand) && (clearAfterCommand)) {
					if (canClear) {
						text = "";
						textManager.resetPCText();	
					}	 
				}					
			}					
		}
		
		// Every hook flag is cleared on each call, whether or not a command ran, so a flag cannot
		// carry over to a later change.
		eraseMacroAction = false;
		eraseWordMacroAction = false;		
		undoMacroAction = false;
		cancelMacroAction = false;
		clearMacroAction = false;
		
		// Identical text is not pushed, so repeated callbacks with the same content cannot
		// overwrite textBeforeLast and break undo.
		if (text.equals(lastText)) {
			updateTextStack = false;
		}
		// Pushes the accepted text: the old lastText becomes textBeforeLast. With "a" then "ab",
		// lastText is "ab" and textBeforeLast is "a".
		if (updateTextStack) {
			textBeforeLast = lastText;
			lastText = text;
		}
		if (updateText) {
			return text;
		} else {
			return null;
		}
	}
	
	@Override
	public void keyPressed(byte modifiers, byte key) {		
		// Keys and strings typed by the manager are forwarded to MacroRecorder. textTyped passes 0
		// as the second argument.
		MacroRecorder.keyboardPressReleaseAction(modifiers, key);
	}
	@Override
	public void textTyped(String text) {
		MacroRecorder.stringAction(text, (byte) 0);
	}
	
	

	/**
	 * One listener for all three toggles. Each one saves its preference and updates the matching
	 * state, then speech commands are reloaded and the status line is refreshed, because each
	 * toggle affects both.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TextActivity.this);
			if (buttonView.equals(toggleButtonTextMode)) {
    			sharedPref.edit().putBoolean("settings_text_type_realtime", isChecked).apply();
	        	textManager.setAutoTypingMode(isChecked);
    		} else if (buttonView.equals(toggleButtonDictation)) {
    			sharedPref.edit().putBoolean("settings_text_dictation_mode", isChecked).apply();			    	
    			dictationMode = isChecked;
    		} else if (buttonView.equals(toggleButtonCommands)) {
    			sharedPref.edit().putBoolean("settings_text_speech_commands", isChecked).apply();
    			listenForCommands = isChecked;
    		}   		
    		loadSpeechCommands();
    		updateSettingsStatus();            
        }  		
	};

	
}
