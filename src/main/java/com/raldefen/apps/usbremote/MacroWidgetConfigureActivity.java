/*
 * Configures one action that either a home-screen widget or a Tasker host will later run. onCreate
 * reads the launch intent and sets up the screen. A breadcrumb extra marks a Tasker launch and
 * restores any saved bundle into the fields. Otherwise a widget id is required, or the activity
 * closes. The action-type spinner drives setActionMode, which shows the panel for the chosen kind.
 * Pressing back makes onBackPressed collect the action, param and flags through getAction,
 * getParam and getFlags, check them, and ask for confirmation when edits change a stored Tasker
 * action. saveSetResultAndPressBack then either writes SharedPreferences for the widget or returns
 * a result bundle to Tasker, and static helpers read and delete those widget preferences.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.PickMacroActivity;
import com.raldefen.apps.usbremote.tasker.TaskerPlugin;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

public class MacroWidgetConfigureActivity extends Activity {

	/**
	 * Timeout requested from the Tasker host only when the sync box is ticked and the host
	 * supports synchronous execution; 60000 ms is one minute.
	 */
	private static final int DEFAULT_TASKER_TIMEOUT_MS = 60000;

	/**
	 * The mode values double as positions in the action-type spinner. setActionMode selects the
	 * spinner at the mode, and getAction and getParam compare the selected position against these
	 * constants, so the spinner's entries must stay in this order.
	 */
	private static final int MODE_TYPE = 0;
	private static final int MODE_CLIPBOARD = 1;
	private static final int MODE_KEY = 2;
	private static final int MODE_MACRO = 3;
	private static final int MODE_CONSUMER = 4;
	private static final int MODE_CONNECTION = 5;

	/**
	 * SharedPreferences file holding the action settings of every widget; the prefix below is
	 * joined with the widget id to keep each widget's entries apart.
	 */
	private static final String PREFS_NAME = "com.raldefen.apps.usbremote.MacroWidget";
	private static final String PREF_PREFIX_KEY = "appwidget_";

	/**
	 * Values restored from a saved Tasker bundle; askToOverwrite compares the new values against
	 * them to decide whether to ask before saving.
	 */
	private String bundleName;
	private String bundleAction;
	private String bundleParam;
	private String bundleFlags;
	/**
	 * True when the saved bundle carried the variable-replace key, meaning replacement was
	 * requested for the stored action.
	 */
	private boolean bundleTaskerReplace;
	/**
	 * Mode the panels currently show, -1 until setActionMode first runs; the spinner listener
	 * compares against it so a repeated report of the same position does not reset the panels.
	 */
	private int actionMode = -1;
	
	private TextView textViewWidgetConfigActionName; 

	
	private Spinner spinnerWidgetConfigActionType;
	private EditText editTextWidgetConfigActionName;
	private CheckBox checkBoxWidgetConfigTaskerReplace;
	private CheckBox checkBoxWidgetConfigTaskerSync;
	private CheckBox checkBoxWidgetConfigWidgetDisconnect;

	
	/**
	 * Panels for the action kinds; setActionMode hides all of them and then shows only the one for
	 * the current mode. Clipboard mode has no panel.
	 */
	private View viewText;
	private View viewKey;
	private View viewMacro;
	private View viewMedia;
	private View viewConnection;

	/**
	 * True when configuring a home-screen widget, false for a Tasker action; it chooses the save
	 * path in saveSetResultAndPressBack.
	 */
	private boolean widgetMode;
	/**
	 * True only when a Tasker bundle with a stored name is being edited; it keeps the typed name
	 * from being replaced on a mode change and turns on the overwrite check.
	 */
	private boolean isEditing;
	/**
	 * Stays INVALID_APPWIDGET_ID for Tasker configuration; the widget path finishes the activity
	 * if no id arrives.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private EditText editTextWidgetConfigToType;
	private CheckBox checkBoxWidgetConfigPressEnter;

	private Spinner spinnerWidgetConfigMedia;

	private TextView textViewWidgetConfigKeyPreview;
	private Button buttonWidgetConfigSetKey;
	/**
	 * Key combination as a "+"-joined string such as "Ctrl+Shift+A", null until one is chosen or
	 * restored; it becomes the param for key actions.
	 */
	private String selectedKeyCombination;

	private RadioButton radioWidgetConfigConnect;
	private RadioButton radioWidgetConfigDisconnect;

	
	private TextView textViewWidgetConfigMacrosSelected;
	private Button buttonWidgetConfigMacrosPick;


	/**
	 * Obtained only when a macro has to be fetched by id, and closed and cleared in onPause.
	 */
	private MacroDB dbHelper;
	/**
	 * Macro chosen through the picker or restored from a saved action; whether it has a path
	 * decides if it is saved as a file action (path) or a database action (id).
	 */
	private Macro selectedMacro;
	/**
	 * Request code matched in onActivityResult so that only the picker's reply is accepted.
	 */
	private static final int REQUEST_CODE_PICK_MACRO = 1;
		

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.macro_widget_configure);
		
		Intent intent = getIntent();	
		Bundle extras = intent.getExtras(); 
		
		textViewWidgetConfigActionName = (TextView) findViewById(R.id.textViewWidgetConfigActionName); 
		editTextWidgetConfigActionName = (EditText) findViewById(R.id.editTextWidgetConfigActionName);
		
		checkBoxWidgetConfigTaskerReplace = (CheckBox) findViewById(R.id.checkBoxWidgetConfigTaskerReplace);
		checkBoxWidgetConfigTaskerSync = (CheckBox) findViewById(R.id.checkBoxWidgetConfigTaskerSync);
		checkBoxWidgetConfigWidgetDisconnect = (CheckBox) findViewById(R.id.checkBoxWidgetConfigWidgetDisconnect);
		
		spinnerWidgetConfigActionType = (Spinner) findViewById(R.id.spinnerWidgetConfigActionType);
		
		spinnerWidgetConfigActionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first layout reports the mode onCreate set once more; only a new pick sets it.
				if (spinnerWidgetConfigActionType.getSelectedItemPosition() != actionMode) {
					setActionMode(spinnerWidgetConfigActionType.getSelectedItemPosition(), null, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		
		
		viewConnection = findViewById(R.id.radioGroupWidgetConfigConnection);
		viewText = findViewById(R.id.linearLayoutWidgetConfigText); 
		viewMacro = findViewById(R.id.linearLayoutWidgetConfigMacro);
		viewMedia = findViewById(R.id.spinnerWidgetConfigMedia);
		viewKey = findViewById(R.id.linearLayoutWidgetConfigKey);

		

		textViewWidgetConfigMacrosSelected = (TextView) findViewById(R.id.textViewWidgetConfigMacrosSelected);
		// Run as soon as the label is found, so the label reads "none" before any macro is picked.
		setSelectedMacro();


		buttonWidgetConfigMacrosPick = (Button) findViewById(R.id.buttonWidgetConfigMacrosPick);
		buttonWidgetConfigMacrosPick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The picker's reply arrives in onActivityResult, which stores the chosen macro
				// and refreshes the label.
				Intent i = new Intent(MacroWidgetConfigureActivity.this, PickMacroActivity.class);
				startActivityForResult(i, REQUEST_CODE_PICK_MACRO);
				
			}
		});


		
		checkBoxWidgetConfigPressEnter = (CheckBox) findViewById(R.id.checkBoxWidgetConfigPressEnter);
		editTextWidgetConfigToType = (EditText) findViewById(R.id.editTextWidgetConfigToType);
		radioWidgetConfigConnect = (RadioButton) findViewById(R.id.radioWidgetConfigConnect);
		radioWidgetConfigDisconnect = (RadioButton) findViewById(R.id.radioWidgetConfigDisconnect);
		spinnerWidgetConfigMedia = (Spinner) viewMedia;
		textViewWidgetConfigKeyPreview = (TextView) findViewById(R.id.textViewWidgetConfigKeyPreview);
		buttonWidgetConfigSetKey = (Button) findViewById(R.id.buttonWidgetConfigSetKey);
		// Same for the key preview, which shows "none" until a combination is set.
		setSelectedKeyCombination();		

		buttonWidgetConfigSetKey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a dialog for composing a key combination from a key spinner and one
				// checkbox per modifier; the stored combination changes only when OK is pressed.
				AlertDialog.Builder alert = new AlertDialog.Builder(MacroWidgetConfigureActivity.this);
				alert.setTitle(R.string.widget_title_combination);
				
				//Create layout
				LinearLayout lin = new LinearLayout(MacroWidgetConfigureActivity.this);
				lin.setOrientation(LinearLayout.VERTICAL);

				//Create key selector
				final Spinner spinner = new Spinner(MacroWidgetConfigureActivity.this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(MacroWidgetConfigureActivity.this, android.R.layout.simple_spinner_item, KeyShortcutUtils.getKeyList(0));
				spinner.setAdapter(adapter);

				//Create checkboxes
				final CheckBox cbCtrlLeft = new CheckBox(MacroWidgetConfigureActivity.this);
				cbCtrlLeft.setText("Ctrl");
				final CheckBox cbShiftLeft = new CheckBox(MacroWidgetConfigureActivity.this);
				cbShiftLeft.setText("Shift");
				final CheckBox cbAltLeft = new CheckBox(MacroWidgetConfigureActivity.this);
				cbAltLeft.setText("Alt");
				final CheckBox cbGuiLeft = new CheckBox(MacroWidgetConfigureActivity.this);
				cbGuiLeft.setText("GUI (Win key)");
				final CheckBox cbAltRight = new CheckBox(MacroWidgetConfigureActivity.this);
				cbAltRight.setText("AltGr (right)");

				//Add elements to the layout
				lin.addView(spinner);
				lin.addView(cbCtrlLeft);
				lin.addView(cbShiftLeft);
				lin.addView(cbAltLeft);				
				lin.addView(cbGuiLeft);
				lin.addView(cbAltRight);

				alert.setView(lin);
				
				//Set checkboxes state/Key selector position based on previously selected combination
				if (selectedKeyCombination != null) {
					cbCtrlLeft.setChecked(selectedKeyCombination.contains("Ctrl"));
					cbShiftLeft.setChecked(selectedKeyCombination.contains("Shift"));
					// "AltGr" contains "Alt", so it is removed before this check; for example
					// "Ctrl+AltGr+A" becomes "Ctrl++A", which ticks Ctrl and AltGr but leaves Alt
					// clear.
					cbAltLeft.setChecked(selectedKeyCombination.replace("AltGr", "").contains("Alt"));
					// Both spellings are accepted when reading, but the OK handler always writes
					// "Gui".
					cbGuiLeft.setChecked(selectedKeyCombination.contains("Gui") || selectedKeyCombination.contains("GUI"));
					cbAltRight.setChecked(selectedKeyCombination.contains("AltGr"));
					// If the key's index is negative, the spinner keeps its first entry.
					byte key = KeyShortcutUtils.getKey(selectedKeyCombination);
					int pos = KeyShortcutUtils.getIndexForKey(key);
					if (pos >= 0) {
						spinner.setSelection(pos, false);
					}
				}

				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Accumulator for the combination; it is reset to empty on every OK, so using
					// the dialog again does not append to the old string.
					private String param;
					// Puts a "+" before every part except the first.
					private void add(String toAdd) {
						if (param.length() > 0) {
							param += "+"; 
						}
						param += toAdd;
					}
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						param = "";
						
						// Parts are written in a fixed order: Ctrl, Shift, Alt, Gui, AltGr, then
						// the key. For example, Shift and AltGr with key "F1" give
						// "Shift+AltGr+F1". The key is always appended, so a combination without
						// modifiers is just the key name.
						if (cbCtrlLeft.isChecked()) {
							add("Ctrl");
						}
						if (cbShiftLeft.isChecked()) {
							add("Shift");
						}
						if (cbAltLeft.isChecked()) {
							add("Alt");
						}
						if (cbGuiLeft.isChecked()) {
							add("Gui");
						}
						if (cbAltRight.isChecked()) {
							add("AltGr");
						}
						add((String) spinner.getSelectedItem());
						selectedKeyCombination = param;
						setSelectedKeyCombination();
					}
				});
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();
			}
		});
	
				
		
		if (extras != null) {
			
			// A breadcrumb extra is taken as a launch from a Tasker host; without one the intent
			// is treated as a widget placement.
			String breadcrumb = extras.getString("com.twofortyfouram.locale.intent.extra.BREADCRUMB"); // tasker
			
			isEditing = false;

			if (breadcrumb != null) { // tasker configuration
				// The widget-only disconnect option is hidden for Tasker actions.
				checkBoxWidgetConfigWidgetDisconnect.setVisibility(View.GONE);
				
				// A saved action comes back in the bundle it was saved in.
				Bundle saved = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
				// An empty bundle stands in when none was saved, so the reads below yield null and
				// the screen opens as a new action.
				if (saved == null) {
					saved = new Bundle();
				}
				bundleName = saved.getString(MacroService.KEY_NAME);
				bundleAction = saved.getString(MacroService.KEY_ACTION);
				bundleParam = saved.getString(MacroService.KEY_PARAM);
				bundleFlags = saved.getString(MacroService.KEY_FLAGS);
				
				if (bundleName != null) {
					isEditing = true;	
					editTextWidgetConfigActionName.setText(bundleName);
					bundleTaskerReplace = saved.containsKey("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS");
					// The host waits for the saved action if it requested a timeout.
					checkBoxWidgetConfigTaskerSync.setChecked(saved.containsKey("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT"));
				}
					
				// Each known action maps to its mode and restores its param; connect and
				// disconnect pass no param because the action itself carries the choice. If no
				// check matches, actionMode stays -1 and the spinner's first selection callback
				// sets the mode instead.
				if (bundleAction != null) {
					if (MacroService.ACTION_TYPE.equals(bundleAction)) {
						setActionMode(MODE_TYPE, bundleAction, bundleParam);
					}
					if (MacroService.ACTION_TYPE_ENTER.equals(bundleAction)) {
						setActionMode(MODE_TYPE, bundleAction, bundleParam);
					}
					if (MacroService.ACTION_TYPE_CLIPBOARD.equals(bundleAction)) {
						setActionMode(MODE_CLIPBOARD, bundleAction, bundleParam);
					}
					if (MacroService.ACTION_KEY.equals(bundleAction)) {
						setActionMode(MODE_KEY, bundleAction, bundleParam);
					}
					if (MacroService.ACTION_MACRO_FILE.equals(bundleAction)) {
						setActionMode(MODE_MACRO, bundleAction, bundleParam);
					}
					if (MacroService.ACTION_MACRO_DB.equals(bundleAction)) {
						setActionMode(MODE_MACRO, bundleAction, bundleParam);
					}
					if (MacroService.ACTION_MEDIA.equals(bundleAction)) {
						setActionMode(MODE_CONSUMER, bundleAction, bundleParam);
					}					
					if (MacroService.ACTION_CONNECT.equals(bundleAction)) {
						setActionMode(MODE_CONNECTION, bundleAction, null);
					}
					if (MacroService.ACTION_DISCONNECT.equals(bundleAction)) {
						setActionMode(MODE_CONNECTION, bundleAction, null);
					}
				}
				// Set after the mode, which ticks the box for typed text.
				if (isEditing) {
					checkBoxWidgetConfigTaskerReplace.setChecked(bundleTaskerReplace);
				}
								
				// Each Tasker option is hidden when the host reports no support for it.
				if (!TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement( this )){
					checkBoxWidgetConfigTaskerReplace.setVisibility(View.GONE);
				}
				if (!TaskerPlugin.Setting.hostSupportsSynchronousExecution( extras )){
					checkBoxWidgetConfigTaskerSync.setVisibility(View.GONE);
				}
				widgetMode = false;
				
				setTitle(R.string.widget_text_edit_action);
				textViewWidgetConfigActionName.setText(getString(R.string.widget_text_name_action)+":");
			} else { // widget configuration
				// Tasker-only options are hidden for widgets.
				checkBoxWidgetConfigTaskerReplace.setVisibility(View.GONE); // widget
				checkBoxWidgetConfigTaskerSync.setVisibility(View.GONE); // widget
				
				// Find the widget id from the intent. 
				mAppWidgetId = extras.getInt(
			            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		        // Without a widget id nothing can be configured, so the activity closes with the
		        // canceled result set above.
		        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		            finish();
		        } else {
		        	widgetMode = true;
		        	// default:
		    		setTitle(R.string.widget_text_edit_widget);
		    		textViewWidgetConfigActionName.setText(getString(R.string.widget_text_name_widget)+":");
					// A new widget starts in type mode with that mode's default name.
					setActionMode(MODE_TYPE, null, null);
		        }
			}		
			
		} else  { // extras == null
			// Without extras neither launch kind applies, so the activity closes canceled.
			finish();
		}
		
	}
	
	
	/**
	 * Shows the selected macro's name after the label text, or the "none" string when no macro is
	 * selected.
	 */
	private void setSelectedMacro() {
		String preview = getString(R.string.widget_text_selected_macro);
		if (selectedMacro != null) {
			preview += selectedMacro.getName();
		} else {
			preview += getString(R.string.none);
		}
		textViewWidgetConfigMacrosSelected.setText(preview);			
	}

	/**
	 * Shows the combination after the label text, or the "none" string when it is null.
	 */
	private void setSelectedKeyCombination() {
		String preview = getString(R.string.widget_text_selected_combination);
		if (selectedKeyCombination != null) {
			preview += selectedKeyCombination;
		} else {
			preview += getString(R.string.none);
		}
		textViewWidgetConfigKeyPreview.setText(preview);			
	}
	
	
	/**
	 * Switches the screen to a mode and, when action or param are given, loads a saved action's
	 * values into that panel. onCreate calls it with restored values; the spinner listener calls
	 * it with nulls, in which case each panel keeps whatever it already holds.
	 */
	private void setActionMode(int mode, String action, String param) {
		actionMode = mode;
		int nameResId = R.string.dummy;
		viewText.setVisibility(View.GONE);
		viewKey.setVisibility(View.GONE);
		viewMacro.setVisibility(View.GONE);
		viewMedia.setVisibility(View.GONE);
		viewConnection.setVisibility(View.GONE);
		
		// Variable replacement only applies to typed text, so other modes disable and clear it;
		// connection actions likewise disable and clear the disconnect-after flag.
		if (mode == MODE_TYPE) {
			checkBoxWidgetConfigTaskerReplace.setEnabled(true);	
			checkBoxWidgetConfigTaskerReplace.setChecked(true);	
		} else {
			checkBoxWidgetConfigTaskerReplace.setEnabled(false); // tasker
			checkBoxWidgetConfigTaskerReplace.setChecked(false);
		}
		if (mode == MODE_CONNECTION) {
			checkBoxWidgetConfigWidgetDisconnect.setEnabled(false);	
			checkBoxWidgetConfigWidgetDisconnect.setChecked(false);	
		} else {
			checkBoxWidgetConfigWidgetDisconnect.setEnabled(true);					
		}
		
		
		// Only restoring calls pass an action, so only they move the spinner; calls from the
		// spinner's own listener leave it alone.
		if (action != null) {
			spinnerWidgetConfigActionType.setSelection(mode, false);
		}
		
		
		if (mode == MODE_TYPE) {
			nameResId = R.string.widget_text_action_type;
			viewText.setVisibility(View.VISIBLE);		
			if (param != null) {
				editTextWidgetConfigToType.setText(param);
			}
			// The enter box is only ever ticked here, never cleared.
			if (MacroService.ACTION_TYPE_ENTER.equals(action)) {
				checkBoxWidgetConfigPressEnter.setChecked(true);
			}
	    } else if (mode == MODE_CLIPBOARD) {
			nameResId = R.string.widget_text_action_clipboard;
	    } else if (mode == MODE_KEY) {
			nameResId = R.string.widget_text_action_key;
			viewKey.setVisibility(View.VISIBLE);
			if (param != null) {
				selectedKeyCombination = param;
			}			
			setSelectedKeyCombination();			
	    } else if (mode == MODE_MACRO) {
			nameResId = R.string.widget_text_action_macro;
			viewMacro.setVisibility(View.VISIBLE);

			// A file macro that fails to preload leaves selectedMacro null, and the label is then
			// not refreshed.
			if (MacroService.ACTION_MACRO_FILE.equals(action)) {
				selectedMacro = new Macro(param);
				if (!selectedMacro.preloadFromFile()) {					
					selectedMacro = null;
				}
			}
			if (MacroService.ACTION_MACRO_DB.equals(action)) {
				// For a database action the param must be the macro id in decimal; Long.parseLong
				// throws otherwise.
				long id = Long.parseLong(param);
				dbHelper = MacroDB.getInstance(this);
				selectedMacro = dbHelper.fetchMacroById(id);
			}
			if (selectedMacro != null) {
				setSelectedMacro();
			}
	    } else if (mode == MODE_CONSUMER) {
			nameResId = R.string.widget_text_action_media;
			viewMedia.setVisibility(View.VISIBLE);
			// Maps a saved media param to its media spinner position; this table must match the
			// one in getParam. A param not listed leaves the spinner where it is.
			if (String.valueOf(234).equals(param)) {
				spinnerWidgetConfigMedia.setSelection(0, false);	
			} else if (String.valueOf(233).equals(param)) {
				spinnerWidgetConfigMedia.setSelection(1, false);				
			} else if (String.valueOf(226).equals(param)) {
				spinnerWidgetConfigMedia.setSelection(2, false);				
			} else if (String.valueOf(182).equals(param)) {
				spinnerWidgetConfigMedia.setSelection(3, false);				
			} else if (String.valueOf(181).equals(param)) {
				spinnerWidgetConfigMedia.setSelection(4, false);				
			} else if (String.valueOf(205).equals(param)) {
				spinnerWidgetConfigMedia.setSelection(5, false);				
			}
	    } else if (mode == MODE_CONNECTION) {
			nameResId = R.string.widget_text_action_connection;
			viewConnection.setVisibility(View.VISIBLE);
			if (MacroService.ACTION_DISCONNECT.equals(action)) {
				radioWidgetConfigDisconnect.setChecked(true);
			}
			if (MacroService.ACTION_CONNECT.equals(action)) {
				radioWidgetConfigConnect.setChecked(true);
			}
		}
		// When creating, the name follows the mode; when editing, the stored name stays.
		if (!isEditing) {
			editTextWidgetConfigActionName.setText(nameResId);
		}		
	}
	
	
	/**
	 * Derives the action constant from the spinner position and the panel's controls. A macro
	 * action is stored as database or file depending on whether the macro has a path; with no
	 * macro picked, or no connection radio checked, the result stays null.
	 */
	private String getAction() {
		String action = null;
		int mode = spinnerWidgetConfigActionType.getSelectedItemPosition();
		if (mode == MODE_TYPE) {
			if (checkBoxWidgetConfigPressEnter.isChecked()) {
				action = MacroService.ACTION_TYPE_ENTER;
			} else {
				action = MacroService.ACTION_TYPE;
			}
	    } else if (mode == MODE_CLIPBOARD) {
			action = MacroService.ACTION_TYPE_CLIPBOARD;
	    } else if (mode == MODE_KEY) {
			action = MacroService.ACTION_KEY; 
	    } else if (mode == MODE_MACRO) {
			if (selectedMacro != null) {
				if (selectedMacro.getPath() == null) {
					action = MacroService.ACTION_MACRO_DB; 
				} else {
					action = MacroService.ACTION_MACRO_FILE;					
				}
			}
	    } else if (mode == MODE_CONSUMER) {
			action = MacroService.ACTION_MEDIA;
	    } else if (mode == MODE_CONNECTION) {
			if (radioWidgetConfigConnect.isChecked()) {
				action = MacroService.ACTION_CONNECT;
			}
			if (radioWidgetConfigDisconnect.isChecked()) {
				action = MacroService.ACTION_DISCONNECT; 
			}
	    } 
		return action;
	}

	/**
	 * Builds the param that goes with getAction's result: typed text, key combination, macro id or
	 * path, or media number. Clipboard and connection modes have no param and return null.
	 */
	private String getParam() {
		String param = null;
		int mode = spinnerWidgetConfigActionType.getSelectedItemPosition();
		if (mode == MODE_TYPE) {
			param = editTextWidgetConfigToType.getText().toString();
	    } else if (mode == MODE_CLIPBOARD) {
	    } else if (mode == MODE_KEY) {
			param = selectedKeyCombination; 
	    } else if (mode == MODE_MACRO) {
			if (selectedMacro != null) {
				String path = selectedMacro.getPath();
				if (path == null) {
					param = String.valueOf(selectedMacro.id);
				} else {
					param = path;
				}
			}
	    } else if (mode == MODE_CONSUMER) {
			// Inverse of the table in setActionMode; for example, position 2 gives "226". Any
			// other position leaves the param null.
			switch (spinnerWidgetConfigMedia.getSelectedItemPosition()) {
				case 0:
					param = String.valueOf(234);
					break;
				case 1:
					param = String.valueOf(233);
					break;
				case 2:
					param = String.valueOf(226);
					break;
				case 3:
					param = String.valueOf(182);
					break;
				case 4:
					param = String.valueOf(181);
					break;
				case 5:
					param = String.valueOf(205);
					break;
			}			
	    } else if (mode == MODE_CONNECTION) {
	    }
		return param;
	}


	/**
	 * Only the disconnect-after checkbox feeds the flags; unchecked means null.
	 */
	private String getFlags() {
		String flags = null;
		if (checkBoxWidgetConfigWidgetDisconnect.isChecked()) {
			flags = MacroService.FLAG_DISCONNECT;
		}
		return flags;

	}
	
	private boolean askToOverwrite(String name, String action, String param, String flags) {
		// A confirmation is asked only when editing, and only for a field where both the new and
		// the stored value are non-null and differ; a field that was null on either side never
		// counts as changed.
		boolean ask = (isEditing &&
				( 
					( (name != null) && (bundleName != null) && (!name.equals(bundleName)) ) ||
					( (action != null) && (bundleAction != null) && (!action.equals(bundleAction)) ) ||
					( (param != null) && (bundleParam != null) && (!param.equals(bundleParam)) ) ||
					( (flags != null) && (bundleFlags != null) && (!flags.equals(bundleFlags)) ) ||
					( (spinnerWidgetConfigActionType.getSelectedItemPosition() == MODE_TYPE) && (bundleTaskerReplace != checkBoxWidgetConfigTaskerReplace.isChecked()) )
				)
			   );		
		return ask;
	}	
	
	/**
	 * Stores the result for the launch kind and closes the screen. The widget path saves to
	 * SharedPreferences, asks MacroWidget to redraw the widget, and returns the widget id. The
	 * Tasker path packs the fields into the result bundle and uses the name as the blurb.
	 */
	private void saveSetResultAndPressBack(String name, String action, String param, String flags) {
		String blurb = name;
		final Intent resultIntent = new Intent();
		if (widgetMode) {
			saveTitlePref(this, mAppWidgetId, name, action, param, flags);
	        // It is the responsibility of the configuration activity to update the app widget
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	        MacroWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);
	        // Make sure we pass back the original appWidgetId
	        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		} else {//tasker
			final Bundle resultBundle = new Bundle();
			resultBundle.putInt("com.raldefen.apps.usbremote.tasker.INT_VERSION_CODE", 1);
			resultBundle.putString("com.raldefen.apps.usbremote.tasker.STRING_MESSAGE", blurb);
			resultBundle.putString(MacroService.KEY_SOURCE, "tasker");
			resultBundle.putString(MacroService.KEY_NAME, name);
			resultBundle.putString(MacroService.KEY_ACTION, action);
			resultBundle.putString(MacroService.KEY_PARAM, param);
			resultBundle.putString(MacroService.KEY_FLAGS, flags);
			
			// Variable replacement is declared for the param key only when the type action is
			// selected with the box ticked.
			if (TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(this)){
				if ((checkBoxWidgetConfigTaskerReplace.isChecked()) && (spinnerWidgetConfigActionType.getSelectedItemPosition() == MODE_TYPE)) {
					TaskerPlugin.Setting.setVariableReplaceKeys(resultBundle, new String[] {MacroService.KEY_PARAM}); 		
				} else {
					TaskerPlugin.Host.cleanRequestedTimeout(resultBundle);
				}
			}
			// The timeout request comes after the replacement step, and only when the host
			// supports it and the sync box is ticked.
			if (TaskerPlugin.Setting.hostSupportsSynchronousExecution(getIntent().getExtras())) {	    	
				if (checkBoxWidgetConfigTaskerSync.isChecked()) {
					TaskerPlugin.Setting.requestTimeoutMS(resultBundle, DEFAULT_TASKER_TIMEOUT_MS);	
				}    	
			}
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
		}
        setResult(RESULT_OK, resultIntent);
		// Calls the superclass directly, because this class's onBackPressed would run validation
		// and saving again.
		super.onBackPressed();		
	}

	/**
	 * Returns true only for actions that need a param (typing, key, macro) when that param is null
	 * or empty. For example, ACTION_KEY with no combination gives true, while media or clipboard
	 * actions always give false.
	 */
	private boolean isEmpty(String action, String param) {
		boolean paramIsEmpty = false;
		if (param == null) {
			paramIsEmpty = true;
		} else {
			if (param.length() == 0) {
				paramIsEmpty = true;
			}
		}
		if ((MacroService.ACTION_TYPE_ENTER.equals(action)) || (MacroService.ACTION_TYPE.equals(action)) || (MacroService.ACTION_MACRO_FILE.equals(action)) || (MacroService.ACTION_MACRO_DB.equals(action)) || (MacroService.ACTION_KEY.equals(action))) {
			return paramIsEmpty;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// The name is trimmed, and a blank one is replaced by the "unnamed" string.
		String enteredName = editTextWidgetConfigActionName.getText().toString().trim();
		if (enteredName.length() == 0) {
			enteredName = getString(R.string.unnamed);
		}
		final String name = enteredName;
		final String action = getAction();
		final String param = getParam();
		final String flags = getFlags();
		
		// An action missing its param is not saved: the superclass back handling closes the
		// activity with the canceled result set in onCreate.
		if (isEmpty(action, param)) {
			Toast.makeText(this, R.string.widget_text_empty_param, Toast.LENGTH_LONG).show();
			super.onBackPressed();
		} else if (askToOverwrite(name, action, param, flags)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.dialog_title_save_changes);
			alert.setMessage(R.string.dialog_text_save_changes);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					saveSetResultAndPressBack(name, action, param, flags);
				}
			});
			// Cancel closes without saving, again leaving the canceled result.
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			alert.show();
		} else {
			saveSetResultAndPressBack(name, action, param, flags);
		}		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();   
	    // Sets a shared static flag each time the activity comes to the front.
	    SystemKeyboardSupport.canAutoEnableFullScreen = true;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // The database handle is released whenever the activity leaves the foreground; later
	    // lookups get it again through MacroDB.getInstance.
	    if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQUEST_CODE_PICK_MACRO) && (resultCode == Activity.RESULT_OK)) {
			// storage type 2: macro file (path), 1: macro database (id)
			int storageType = data.getIntExtra(PickMacroActivity.EXTRA_STORAGE, PickMacroActivity.MACRO_STORAGE_FILE);
			if (storageType == PickMacroActivity.MACRO_STORAGE_FILE) {
				String path = data.getStringExtra(PickMacroActivity.EXTRA_PATH);
				selectedMacro = new Macro(path);
				if (!selectedMacro.preloadFromFile()) {					
					selectedMacro = null;
				}
			}
			if (storageType == PickMacroActivity.MACRO_STORAGE_DB) {				
				dbHelper = MacroDB.getInstance(this);
				// A missing id extra falls back to 0.
				selectedMacro = dbHelper.fetchMacroById(data.getLongExtra(PickMacroActivity.EXTRA_ID, 0));
			}
			// The label is refreshed even when the file failed to preload, so it then shows
			// "none".
			setSelectedMacro();
		}
	}
	
	// Write the action settings to the SharedPreferences object for this widget
	static void saveTitlePref(Context context, int appWidgetId, String name, String action, String param, String flags) {
	    // commit writes synchronously, so the values are stored before saveSetResultAndPressBack
	    // goes on to update the widget.
	    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
	    // Keys are built as prefix plus widget id plus field name, for example
	    // "appwidget_7com.raldefen.apps.usbremote.NAME", so each widget's settings stay
	    // separate.
	    prefs.putString(PREF_PREFIX_KEY+appWidgetId + MacroService.KEY_NAME, name);
	    prefs.putString(PREF_PREFIX_KEY+appWidgetId + MacroService.KEY_ACTION, action);
	    prefs.putString(PREF_PREFIX_KEY+appWidgetId + MacroService.KEY_PARAM, param);
	    prefs.putString(PREF_PREFIX_KEY+appWidgetId + MacroService.KEY_FLAGS, flags);
	    prefs.commit();
	}

	// Read the action settings from the SharedPreferences object for this widget.
	// If there is no name saved, get the default from a resource
	static Bundle loadTitlePref(Context context, int appWidgetId) {
		Bundle b = new Bundle();
		String value;
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
	    // Only the name has a default; action, param and flags come back null when absent, for
	    // example for a widget id that was never saved.
	    value = prefs.getString(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_NAME, context.getString(R.string.appwidget_text));
	    b.putString(MacroService.KEY_NAME, value);
	    
	    value = prefs.getString(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_ACTION, null);
	    b.putString(MacroService.KEY_ACTION, value);
	    
	    value = prefs.getString(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_PARAM, null);
	    b.putString(MacroService.KEY_PARAM, value);
	    
	    value = prefs.getString(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_FLAGS, null);
	    b.putString(MacroService.KEY_FLAGS, value);
	    
	    return b;
	}

	static void deleteTitlePref(Context context, int appWidgetId) {
	    // Removes the same four keys saveTitlePref writes, so no entry for this widget id remains.
	    SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
	    prefs.remove(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_NAME);
	    prefs.remove(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_ACTION);
	    prefs.remove(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_PARAM);
	    prefs.remove(PREF_PREFIX_KEY + appWidgetId + MacroService.KEY_FLAGS);
	    prefs.commit();
	}
		
}
