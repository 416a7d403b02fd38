/*
 * Shows a grid of macro buttons read from a panel file and, on a click, either runs the button's
 * macro through MacroExec or follows its link to another panel. An edit mode, driven by the toggle
 * button, swaps the navigation buttons for New and Edit and makes panel clicks open menus for
 * renaming, assigning macros, linking, hiding or resetting buttons; each confirmed edit is written
 * back with mPanel.save. Navigation history is a stack of panel paths: loadPanelFromPath pushes
 * each successfully loaded path, loadPreviousPanel steps back, and loading the default panel
 * starts a new history. While a macro runs, the clicked button becomes a red Cancel button and
 * most controls only show a toast, until MacroExec's DONE broadcast lets manageMacroActionButtons
 * restore the button's name and saved colors.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.PickMacroActivity;
import com.raldefen.apps.usbremote.panel.ButtonPanelItem;
import com.raldefen.apps.usbremote.panel.MacroPanel;
import com.raldefen.apps.usbremote.panel.MainPanelItem;
import com.raldefen.apps.usbremote.panel.PanelFileManager;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class MacroPanelActivity extends Activity {

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate, so that a recreated
	 * activity gets back its panel history, the running and edited buttons (by id) and the colors
	 * to restore.
	 */
	private static final String STATE_STACK = "STATE_STACK";
	private static final String STATE_ACTION_BUTTON_ID = "STATE_ACTION_BUTTON_ID";
	private static final String STATE_EDITED_BUTTON_ID = "STATE_EDITED_BUTTON_ID";
	private static final String STATE_EDITED_LONG_CLICK = "STATE_EDITED_LONG_CLICK";
	private static final String STATE_PREV_TEXT_COLOR = "STATE_PREV_TEXT_COLOR";
	private static final String STATE_PREV_BACKGROUND_COLOR = "STATE_PREV_BACKGROUND_COLOR";
	
	/**
	 * Matched in onActivityResult to recognise the result coming back from PickMacroActivity.
	 */
	private static final int REQUEST_CODE_PICK_MACRO = 1;
	
	private LinearLayout linearLayoutMacroPanelButtons;
	private Button buttonMacroPanelNew;
	private Button buttonMacroPanelEdit;
	private Button buttonMacroPanelSelect;
	private Button buttonMacroPanelBack;
	private Button buttonMacroPanelHome;
	private ToggleButton toggleButtonMacroPanelToggleMode;
	private TextView textViewMacroPanelTitle;
	
	/**
	 * Read from preferences in onResume and in loadInitialPanel. An empty string means no default
	 * is set, which the Home button checks with length() and samePathAs compares against.
	 */
	private String defaultPanelPath;
	/**
	 * Currently shown panel, or null when none is loaded; on a failed load, loadPanelFromPath puts
	 * the previous one back.
	 */
	private MacroPanel mPanel;
	/**
	 * Main item of mPanel, used to find the ButtonPanelItem behind a clicked view or a saved id
	 * and to enable or disable every button at once.
	 */
	private MainPanelItem mMain;
	
	private KeyboardLayout layout;
	private int typingSpeed;
	
	/**
	 * Opened in buttonAction when a macro is fetched, and closed and cleared in onPause.
	 */
	private MacroDB dbHelper;
	private boolean editMode;
	/**
	 * Set before the macro picker starts, because the choice only comes back later in
	 * onActivityResult; it is cleared there whether or not a macro was picked.
	 */
	private ButtonPanelItem editedButtonItem;
	private boolean editedIsLongClick;
	/**
	 * Set in buttonAction just before execution starts, and cleared by manageMacroActionButtons
	 * once MacroExec reports it is no longer executing.
	 */
	private ButtonPanelItem actionButtonItem; // button that executes macro
	/**
	 * Paths of the visited panels. The top is the current panel, and the bottom is the default
	 * panel whenever that panel was loaded.
	 */
	private Stack<String> stack;
	/**
	 * Time of the previous back press in milliseconds, compared in onBackPressed to detect a
	 * double tap.
	 */
	private long backPressedTime;
	
	/**
	 * Colors the action button had before it was painted as a red Cancel button, put back when
	 * execution ends. They are saved with the instance state because the restore can happen after
	 * recreation.
	 */
	private int prevTextColor;
	private int prevBackgroundColor;
	
	/**
	 * Calls toggleEditMode only when the new checked state differs from editMode, so setting the
	 * toggle to the state it already has does nothing. While a macro runs, it only shows a toast.
	 */
	private CompoundButton.OnCheckedChangeListener editCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (MacroExec.isExecuting()) {
				//keep mode unchanged
				Toast.makeText(MacroPanelActivity.this, R.string.panel_text_macro_in_progress, Toast.LENGTH_SHORT).show();
			} else {
				if (isChecked != editMode) {
					toggleEditMode(isChecked);
				}
			}
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so DONE broadcasts are handled only
	 * while the activity is in front. onResume covers any broadcast missed in between by calling
	 * manageMacroActionButtons, which reads MacroExec.isExecuting directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.raldefen.apps.usbremote.macro.MacroExec.DONE".equals(action)) {
				// manageMacroActionButtons asks MacroExec.isExecuting itself, so it restores the
				// action button only if execution has actually stopped; MacroExec.cleanUp follows.
				manageMacroActionButtons();
				MacroExec.cleanUp();
			}
		}
	};

	
	/**
	 * Binds the views and their handlers, then restores or loads a panel. The stack must be
	 * created before any loadPanelFromPath call, because that method pushes onto it. mMain is only
	 * set once the saved top path has loaded successfully, so the saved button ids are looked up
	 * only in that case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_macro_panel);
		
		linearLayoutMacroPanelButtons = (LinearLayout) findViewById(R.id.linearLayoutMacroPanelButtons);
		textViewMacroPanelTitle = (TextView) findViewById(R.id.textViewMacroPanelTitle);
		
		toggleButtonMacroPanelToggleMode = (ToggleButton) findViewById(R.id.toggleButtonMacroPanelToggleMode);
		toggleButtonMacroPanelToggleMode.setOnCheckedChangeListener(editCheckedChangeListener);
		
		buttonMacroPanelNew = (Button) findViewById(R.id.buttonMacroPanelNew);
		buttonMacroPanelNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MacroExec.isExecuting()) {
					Toast.makeText(MacroPanelActivity.this, R.string.panel_text_macro_in_progress, Toast.LENGTH_SHORT).show();
				} else {
					showNewPanelDialog();
				}
			}
		});
		
		buttonMacroPanelEdit = (Button) findViewById(R.id.buttonMacroPanelEdit);
		buttonMacroPanelEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanelActionsMenu();
			}
		});
		
		buttonMacroPanelSelect = (Button) findViewById(R.id.buttonMacroPanelSelect);
		buttonMacroPanelSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MacroExec.isExecuting()) {
					Toast.makeText(MacroPanelActivity.this, R.string.panel_text_macro_in_progress, Toast.LENGTH_SHORT).show();
				} else {
					showSelectPanelDialog(null);
				}
			}
		});
		
		
		buttonMacroPanelBack = (Button) findViewById(R.id.buttonMacroPanelBack);
		buttonMacroPanelBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MacroExec.isExecuting()) {
					Toast.makeText(MacroPanelActivity.this, R.string.panel_text_macro_in_progress, Toast.LENGTH_SHORT).show();
				} else {
					loadPreviousPanel();
				}
			}
		});
		
		buttonMacroPanelHome = (Button) findViewById(R.id.buttonMacroPanelHome);
		buttonMacroPanelHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MacroExec.isExecuting()) {
					Toast.makeText(MacroPanelActivity.this, R.string.panel_text_macro_in_progress, Toast.LENGTH_SHORT).show();
				} else {
					// An empty default path means none has been chosen, so a warning dialog is
					// shown instead of loading a panel.
					if (defaultPanelPath.length() > 0) {
						loadPanelFromPath(defaultPanelPath);
					} else {
		    			//show warning
		    			try {
		    				// The dialog is built on MainActivity.instance rather than this
		    				// activity; any exception while showing it is printed and otherwise
		    				// ignored.
		    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.instance);
		    				alertDialogBuilder.setTitle(R.string.error);
		    				alertDialogBuilder.setMessage(R.string.panel_text_no_default_panel);
		    				alertDialogBuilder.setNeutralButton(getString(R.string.ok), null);
		    				AlertDialog alertDialog = alertDialogBuilder.create();
		    				alertDialog.show();
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
					}
				}
			}
		});
		
		USBRemoteUtils.checkPermissions(this);

		// Saved paths are added from bottom to top, so peek returns the panel that was on screen
		// before recreation.
		stack = new Stack<String>();
		boolean loadInitial = true;
		if (savedInstanceState != null) {
			String[] contentStack = savedInstanceState.getStringArray(STATE_STACK);
			stack.addAll(Arrays.asList(contentStack));
			// If the saved history is empty, loadInitial stays true and loadInitialPanel picks the
			// default or first panel instead.
			if (stack.size() >= 1) {
				loadInitial = false;
				loadPanelFromPath(stack.peek());
			}
			if (mMain != null) {
				// The ids default to 0 when no button was saved under that key; the lookup may
				// then return null, as the inline notes say.
				actionButtonItem = mMain.getButtonItem(savedInstanceState.getInt(STATE_ACTION_BUTTON_ID, 0)); //can be null
				editedButtonItem = mMain.getButtonItem(savedInstanceState.getInt(STATE_EDITED_BUTTON_ID, 0));  //can be null
				editedIsLongClick = savedInstanceState.getBoolean(STATE_EDITED_LONG_CLICK);
			}
			prevTextColor = savedInstanceState.getInt(STATE_PREV_TEXT_COLOR, 0);
			prevBackgroundColor = savedInstanceState.getInt(STATE_PREV_BACKGROUND_COLOR, 0);
		}
        // Also runs when there is no saved state at all, which is the first creation of the
        // activity.
        if (loadInitial) {
        	loadInitialPanel();
        }
		// Called directly rather than through the toggle's listener, so button visibility is set
		// even though the checked state has not changed.
		toggleEditMode(toggleButtonMacroPanelToggleMode.isChecked()); //adjust buttons visibility
		if (!USBRemoteUtils.hasReadWritePermission()) {
			USBRemoteUtils.requestPermission(MainActivity.instance); //show request for SD card permission
		}
		TipsManager.showTip(TipsManager.TIP_PANELS, this);
		MacroExec.onActivityCreated(this);
	}
	
	/**
	 * Saves only button ids and panel paths, because onCreate rebuilds the panel objects from
	 * their files and finds the buttons by id again. The edited button's long-click flag is saved
	 * only together with its id.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		if (actionButtonItem != null) {
			savedInstanceState.putInt(STATE_ACTION_BUTTON_ID, actionButtonItem.getId());
		}
		if (editedButtonItem != null) {
			savedInstanceState.putInt(STATE_EDITED_BUTTON_ID, editedButtonItem.getId());
			savedInstanceState.putBoolean(STATE_EDITED_LONG_CLICK, editedIsLongClick);
		}
		if (stack != null) {
			String[] contentStack = new String[stack.size()];
			stack.toArray(contentStack);
			savedInstanceState.putStringArray(STATE_STACK, contentStack);
		}
		savedInstanceState.putInt(STATE_PREV_TEXT_COLOR, prevTextColor);
		savedInstanceState.putInt(STATE_PREV_BACKGROUND_COLOR, prevBackgroundColor);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * Preferences are re-read on every resume, so changes to the keyboard layout, typing speed or
	 * default panel made elsewhere take effect on return. The receiver is registered before the
	 * action, navigation and empty-panel views are refreshed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		USBRemoteUtils.checkPermissions(MainActivity.instance);
		USBRemoteUtils.initDirectories(MainActivity.instance);
		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		
		//load settings
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);	 
		// Both values are handed to MacroExec.execute when a button's macro is run.
		layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
		defaultPanelPath = sharedPref.getString("settings_macro_panel_default_path", ""); //empty=null
        
		//macro executor
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldefen.apps.usbremote.macro.MacroExec.DONE");
		registerReceiver(receiver, filter);
		
		manageMacroActionButtons();
		manageNavigationButtons();
		managePanelView();
	}

	/**
	 * Releases the receiver and the database helper that onResume and buttonAction acquired.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
        if (dbHelper!=null) {
        	dbHelper.close();
        	dbHelper = null;
        }
		super.onPause();
	}

	/**
	 * Two presses within 500 ms always fall through to the default handler. For example, presses
	 * at 1000 and 1300 ms differ by 300, which is below 500, so the second one leaves; presses at
	 * 1000 and 1600 ms differ by 600 and are handled one at a time. A single press cancels a
	 * running macro first, otherwise leaves edit mode, otherwise goes back one panel, and finishes
	 * only when there is no earlier panel.
	 */
	@Override
    public void onBackPressed() {
		//exit application on double tap
		long time = System.currentTimeMillis();
	    if (time - backPressedTime < 500 ){
	    	backPressedTime = time;
	    	super.onBackPressed();
	    	return;
	    }
	    backPressedTime = time;
		
		if (MacroExec.isExecuting()) {
			MacroExec.cancel();
		} else {
			if (editMode) {
				// Unchecking the toggle goes through its listener, which calls
				// toggleEditMode(false).
				toggleButtonMacroPanelToggleMode.setChecked(false);
			} else {
				if (!loadPreviousPanel()) {
					super.onBackPressed();
				}
			}
		}
	}
	
	/**
	 * Disables all panel buttons through mMain while a macro runs, then re-enables only the action
	 * button as a red Cancel button. This order matters: the action button must be enabled after
	 * mMain.setEnabled(false), or it would stay disabled. When execution has stopped, the button
	 * gets back its name and the colors captured in buttonAction, and actionButtonItem is cleared
	 * so the restore happens only once. The panel Edit button is enabled only when a panel is
	 * loaded.
	 */
	private void manageMacroActionButtons() {
		boolean isExecuting = MacroExec.isExecuting();
		if (mMain != null) {
			mMain.setEnabled(!isExecuting);
		}
		if (isExecuting) {
			//show cancel button, disable rest
			if (actionButtonItem != null) {
				actionButtonItem.getButtonView().setText(R.string.cancel);
				actionButtonItem.getButtonView().setEnabled(true);
				ButtonPanelItem.applyTextColor(actionButtonItem.getButtonView(), Color.RED);
				// A background of 0 is passed while the button acts as Cancel; the real background
				// is kept in prevBackgroundColor.
				ButtonPanelItem.applyBackgroundColor(actionButtonItem.getButtonView(), 0);
			}
		} else {
			if (actionButtonItem != null) {
				actionButtonItem.getButtonView().setText(actionButtonItem.getName());
				ButtonPanelItem.applyTextColor(actionButtonItem.getButtonView(), prevTextColor);
				ButtonPanelItem.applyBackgroundColor(actionButtonItem.getButtonView(), prevBackgroundColor);
				actionButtonItem = null;
			}
		}
		
		if (mPanel == null) {
			buttonMacroPanelEdit.setEnabled(false);
		} else {
			buttonMacroPanelEdit.setEnabled(true);
		}
	}
	
	/**
	 * Updates the field and the stored preference together, so later samePathAs checks and
	 * loadInitialPanel, which re-reads the preference, see the same value. The reload redraws the
	 * panel, because setupView is told whether it is the default.
	 */
	private void setNewDefaultPanelPath(String newDefaultPath, boolean showToastAndReload) {
		// can be empty (nothing highlighted) or a real panel path
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		defaultPanelPath = newDefaultPath;
		editor.putString("settings_macro_panel_default_path", defaultPanelPath);
		editor.apply();
		if (showToastAndReload) {
			reloadView();
			Toast.makeText(MacroPanelActivity.this, R.string.panel_text_set_default, Toast.LENGTH_SHORT).show();
		}
	}

	//p a n e l   e d i t   o p t i o n s 
	
	private void showPanelActionsMenu() {
		// Array positions must stay in step with the cases of the switch below: 0 opens
		// properties, 1 opens delete.
		CharSequence[] options = new CharSequence[] { 
				getString(R.string.properties),
				getString(R.string.delete) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					showEditPanelDialog();
					break;
				case 1:
					showDeletePanelDialog();
					break;
				}
			}
		});
		builder.show();
	}
	
	//b u t t o n   e d i t   o p t i o n s 
	
	private void showButtonActionsMenu(final ButtonPanelItem b) {
		// The order of this array defines the which values 0 to 5 handled in the switch below.
		CharSequence[] options = new CharSequence[] { 
				getString(R.string.panel_menu_option_button_edit_name),
				getString(R.string.panel_menu_option_button_edit_macro),
				getString(R.string.panel_menu_option_button_edit_macro_long),
				getString(R.string.panel_menu_option_button_edit_link),
				getString(R.string.panel_menu_option_button_show_hide),
				getString(R.string.panel_menu_option_button_edit_reset)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					showEditNameDialog(b);
					break;
				case 1:
					showPickMacroDialog(b, false);
					break;
				case 2:
					showPickMacroDialog(b, true);
					break;
				case 3:
					showSelectPanelDialog(b);
					break;
				case 4:
					// Hiding and resetting change the button at once and save the panel
					// immediately, with no confirmation dialog.
					b.setHidden(!(b.isHidden()));
					mPanel.save(MacroPanelActivity.this);
					break;
				case 5:
					b.resetProperties();
					mPanel.save(MacroPanelActivity.this);
					break;
				}
			}
		});
		builder.show();
	}
	
	//m a n a g e   m a c r o   f o r   a   b u t t o n
	
	private void showPickMacroDialog(final ButtonPanelItem b, boolean longClick) {
		// Kept in fields because the picker's answer arrives later, in onActivityResult.
		editedButtonItem = b;
		editedIsLongClick = longClick;
		Intent i = new Intent(this, PickMacroActivity.class);
	   	startActivityForResult(i, REQUEST_CODE_PICK_MACRO);
	}
		
	/**
	 * A file macro is stored on the button by its path and a database macro by its id, which
	 * defaults to 0 if the extra is absent. The storage type defaults to file, and the picked
	 * macro's name becomes the button's name. The edited button is cleared even when the picker
	 * was cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_CODE_PICK_MACRO:
			if (resultCode == RESULT_OK && editedButtonItem != null) {
				String name = data.getStringExtra(PickMacroActivity.EXTRA_NAME);
				int storageType = data.getIntExtra(PickMacroActivity.EXTRA_STORAGE, PickMacroActivity.MACRO_STORAGE_FILE);
				if (storageType == PickMacroActivity.MACRO_STORAGE_FILE) {
					editedButtonItem.setMacro(data.getStringExtra(PickMacroActivity.EXTRA_PATH), editedIsLongClick);
				}
				if (storageType == PickMacroActivity.MACRO_STORAGE_DB) {
					editedButtonItem.setMacro(data.getLongExtra(PickMacroActivity.EXTRA_ID, 0), editedIsLongClick);
				}
				editedButtonItem.setName(name);
				mPanel.save(this);
			}
			editedButtonItem = null;
			break;
		}
	}
	
	//q u i c k   b u t t o n   r e n a m e   d i a l o g
	
	private void showEditNameDialog(final ButtonPanelItem b) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.panel_menu_option_button_edit_name); 

		//name
		TextView textViewInfoNameText = new TextView(this);
		textViewInfoNameText.setText(R.string.name);
		final EditText editTextName = new EditText(this);
		editTextName.setText(b.getName());
		
		ColorAdapter adapterColors = new ColorAdapter(this);

		//text color
		TextView textViewInfoColorText = new TextView(this);
		textViewInfoColorText.setText(R.string.colorText);
		final Spinner spinnerColorText = new Spinner(this);
		spinnerColorText.setAdapter(adapterColors);
		spinnerColorText.setSelection(0);
		spinnerColorText.setSelection(ColorAdapter.getColorIndex(b.getTextColor()));
		
		//background color
		TextView textViewInfoColorBackground = new TextView(this);
		textViewInfoColorBackground.setText(R.string.colorBackground);
		final Spinner spinnerColorBackground = new Spinner(this);
		spinnerColorBackground.setAdapter(adapterColors);
		spinnerColorBackground.setSelection(ColorAdapter.getColorIndex(b.getBackgroundColor()));
		
		//list
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.addView(textViewInfoNameText);
		lin.addView(editTextName);
		lin.addView(textViewInfoColorText);
		lin.addView(spinnerColorText);
		lin.addView(textViewInfoColorBackground);
		lin.addView(spinnerColorBackground);
		
		alert.setView(lin);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = editTextName.getText().toString().trim();
						b.setName(name);
						
						b.setTextColor(ColorAdapter.colorValues[spinnerColorText.getSelectedItemPosition()]);
						b.setBackgroundColor(ColorAdapter.colorValues[spinnerColorBackground.getSelectedItemPosition()]);
						mPanel.save(MacroPanelActivity.this);
					}
				});

		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	
	//e d i t   p a n e l   d i a l o g
	
	private void showEditPanelDialog() {
		// Default status is captured when the dialog opens, so on OK the preference is written
		// only if the checkbox was actually changed.
		final boolean isDefault = mPanel.samePathAs(defaultPanelPath);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.panel_menu_option_panel_edit_title); 

		//name
		TextView textViewInfoNameText = new TextView(this);
		textViewInfoNameText.setText(R.string.name);
		final EditText editTextName = new EditText(this);
		editTextName.setText(mMain.getName(false));
		
		//background color
		TextView textViewInfoBackgroundColor = new TextView(this);
		textViewInfoBackgroundColor.setText(R.string.colorBackground);
		ColorAdapter adapterColors = new ColorAdapter(this);
		final Spinner spinnerColorBackground = new Spinner(this);
		spinnerColorBackground.setAdapter(adapterColors);
		//find matching index
		spinnerColorBackground.setSelection(ColorAdapter.getColorIndex(mMain.getBackgroundColor()));
		
		//list
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.addView(textViewInfoNameText);
		lin.addView(editTextName);

		final CheckBox checkBoxIsDefault = new CheckBox(this);
		checkBoxIsDefault.setText(R.string.panel_menu_option_panel_set_as_default);
		checkBoxIsDefault.setChecked(isDefault);

		lin.addView(textViewInfoBackgroundColor);
		lin.addView(spinnerColorBackground);
		lin.addView(checkBoxIsDefault);
		
		alert.setView(lin);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = editTextName.getText().toString().trim();
						// An empty name is replaced by the platform's "untitled" string, so the
						// title is never blank.
						if ("".equals(name)) {
							name = getString(android.R.string.untitled);
						}
						mMain.setName(name);
						mMain.setBackgroundColor(ColorAdapter.colorValues[spinnerColorBackground.getSelectedItemPosition()]);
						textViewMacroPanelTitle.setText(name);
						
						// Checking the box makes this panel's path the default; unchecking it on
						// the current default stores the empty string, meaning no default.
						if (checkBoxIsDefault.isChecked()) {
							if (!isDefault) {
								//is now default
								setNewDefaultPanelPath(mPanel.getPath(), true);
							}
						} else{
							if (isDefault) {
								//no longer default
								setNewDefaultPanelPath("", true);
							}
						}

						mPanel.save(MacroPanelActivity.this);
					}
				});

		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	
	//n e w   p a n e l   d i a l o g
		
	private void showNewPanelDialog() {
		if (USBRemoteUtils.hasReadWritePermission()) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.panel_menu_option_panel_new); 

			TextView textViewInfoName = new TextView(this);
			textViewInfoName.setText(R.string.name);
			TextView textViewInfoRows = new  TextView(this);
			textViewInfoRows.setText(R.string.rows);
			TextView textViewInfoColumns = new  TextView(this);
			textViewInfoColumns.setText(R.string.columns);
			final EditText editTextName = new EditText(this);
			editTextName.setHint(R.string.panel_text_panel_name_hint);
		
			// Rows 1 to 6 and columns 1 to 4; position plus one gives the count, so the
			// preselected position 2 means 3 rows by 3 columns.
			final String[] optionsRows = { "1", "2", "3", "4", "5", "6"};
			final String[] optionsColumns = { "1", "2", "3", "4" };
		
			final Spinner spinnerRows = new Spinner(this);
			ArrayAdapter<String> adapterRows = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionsRows);
			spinnerRows.setAdapter(adapterRows);
			spinnerRows.setSelection(2);
			
			final Spinner spinnerColumns = new Spinner(this);
			ArrayAdapter<String> adapterColumns = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionsColumns);
			spinnerColumns.setAdapter(adapterColumns);
			spinnerColumns.setSelection(2);

			TextView textViewInfoBackgroundColor = new TextView(this);
			textViewInfoBackgroundColor.setText(R.string.colorBackground);
			ColorAdapter adapterColors = new ColorAdapter(this);
			final Spinner spinnerColorBackground = new Spinner(this);
			spinnerColorBackground.setAdapter(adapterColors);
			spinnerColorBackground.setSelection(0);
			
			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.VERTICAL);
			
			lin.addView(textViewInfoName);
			lin.addView(editTextName);
			lin.addView(textViewInfoRows);
			lin.addView(spinnerRows);
			lin.addView(textViewInfoColumns);
			lin.addView(spinnerColumns);
			lin.addView(textViewInfoBackgroundColor);
			lin.addView(spinnerColorBackground);

        	       
			alert.setView(lin);

			alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = editTextName.getText().toString().trim();
						if ("".equals(name)) {
							name = getString(android.R.string.untitled);
						}
						int rows = spinnerRows.getSelectedItemPosition() + 1;
						int columns = spinnerColumns.getSelectedItemPosition() + 1; 
						
						mPanel = new MacroPanel(name, rows, columns);
						mMain = mPanel.getMainPanelItem();
						mMain.setBackgroundColor(ColorAdapter.colorValues[spinnerColorBackground.getSelectedItemPosition()]);
						// The new panel is saved first and then loaded back from its path, so its
						// view is built exactly as for any panel read from a file.
						mPanel.save(MacroPanelActivity.this);
						
						// Clearing the history makes the new panel the bottom of the stack, so
						// Back does not return to panels visited before it.
						stack.clear();
						loadPanelFromPath(mPanel.getPath()); //refresh view
					}
				});

			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
		} else {
			USBRemoteUtils.requestPermission(MainActivity.instance); //show request for SD card permission
		}
	}
	
	//d e l e t e   p a n e l  d i a l o g
	
	private void showDeletePanelDialog() {
		if (mPanel != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.panel_menu_option_panel_delete); 
			alert.setMessage(R.string.panel_text_delete_current);
			
			alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The default is cleared before the reload because loadInitialPanel reads
						// the preference again, and apply() updates the in-memory preferences at
						// once; the deleted panel therefore cannot be picked as default.
						if (mPanel.samePathAs(defaultPanelPath)) {
							//current panel is default, need to remove
							setNewDefaultPanelPath("", false); //no message here
						}
						PanelFileManager.delete(mPanel.getPath());
						mMain = null;
						mPanel = null;
						// mPanel is null from here on if no panel files remain, in which case
						// managePanelView shows the "no panel loaded" text.
						loadInitialPanel(); //if there are other panels, load them, if not, show messages
						managePanelView();
						//always switch back to "view" mode
						toggleButtonMacroPanelToggleMode.setChecked(false);
					}
				});
	
			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
		} else {
			Toast.makeText(this, "No panels to delete in /USBRemote/Panels", Toast.LENGTH_SHORT).show();
		}
	}
	
	//s h o w   s e l e c t   p a n e l    d i a l o g
	
	private void showSelectPanelDialog(final ButtonPanelItem b) {
		if (USBRemoteUtils.hasReadWritePermission()) {
			final List<MacroPanel> panels = PanelFileManager.loadDir();
			final int loadedCnt = PanelFileManager.getCnt();
			if (loadedCnt != 0) {

				CharSequence[] items = new CharSequence[loadedCnt]; 
				//add names to array
				MacroPanel mp;
				for (int i=0; i<loadedCnt; i++) {
					mp = panels.get(i);
					if (mp.samePathAs(defaultPanelPath)) {
						items[i] = mp.getMainPanelItem().getName(true) + getString(R.string.panel_text_default_panel_indicator);
					} else {
						items[i] = mp.getMainPanelItem().getName(true);
					}
				}
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(R.string.panel_title_select);
		    	builder.setItems(items, new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	    	if (b==null) {
		    	    		//simple select
		    	    		loadPanelFromPath(panels.get(which).getPath()); 
		    	    	} else {
		    	    		//set new link of selected button
		    	    		MacroPanel mp = panels.get(which);
		    	    		// A panel cannot link to itself: the full paths are compared and a
		    	    		// toast is shown instead.
		    	    		if (mPanel.getPath().equals(mp.getPath())) {
		    	    			Toast.makeText(MacroPanelActivity.this, R.string.panel_text_cant_link, Toast.LENGTH_LONG).show();
		    	    		} else {
		    	    			b.setLinkedPanelPath(mp.getRelativePath());
		    	    			b.setName(mp.getMainPanelItem().getName(true));
		    	    			mPanel.save(MacroPanelActivity.this);
		    	    		}
		    	    	}
		    	    }
		    	});
		    	builder.show();
			} else {
				Toast.makeText(this, "No panels to load in /USBRemote/Panels", Toast.LENGTH_SHORT).show();
			}
		} else {
			USBRemoteUtils.requestPermission(MainActivity.instance); //show request for SD card permission
		}
	}


	/**
	 * Shown when a button in view mode has neither a link nor a macro; choosing yes checks the
	 * toggle, whose listener switches to edit mode.
	 */
	private void showSwitchToEditingModeDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.panel_switch_mode_title); 
		alert.setMessage(R.string.panel_switch_mode_text);
		
		alert.setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					toggleButtonMacroPanelToggleMode.setChecked(true);
				}
		});

		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	
	//p a n e l   n a v i g a t i o n 
	
	private void loadInitialPanel() {
		mMain = null;
		mPanel = null;
		stack.clear();
		if (USBRemoteUtils.hasReadWritePermission()) {
			List<MacroPanel> panels = PanelFileManager.loadDir();
			int loadedCnt = PanelFileManager.getCnt();
			if (loadedCnt > 0) {	
				//check for default panel (not null) so after deleting it, we will load other one...
		        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		        defaultPanelPath = sharedPref.getString("settings_macro_panel_default_path", ""); //empty=null
		        String path = null;
		        if (defaultPanelPath.length() > 0) { //empty - not set
		        	//find matching panel
		        	for (MacroPanel mp : panels) {
		        		if (mp.samePathAs(defaultPanelPath)) {
		        			path = mp.getPath();
		        			break;
		        		}
		        	}
		        }
		        if (path == null) {
		        	//no default or default was deleted / renamed - load first available
		        	path = panels.get(0).getPath(); //path of first panel
		        }
				loadPanelFromPath(path);
			}
		}
	}

	/**
	 * Builds the panel from its file; a null log from loadFromFile means success. On success the
	 * view is redrawn and the path pushed. On failure the log is shown and only mPanel is put
	 * back, while mMain, the view and the stack are left untouched.
	 */
	private void loadPanelFromPath(String path) {
		//keep previous panel (if NOT leading to error)
		MacroPanel previousPanel = this.mPanel;
		this.mPanel = new MacroPanel(path);
		this.mPanel.loadFromFile();
		String errorLog = this.mPanel.getLog();
		if (errorLog == null) {
			mMain = mPanel.getMainPanelItem();
			reloadView();
			// Loading the default panel makes it the root of a fresh history.
			if (mPanel.samePathAs(defaultPanelPath)) {
				//create empty stack
				this.stack = new Stack<String>();
			}
			String topPanel = null;
			if (stack.size() > 0) {
				topPanel = this.stack.peek();
			}
			// ... but avoid duplicates
			if (!path.equals(topPanel)) {
				this.stack.add(path); //push to history
			}
			manageNavigationButtons();
		} else {
			mPanel.showErrorLog();
			mPanel = previousPanel; //reload previous panel (only when error occured)
		}
	}

	/**
	 * Pops the current path and then the previous one, because loadPanelFromPath pushes the
	 * previous one back. Example: A, B, C pops C and B, leaving A, and loading B gives A, B again.
	 * With one entry or none it returns false, so onBackPressed can finish the activity.
	 */
	private boolean loadPreviousPanel() {
		if (stack.size() > 1) {
			stack.pop();
			String previousPath = stack.pop();
			loadPanelFromPath(previousPath);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Old buttons are removed before setupView adds the new panel's buttons and attaches the
	 * shared click listeners. manageMacroActionButtons then applies the executing state to the
	 * freshly created views.
	 */
	private void reloadView() {
		textViewMacroPanelTitle.setTextColor(Color.BLACK);
		linearLayoutMacroPanelButtons.setVisibility(View.VISIBLE);
		linearLayoutMacroPanelButtons.removeAllViews();
		mPanel.setupView(this, mPanel.samePathAs(defaultPanelPath), linearLayoutMacroPanelButtons, textViewMacroPanelTitle, mOnClickListener, mOnLongClickListener);
		//setup main view (in case title is from file)
		manageMacroActionButtons();
	}
	
	private void manageNavigationButtons() {
		// Back is enabled only when there is at least one panel below the current one.
		buttonMacroPanelBack.setEnabled(this.stack.size() > 1);
	}
	
	/**
	 * Changes the screen only for the two empty cases, no permission or no loaded panel; a loaded
	 * panel's view is left as it is.
	 */
	private void managePanelView() {
		if (USBRemoteUtils.hasReadWritePermission()) {
			if (mPanel == null) {
				textViewMacroPanelTitle.setTextColor(Color.BLACK);
				linearLayoutMacroPanelButtons.setVisibility(View.INVISIBLE);
				textViewMacroPanelTitle.setText(R.string.panel_text_no_panel_loaded);
			}
		} else {
			textViewMacroPanelTitle.setTextColor(Color.RED);
			linearLayoutMacroPanelButtons.setVisibility(View.INVISIBLE);
			textViewMacroPanelTitle.setText(R.string.permission_warning_text);
		}
	}	
	
	/**
	 * Edit mode shows New and Edit and hides Back, Home and Select; view mode does the opposite.
	 * The mode is also passed to the loaded panel.
	 */
	private void toggleEditMode(boolean mode) {
		editMode = mode;
		if (mode) {
			buttonMacroPanelNew.setVisibility(View.VISIBLE);
			buttonMacroPanelEdit.setVisibility(View.VISIBLE);
			if (mPanel != null) {
				buttonMacroPanelEdit.setEnabled(true);
			} else {
				buttonMacroPanelEdit.setEnabled(false);
			}
			buttonMacroPanelBack.setVisibility(View.GONE);
			buttonMacroPanelHome.setVisibility(View.GONE);
			buttonMacroPanelSelect.setVisibility(View.GONE);
		} else {
			buttonMacroPanelNew.setVisibility(View.GONE);
			buttonMacroPanelEdit.setVisibility(View.GONE);
			buttonMacroPanelBack.setVisibility(View.VISIBLE);
			buttonMacroPanelHome.setVisibility(View.VISIBLE);
			buttonMacroPanelSelect.setVisibility(View.VISIBLE);
		}
		if (mPanel != null) {
			manageMacroActionButtons();
			mPanel.setEditing(mode);
		}
	}
	
	//b u t t o n   C l i c k
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			buttonAction(v, false);
		}
	};
	
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			buttonAction(v, true);
			return true;
		}
	};
	
	/**
	 * Decision order: a click while a macro started here is running cancels it. Otherwise, in edit
	 * mode the button's menu opens. In view mode a linked panel takes priority over a macro, a
	 * macro runs only on a named button, and a button with neither offers to switch to edit mode.
	 */
	private void buttonAction(View v, boolean isLongClick) {
		//find out which button was clicked
		ButtonPanelItem b = mMain.getButtonItem(v);
		if (b != null) {
			if ((actionButtonItem != null) && (MacroExec.isExecuting())) {
				MacroExec.cancel();
			} else {
				if (editMode) {
					showButtonActionsMenu(b);
				} else {
					boolean hasMacro = b.hasMacro(isLongClick);
					boolean hasPath = b.hasLinkedPanelPath();
					if (hasPath) {					
						String path = b.getLinkedPanelPath();
						loadPanelFromPath(path);
					} else if (hasMacro) {
						if (b.hasName()) {
							//execute
							actionButtonItem = b;
							// Colors are captured before manageMacroActionButtons repaints the
							// button as Cancel, so they can be restored afterwards.
							prevBackgroundColor = actionButtonItem.getBackgroundColor();
							prevTextColor = actionButtonItem.getTextColor();
							// Kept in a field so onPause can close it.
							dbHelper = MacroDB.getInstance(getApplicationContext());
							Macro macro = b.getMacro(dbHelper, isLongClick);
							if (macro != null) {
								String log = macro.getLog();
								if (log == null) {
									// If the HID device is not ready, only a toast is shown and
									// nothing is executed.
									if (RaldeFenHID.isReady()) {
										MacroExec.execute(this, macro, layout, typingSpeed, false);
									} else {
										Toast.makeText(MacroPanelActivity.this, R.string.raldefen_not_connected, Toast.LENGTH_SHORT).show();
									}
								} else {
									macro.showErrorLog();
								}
							} else {
								Toast.makeText(MacroPanelActivity.this, R.string.panel_text_macro_not_loaded, Toast.LENGTH_LONG).show();
							}
						} else {
							showEditNameDialog(b);
						}
					} else {
						showSwitchToEditingModeDialog();
					}
				}
				// Runs after every branch above, so a macro that has just started turns its button
				// into the Cancel button.
				manageMacroActionButtons();
			}
		}
	}
}
