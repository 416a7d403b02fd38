/*
 * Shows the macros in one folder or in app memory as a list, lets the user walk folders, and acts
 * on a picked macro through a toolbar inside its row: run or stop, preview, delete, import,
 * export. The current location is held in mPath, and reloadList hands it to macroDataManager and
 * starts an AsyncTask that fills items and rebuilds the list adapter. The item click handler sets
 * positionSelected, macro and prevToolbar, and the toolbar listeners and dialogs read them. The
 * screen runs inside an ActivityStack parent, so dialogs use it as context and new screens are
 * pushed onto it. A receiver, registered in onResume and unregistered in onPause, refreshes the
 * run button when macro execution finishes.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroConst;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroDataManager;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MacroListAdapter;
import com.raldefen.apps.usbremote.macro.MacroListItem;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorActivity;
import com.raldefen.apps.usbremote.utils.DialogUtils;
import com.raldefen.apps.usbremote.utils.WebViewDialog;

import java.util.List;

/**
 * Every cast of getParent() to ActivityStack assumes this screen is hosted by an ActivityStack.
 */
public class MacrosActivity extends Activity {

	public static final String BROADCAST_ACTION_REFRESH_LIST = "com.raldefen.apps.usbremote.MacrosActivity.REFRESH_LIST";
	/**
	 * One key serves two stores: the saved-instance Bundle and the ActivityStack bundle that comes
	 * back as an intent extra in onCreate.
	 */
	private static final String STATE_PATH = "STATE_PATH";
	
	/**
	 * Read from preferences on each onResume and passed to MacroExec.execute, so a settings change
	 * applies the next time the screen resumes.
	 */
	private KeyboardLayout layout;
	private int typingSpeed;	
	private TextView textViewMacrosInfoMsg;
	private ListView listViewMacros;
	
	private Button buttonMacroNew, buttonMacroMore, buttonMacroVariables;
	
	/**
	 * Holds -1 when nothing is picked, which the toolbar listeners check before acting; it is
	 * reset to -1 when a folder is entered.
	 */
	private int positionSelected;
	/**
	 * Toolbar view of the row now shown, or null when none is visible; manageMacroActionButton
	 * does nothing while it is null.
	 */
	private View prevToolbar;
	private Macro macro; //selected macro
	
	/**
	 * Written by the loader task's background thread and read on the UI thread by onBackPressed
	 * and onPostExecute.
	 */
	private List<MacroListItem> items;
	private String mPath;
	private MacroDataManager macroDataManager;
	/**
	 * The latest loader task, kept so onDestroy can reach its progress dialog.
	 */
	private OpenMacrosDirectoryTask task;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any finished execution refreshes the run or stop icon first, and only then lets
			// MacroExec clean up.
			if ("com.raldefen.apps.usbremote.macro.MacroExec.DONE".equals(action)) {
				manageMacroActionButton();
				MacroExec.cleanUp();
			}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_macros);
		buttonMacroVariables = (Button) findViewById(R.id.buttonMacroVariables);
		buttonMacroVariables.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Intents are built against the parent because the ActivityStack, not this screen,
				// starts and shows the pushed screen.
				intent.setClass(getParent(), ParamsActivity.class);
				((ActivityStack)getParent()).push("ParamsActivity", intent);
			}
		});
		buttonMacroNew = (Button) findViewById(R.id.buttonMacroNew);
		buttonMacroNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Permission is checked again at click time because it can change while the screen
				// is open; without read/write access only the app-memory location accepts a new
				// macro.
				USBRemoteUtils.checkPermissions(MainActivity.instance);
				if (USBRemoteUtils.hasReadWritePermission()) {
					getNewMacroDialog().show();
				} else {
					//new macro can be created inside internal memory
					if (MacroDataManager.isInternalMemoryPath(mPath)) {
						getNewMacroDialog().show();
					} else {
						DialogUtils.getErrorDialog(getParent(), R.string.macros_error_missing_rw).show();
					}					
				}
				
			}
		});
		
		buttonMacroMore = (Button) findViewById(R.id.buttonMacroMore);
		buttonMacroMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getMoreMenuDialog().show();
			}
		});
		textViewMacrosInfoMsg = (TextView) findViewById(R.id.textViewMacrosInfoMsg);		
		listViewMacros = (ListView) findViewById(R.id.listViewMacros);
		
		listViewMacros.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
				// Stored before the directory test, so it is briefly set for a folder entry too
				// until it is reset to -1 below.
				positionSelected = position;
				MacroListItem selectedItem = macroDataManager.getItemAtIndex(position);
				
				if (selectedItem.isDirectory()) {
					//change folder and reload the list
					if (prevToolbar != null) prevToolbar.setVisibility(View.GONE);
					
					// getDirPath resolves the target against the current path; onBackPressed uses
					// the same call on the up-one-level entry.
					mPath = selectedItem.getDirPath(mPath);
					positionSelected = -1;
					reloadList();
				} else {
					// Looked up by the same index as the clicked row, so list order and manager
					// order must match.
					macro = macroDataManager.getMacroAtIndex(positionSelected);
					
					View toolbar = row.findViewById(R.id.macroToolbarLayout);	
					// Another row's open toolbar is hidden first; clicking the same row again just
					// rebinds and keeps its toolbar shown.
					if (prevToolbar != null) {
						if (prevToolbar != toolbar) prevToolbar.setVisibility(View.GONE);
						showToolbar(toolbar);
					} else {
						showToolbar(toolbar);
					}
				}

			}
		});
		// Created before the path is chosen, because openPath is only called later, from
		// reloadList in onResume.
		macroDataManager = new MacroDataManager(this);
		// The path comes from saved state first, then from an ActivityStack relaunch that carries
		// the custom-data marker, and otherwise starts at the default macros folder.
		if (savedInstanceState != null) {
			mPath = savedInstanceState.getString(STATE_PATH);
		} else {
			String extra = this.getIntent().getStringExtra(ActivityStack.ACTIVITY_STACK_HAS_CUSTOM_DATA_KEY);		
			if ((extra != null)&&(extra.equals(ActivityStack.CUSTOM_DATA))) {
				mPath = this.getIntent().getStringExtra(STATE_PATH);	
			} else {
				mPath = MacroDataManager.PATH_MACROS; //start from default location
			}
		}
		
		// Nothing is picked at start, so delete, edit, more and run do nothing until a macro row
		// is clicked.
		positionSelected = -1;
		//request permission if needed
		USBRemoteUtils.checkPermissions(MainActivity.instance);
		// Requested only when missing; the list still loads without it and onPostExecute then adds
		// a warning line.
		if (!USBRemoteUtils.hasReadWritePermission()) USBRemoteUtils.requestPermission(MainActivity.instance);
		
		MacroExec.onActivityCreated(MainActivity.instance);
		
		TipsManager.showTip(TipsManager.TIP_MACROS, MainActivity.instance);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // The Bundle covers normal recreation, while addToMyBundle stores the marker and path that
        // onCreate looks for in the relaunch intent.
        savedInstanceState.putString(STATE_PATH, mPath);
        ActivityStack.addToMyBundle(ActivityStack.ACTIVITY_STACK_HAS_CUSTOM_DATA_KEY, ActivityStack.CUSTOM_DATA);
        ActivityStack.addToMyBundle(STATE_PATH, mPath);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		USBRemoteUtils.checkPermissions(MainActivity.instance);
		USBRemoteUtils.initDirectories(MainActivity.instance);
		
		// Set on every resume, whatever its value was before.
		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		
		// Refreshes any toolbar still shown, since the connection or execution state may have
		// changed while paused.
		manageMacroActionButton();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
        layout = USBRemoteUtils.getKeyboardLayout(prefs);
        typingSpeed = USBRemoteUtils.getTypingSpeed(prefs);
        
        // Runs after the preferences are read and before the receiver is registered.
        reloadList();
        
        // Register for broadcasts on MacroExec state change
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldefen.apps.usbremote.macro.MacroExec.DONE");
        // Paired with unregisterReceiver in onPause, so broadcasts are handled only while the
        // screen is in the foreground.
        this.registerReceiver(receiver, filter);
        
        // While a recording is still in progress, the recorder screen is pushed again each time
        // this screen resumes, so the user lands back in it.
        if (MacroRecorder.isRecording()) {
        	//Force Push...
    		ActivityStack activityStack =  (ActivityStack)getParent();
    		Intent intent = new Intent();
    		intent.setClass(getParent(), RecordMacroActivity.class);
    		activityStack.push("RecordMacroActivity", intent);
    		
    		System.out.println("FORCE PUSH");
        }
	}
	
	@Override
	protected void onPause() {
		// Must mirror the registration in onResume.
		this.unregisterReceiver(receiver);
		// The data manager gets its own pause hook alongside the receiver.
		macroDataManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A loading dialog still shown goes with this screen (on rotation a new one loads again).
		if ((task != null) && (task.progressDialog != null)) {
			task.progressDialog.dismiss();
			task.progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back during execution does not stop the macro; it only makes it skip its pauses, and
		// folder navigation or leaving still follows.
		if (MacroExec.isExecuting()) {
			MacroExec.setSkipPauses(true);
		}
		// items is only assigned by OpenMacrosDirectoryTask, so before the first load finishes, or
		// in an empty folder with no up-one-level entry, Back leaves the screen.
		if ((items != null) && (items.size() > 0) && items.get(0).isUpOneLevelDirectory()) {
			// An up-one-level entry, when present, is always at index 0, so Back climbs one folder
			// instead of closing the screen.
			mPath = items.get(0).getDirPath(mPath);
			reloadList();
		} else {
			super.onBackPressed();	
		}		
	}
	
	private void manageMacroActionButton() {
		if (prevToolbar != null) {
			boolean isConnected = (RaldeFenHID.getState() == 4); //connected and ready
			// The button is looked up in the current toolbar each time, because the visible row
			// and its views can change.
			ImageButton button = (ImageButton) prevToolbar.findViewById(R.id.imageButtonMacroAction);
			if (MacroExec.isExecuting()) {
				button.setImageResource(R.drawable.ic_macro_stop);
			} else {
				button.setImageResource(R.drawable.ic_macro_start);
			}			
			// Whatever the icon, the button is enabled or disabled only by the connection state.
			USBRemoteUtils.manageButtonState(button, isConnected);
		}
	}
	
	private void reloadList() {
		// openPath runs on the UI thread before the task starts, so the background loadDir and the
		// later path display text both refer to the new mPath.
		macroDataManager.openPath(mPath);
		// A fresh task is needed on each reload because an AsyncTask instance can be executed only
		// once.
		task = new OpenMacrosDirectoryTask();
		task.execute();
	}
	
	private void showToolbar(View toolbar) {
		// Stored first, because manageMacroActionButton below reads prevToolbar.
		prevToolbar = toolbar;
	
		// Listeners are wired only when a macro is picked; the toolbar is made visible either way.
		if (macro != null) {
			ImageButton button = (ImageButton) toolbar.findViewById(R.id.imageButtonMacroHide);
			button.setOnClickListener(hideButtonListener);		
			button = (ImageButton) toolbar.findViewById(R.id.imageButtonMacroEdit);
			button.setOnClickListener(editButtonListener);
			button = (ImageButton) toolbar.findViewById(R.id.imageButtonMacroDelete);
			button.setOnClickListener(deleteButtonListener);
			button = (ImageButton) toolbar.findViewById(R.id.imageButtonMacroMore);
			button.setOnClickListener(moreButtonListener);
			button = (ImageButton) toolbar.findViewById(R.id.imageButtonMacroAction);
			button.setOnClickListener(macroActionButtonListener);
			manageMacroActionButton();
		}
		toolbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hiding clears prevToolbar but keeps positionSelected and macro, so the macro stays picked.
	 */
	private OnClickListener hideButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (prevToolbar != null) {
				prevToolbar.setVisibility(View.GONE);
				prevToolbar = null;
			}
		}
	};
	
	private OnClickListener macroActionButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionSelected >= 0) {
				// A macro in app memory runs as a copy with its params substituted, so the stored
				// macro keeps them; macros from files were substituted when they were loaded.
				Macro toRun = macro;
				// In app memory the run copy is fetched by id; for files the listed macro object
				// itself runs.
				if (macroDataManager.isInternalMemoryDirectory()) {
					toRun = MacroDB.getInstance(getApplicationContext()).fetchMacroToRun(macro.id);
				}
				
				// A macro that carries a log shows it instead of running.
				if (toRun.getLog() != null) {
					toRun.showErrorLog();
				} else {
					// The same button toggles: it cancels whatever macro is executing, else starts
					// this one.
					if (MacroExec.isExecuting()) {
						MacroExec.cancel(); //immediate stop
					} else {
						MacroExec.execute((ActivityStack)getParent(), toRun, layout, typingSpeed, false);
						// The icon switches to stop at once; the DONE broadcast switches it back.
						manageMacroActionButton();
					}
				}
			}
		}
	};
	
	private OnClickListener editButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionSelected >= 0) {
				Intent intent = new Intent();
				// A null path marks an app-memory macro, so the preview screen gets its id
				// instead.
				if (macro.getPath() != null) {
					intent.putExtra(MacroConst.EXTRA_MACRO_PATH, macro.getPath());
				} else { //internal memory
					intent.putExtra(MacroConst.EXTRA_MACRO_ID, macro.id);
				}
				intent.setClass(getParent(), PreviewMacroActivity.class);
				((ActivityStack)getParent()).push("PreviewMacroActivity", intent);	
			}			
		}
	};
	
	private OnClickListener deleteButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionSelected > -1) {
				getDeleteDialog().show();
			}
		}
	};
	
	private OnClickListener moreButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (positionSelected > -1) {
				getMoreMenu().show();
			}
		}
	};
	
	/**
	 * The options depend on location: app memory offers only export, file folders offer import by
	 * copy or by move, and the switch indices follow those arrays.
	 */
	private AlertDialog getMoreMenu() {
		CharSequence[] optionsFiles = {
				getString(R.string.macro_title_import_copy),
				getString(R.string.macro_title_import_move)	
		};
		
		CharSequence[] optionsInternalMemory = {
				getString(R.string.macro_title_export)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder((ActivityStack)getParent());
		builder.setTitle(R.string.menu);
		if (macroDataManager.isInternalMemoryDirectory()) {
			builder.setItems(optionsInternalMemory, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which) {
			        case 0:
			        	//export
			        	getExportMacroDialog().show();
			            break;
			        }
			    }
			});
		} else {
			builder.setItems(optionsFiles, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which) {
			        case 0:
			        	//copy
			        	importMacro(macro, false);
			            break;
			        case 1:
			        	//move
			        	importMacro(macro, true);
			            break;
			        }
			    }
			});
		}
		
		return builder.create();
	}
	
	private void importMacro(Macro macroToImport, boolean deleteSource) {
		// The file is read first, and a load that leaves a log stops the import before anything is
		// stored.
		macroToImport.loadFromFile(false);
		if (macroToImport.getLog() != null) {
			macro.showErrorLog();
		} else {
			MacroDB dbHelper = MacroDB.getInstance(this.getApplicationContext());
			// A copy is stored, without the listed macro's listing position (id) and file path.
			Macro copy = new Macro();
			copy.setName(macroToImport.getName());
			copy.setActions(macroToImport.getActions());
			dbHelper.storeMacro(copy);			
			// The source file is deleted only after storeMacro returns, so a move copies first and
			// then removes the original; the list is then reloaded, as after a delete.
			if (deleteSource) {
				MacroDataManager.delete(macroToImport.getPath());
				reloadList();
			}
			Toast.makeText(MainActivity.instance, R.string.done, Toast.LENGTH_SHORT).show();
			// The database helper is closed once the copy is stored and any move is done.
			dbHelper.close();
		}
	}
	
	private AlertDialog getDeleteDialog() {
		// The message includes the macro name so the user sees what will be removed.
		AlertDialog.Builder dialog = new AlertDialog.Builder((ActivityStack)getParent());
        dialog.setTitle(R.string.dialog_title_delete);
        dialog.setMessage(getString(R.string.dialog_text_delete) + ": " + macro.getName() + "?");
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int id) {
        		// Checked again when the user confirms, since the selection can change while the
        		// dialog is open.
        		if (positionSelected > -1) {
        			// A file macro is deleted by path, an app-memory one by id, matching how the
        			// edit listener tells them apart.
        			if (macro.getPath() != null) { //from file
            			MacroDataManager.delete(macro.getPath());
        			} else { //from id
        				MacroDataManager.delete(MainActivity.instance, macro.id);
        			}
    				reloadList();
        		}
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        return dialog.create();
	}
	
	
	/**
	 * Help is item 0 in both lists; items 1 and 2 exist only outside app memory, so those cases
	 * can only be reached from file folders.
	 */
	private AlertDialog getMoreMenuDialog() {
		CharSequence[] options;
		if (macroDataManager.isInternalMemoryDirectory()) {
			CharSequence[] options2 = {
					getString(R.string.macro_help_title)
					};
			options = options2;			
		} else {
			CharSequence[] options2 = {
					getString(R.string.macro_help_title),
					getString(R.string.macro_title_new_folder),
					getString(R.string.macro_title_open_in_file_manager)	
					};		
			options = options2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder((ActivityStack)getParent());
	    builder.setTitle(R.string.menu);
	    builder.setItems(options, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case 0:
	        		WebViewDialog wvd = new WebViewDialog(MainActivity.instance, R.raw.help_macros_tab, R.string.help);
	        		wvd.getDialog().show();
	                break;
	            case 1:
	            	// Without read/write access this only asks for permission, and the user must
	            	// pick the option again after granting it.
	            	USBRemoteUtils.checkPermissions(MainActivity.instance);
	            	if (USBRemoteUtils.hasReadWritePermission()) {
	                    getNewFolderDialog().show(); 
	            	} else {
	            			USBRemoteUtils.requestPermission(MainActivity.instance);            		
	            	}
	                break;
	            case 2:
	            	//open systems file manager
	            	Uri selectedUri = Uri.parse(mPath);
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setDataAndType(selectedUri, "resource/folder");
	    			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
	    			    startActivity(intent);
	    			} else {
	    				Toast.makeText(MainActivity.instance, R.string.macro_error_export_missing_file_manager_app, Toast.LENGTH_LONG).show();
	    			}
	                break;
	            }
	        }
	    });
	    return builder.create();
	}
	
	/**
	 * The OK listener is attached in onShow, replacing the default one that would close the
	 * dialog, so the dialog stays open on an invalid name, an existing folder or a failure and
	 * closes only on success.
	 */
	private AlertDialog getNewFolderDialog() {
		Context ctx = (ActivityStack)getParent();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(R.string.macro_title_new_folder);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        TextView tvMode = new TextView(ctx);
        tvMode.setText(R.string.macro_text_name_folder);
        lin.addView(tvMode);        
        final EditText editText = new EditText(ctx);
        lin.addView(editText);
        dialog.setView(lin);
		
        // A null listener still creates the button; its real handler is set once the dialog is
        // shown.
        dialog.setPositiveButton(R.string.ok, null);   
        dialog.setNegativeButton(R.string.cancel, null);
        
		final AlertDialog alert = dialog.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	// The trimmed text goes to validateName as is; an empty name is not
				    	// replaced by a default here.
				    	String name = editText.getText().toString().trim();
				    	if (MacroDataManager.validateName(name)) {				    		
				    		int code = macroDataManager.createNewFolder(name);
				    		if (code == MacroDataManager.NEW_FOLDER_ALREADY_EXISTS) { //folder already exists
				    	    	Toast.makeText(MainActivity.instance, R.string.macro_error_folder_exists, Toast.LENGTH_SHORT).show();
				    		} else if (code == MacroDataManager.NEW_FOLDER_FAILED) { //failed to create folder
				    	    	Toast.makeText(MainActivity.instance, R.string.macro_error_folder_failed, Toast.LENGTH_SHORT).show();
				    		} else {
				    			Toast.makeText(MainActivity.instance, R.string.done, Toast.LENGTH_SHORT).show();
					    		reloadList();
					            alert.dismiss();
				    		} 
				    	} else {
							Toast.makeText(MainActivity.instance, R.string.macro_error_invalid_name, Toast.LENGTH_SHORT).show();
				    	}
				 }});
			}
		});

		return alert;		
	}
	
	/**
	 * Builds the location label: app memory gets a fixed text, otherwise the display text of the
	 * path getAvailablePath picks for the name; for example a null or empty fileName becomes
	 * "Macro", so the label shows getAvailablePath(path, "Macro").
	 */
	private String getLocationInfo(String path, String fileName) {
		String location = getString(R.string.macro_text_locaton);
		if (MacroDataManager.isInternalMemoryPath(path)) {
			location += getString(R.string.macro_location_app_memory);			
		} else {
			String name = "Macro";
			if ((fileName != null)&&(fileName.length() != 0)) name = fileName;
			location += MacroDataManager.getPathDisplayText(this, MacroDataManager.getAvailablePath(path, name));
			
		}
		return location;
	}
	
	private AlertDialog getNewMacroDialog() {
		Context ctx = (ActivityStack)getParent();
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(R.string.macro_title_new_macro);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        final TextView tvLocation = new TextView(ctx);
        // Starts with the default name and is refreshed after every edit with the trimmed text.
        tvLocation.setText(getLocationInfo(mPath, null));
        lin.addView(tvLocation);
        
        TextView tvName = new TextView(ctx);
        tvName.setText(R.string.macro_text_name_macro);
        lin.addView(tvName);        
        final EditText editText = new EditText(ctx);
        editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) {
				tvLocation.setText(getLocationInfo(mPath, editable.toString().trim()));
			}
		});
        lin.addView(editText);
        
        TextView tvMode = new TextView(ctx);
        tvMode.setText(R.string.macro_text_mode);
        lin.addView(tvMode);
        final RadioButton rbMoreEditor = new RadioButton(ctx);
        rbMoreEditor.setText(R.string.macro_text_editor);
        rbMoreEditor.setChecked(true);
        final RadioButton rbMoreRecord = new RadioButton(ctx);
        rbMoreRecord.setText(R.string.macro_text_recorder);
        rbMoreRecord.setChecked(false);
        // The two buttons are not in a RadioGroup, so these listeners keep them exclusive;
        // checking Recorder calls setChecked(false) on Editor, whose listener then makes only
        // no-change calls, which fire no further events, so the chain stops.
        rbMoreEditor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean on) {
				rbMoreEditor.setChecked(on);
				rbMoreRecord.setChecked(!on);
			}
        });
        rbMoreRecord.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean on) {
				rbMoreRecord.setChecked(on);
				rbMoreEditor.setChecked(!on);
        	}
        });
        lin.addView(rbMoreEditor);
        lin.addView(rbMoreRecord);        
        dialog.setView(lin);
        
        dialog.setPositiveButton(R.string.next, null);   
        dialog.setNegativeButton(R.string.cancel, null);   
        
		final AlertDialog alert = dialog.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	String name = editText.getText().toString().trim();
				    	// An empty name becomes "Macro" before validation, matching the default
				    	// shown by getLocationInfo.
				    	if (name.length() == 0) name = "Macro";
				    	if (MacroDataManager.validateName(name)) {				    		
				    		boolean editorMode = rbMoreEditor.isChecked();
				    		boolean canStoreMacro = true;
				    		ActivityStack activityStack =  (ActivityStack)getParent();
				    		Intent intent = new Intent();
			    			intent.putExtra(MacroConst.EXTRA_MACRO_NAME, name);
				    		if (macroDataManager.isInternalMemoryDirectory()) {
			    				// An id of 0 is sent for a macro that does not exist yet in app
			    				// memory.
			    				intent.putExtra(MacroConst.EXTRA_MACRO_ID, 0L);
				    		} else {
				    			USBRemoteUtils.checkPermissions(MainActivity.instance);
				    			canStoreMacro = USBRemoteUtils.hasReadWritePermission();
				    			// The target file path is chosen now with getAvailablePath, and
				    			// permission is rechecked because a file will be written.
				    			intent.putExtra(MacroConst.EXTRA_MACRO_PATH, MacroDataManager.getAvailablePath(mPath, name));
				    		}
				    		if (canStoreMacro) {
				    			if (editorMode) {
				    				intent.setClass(getParent(), MacroEditorActivity.class);
				    				// The editor opens only on API level 14 and above; on older
				    				// systems an error dialog is shown, and the dialog below
				    				// closes in both cases.
				    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				    					activityStack.push("MacroEditorActivity", intent);
				    				} else {
				    					DialogUtils.getErrorDialog(getParent(), R.string.macros_error_editor_not_supported).show();
				    				}
				    			} else {
				    				intent.setClass(getParent(), RecordMacroActivity.class);
				    				activityStack.push("RecordMacroActivity", intent);
				    			}
				    			alert.dismiss();
				    		} else {
				    			DialogUtils.getErrorDialog(getParent(), R.string.macros_error_missing_rw).show();
				    		}
				    	} else {
							Toast.makeText(MainActivity.instance, R.string.macro_error_invalid_name, Toast.LENGTH_SHORT).show();
				    	}
				 }});
			}
		});

		return alert;
	}

	
	/**
	 * Exports the picked app-memory macro to a file in the default macros folder, named after the
	 * macro unless the user edits it.
	 */
	private AlertDialog getExportMacroDialog() {
		Context ctx = (ActivityStack)getParent();
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(R.string.macro_title_export);
        LinearLayout lin = new LinearLayout(ctx);
        lin.setOrientation(LinearLayout.VERTICAL);

        final TextView tvLocation = new TextView(ctx);
        tvLocation.setText(getLocationInfo(MacroDataManager.PATH_MACROS, macro.getName()));
        lin.addView(tvLocation);       
        
        TextView tvName = new TextView(ctx);
        tvName.setText(R.string.macro_text_file_name);
        lin.addView(tvName);        
        final EditText editText = new EditText(ctx);
        editText.setText(macro.getName());
        editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) {
				// Unlike the new macro dialog, the name here is used untrimmed, both in this
				// preview and in the export.
				tvLocation.setText(getLocationInfo(MacroDataManager.PATH_MACROS, editable.toString()));
			}
		});
        lin.addView(editText);
        
        dialog.setView(lin);
        
        dialog.setPositiveButton(R.string.ok, null);   
        dialog.setNegativeButton(R.string.cancel, null);   
        
		final AlertDialog alert = dialog.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	String name = editText.getText().toString();
				    	if (name.length() == 0) name = "Macro";
				    	if (MacroDataManager.validateName(name)) {				    		
				    		// getAvailablePath picks the file path for the name, and that path is
				    		// what exportMacro writes.
				    		String exportPath = MacroDataManager.getAvailablePath(MacroDataManager.PATH_MACROS, name);
				    		boolean result = MacroDataManager.exportMacro(MainActivity.instance, macro, exportPath);
				    		if (result) {
				    			Toast.makeText(MainActivity.instance, R.string.done, Toast.LENGTH_SHORT).show();
				    		} else {
								Toast.makeText(MainActivity.instance, R.string.macro_error_export_failed, Toast.LENGTH_LONG).show();
				    		}
				    		// The dialog closes after any export attempt, successful or not; only
				    		// an invalid name keeps it open.
				    		alert.dismiss();
				    	} else {
							Toast.makeText(MainActivity.instance, R.string.macro_error_invalid_name, Toast.LENGTH_SHORT).show();
				    	}
				 }});
			}
		});

		return alert;
	}
	
	/**
	 * Loads the current folder's entries off the UI thread, then rebuilds the list and header on
	 * the UI thread.
	 */
	class OpenMacrosDirectoryTask extends AsyncTask<String, String, String> {
		/**
		 * Left with package access so onDestroy can dismiss it if the screen goes away mid-load.
		 */
		private ProgressDialog progressDialog;
		
		@Override
	    protected void onPreExecute() {           
	        super.onPreExecute();
	        // The header shows the loading text until onPostExecute replaces it with the path.
	        textViewMacrosInfoMsg.setText(R.string.loading);
	        // The spinner is shown only when macroDataManager asks for it; progressDialog stays null
	        // otherwise, which the null check in onPostExecute depends on.
	        if (macroDataManager.shouldDisplayLoadingAnimation()) {
		        // The spinner is non-cancelable, so it stays until onPostExecute or onDestroy
		        // dismisses it.
		        progressDialog = new ProgressDialog(MainActivity.instance);
		        progressDialog.setMessage(getString(R.string.loading));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setCancelable(false);
		        progressDialog.show();
	        }
	    }
		
		@Override
	    protected String doInBackground(String... arg) {
	        USBRemoteUtils.checkPermissions(MainActivity.instance);
	        // Assigned on the background thread; the UI thread reads it only after this returns,
	        // in onPostExecute.
	        items = macroDataManager.loadDir();		    
	    	return null;
        }
 
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The header shows the path the manager opened, plus a warning line when read/write
            // access is missing.
            textViewMacrosInfoMsg.setText(macroDataManager.getPathDisplayText(MainActivity.instance));
            if (!USBRemoteUtils.hasReadWritePermission()) {
            	textViewMacrosInfoMsg.append("\n" + getString(R.string.permission_warning_text));            	
            }            
            // A new adapter is set on each load, so the list always matches the latest items.
            MacroListAdapter adapter = new MacroListAdapter(MainActivity.instance, items);
            listViewMacros.setAdapter(adapter);
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }		
	}
	
}
