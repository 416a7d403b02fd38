/*
 * Lets the user browse a macros directory and return the chosen macro to the caller through the
 * result intent. Each reload passes the current path to MacroDataManager, then an AsyncTask loads
 * the listing in the background and fills the ListView when it finishes. Tapping a folder changes
 * path and reloads, and Back climbs one level the same way. Tapping a macro finishes with its name
 * and either a database id or a file path. The current path survives configuration changes through
 * the saved instance state.
 */
package com.raldefen.apps.usbremote.macro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.USBRemoteUtils;

import java.util.List;

public class PickMacroActivity extends Activity {
	
	//on successful pick, return below extras (EXTRA_STORAGE determines if result contains id or path)
	public static final String EXTRA_STORAGE = "storage"; 	//MACRO_STORAGE_XXX
	public static final String EXTRA_ID = "id";			  	//in case macro is stored in db
	public static final String EXTRA_PATH = "path";			//in case macro is stored in filesystem
	public static final String EXTRA_NAME = "name";
	
	public static final int MACRO_STORAGE_DB = 1;
	public static final int MACRO_STORAGE_FILE = 2;
	
	private static final String STATE_PATH = "STATE_PATH";
	
	private TextView textViewMacroPickerInfoMsg;
	private ListView listViewMacros;
	
	private MacroDataManager macroDataManager;
	private List<MacroListItem> items;
	private String path;
	private OpenMacrosDirectoryTask task;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_macro);
		
		textViewMacroPickerInfoMsg = (TextView) findViewById(R.id.textViewMacroPickerInfoMsg);
		
		listViewMacros = (ListView) findViewById(R.id.ListViewMacroPicker);		
        listViewMacros.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is looked up through the manager by list position, so it matches the
				// rows the adapter was built from.
				MacroListItem item = macroDataManager.getItemAtIndex(position);
				if (item.isDirectory()) {
					// getDirPath resolves the new folder relative to the current one, and the
					// reload then rescans it.
					path = item.getDirPath(path);
					reloadList();
				} else {
					Intent data;
					Macro macro = item.getMacro();
					// A null macro skips setResult, so the RESULT_CANCELED set in onCreate is what
					// the caller receives.
					if (macro != null) {
						data = new Intent();
						data.putExtra(EXTRA_NAME, macro.getName());
						// The storage extra tells the caller which of EXTRA_ID or EXTRA_PATH to
						// read.
						if (item.isStoredInInternalMemory()) {
							data.putExtra(EXTRA_STORAGE, MACRO_STORAGE_DB);
							data.putExtra(EXTRA_ID, macro.id);
						} else {
							data.putExtra(EXTRA_STORAGE, MACRO_STORAGE_FILE);
							data.putExtra(EXTRA_PATH, macro.getPath());
						}
						setResult(RESULT_OK, data);
					}
					finish();
				}
				
			}
		});

        macroDataManager = new MacroDataManager(this);   

        // A restored path takes priority over the default root, so rotation keeps the user in the
        // same folder.
        if (savedInstanceState != null) {
        	path = savedInstanceState.getString(STATE_PATH);
        } else {
        	path = MacroDataManager.PATH_MACROS;
        }
               
        // This is the default result, so leaving without a pick (Back at the root, for example)
        // reports cancellation.
        setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(STATE_PATH, path);
	  // Call super at end 
	  super.onSaveInstanceState(savedInstanceState);
	} 	
			
	@Override
	protected void onResume() {
		super.onResume();
        reloadList();	//rescan current directory every time activity is resumed
	}
	
	@Override
    protected void onPause() {
    	// The manager is told about the pause, and onResume reloads the list afterwards.
    	macroDataManager.onPause();
        super.onPause(); 
    }
	
	@Override
	protected void onDestroy() {
		// A loading dialog still shown goes with this window (on rotation a new one loads again).
		if ((task != null) && (task.progressDialog != null)) {
			task.progressDialog.dismiss();
			task.progressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override 
	public void onBackPressed() {
		// Back climbs one folder while the first entry is the up-one-level item; at the root, before
		// the first load finishes or in an empty listing it closes the activity.
		if ((items != null) && (items.size() > 0) && items.get(0).isUpOneLevelDirectory()) {
			path = items.get(0).getDirPath(path);
			reloadList();
		} else {
			super.onBackPressed();
		}
	}
	
	
	private void reloadList() {
		// The manager must hold the new path before the task starts, because loadDir and
		// getPathDisplayText read it.
		macroDataManager.openPath(path);
		// The field keeps only the latest task, and onDestroy uses it to find a loading dialog
		// that is still showing.
		task = new OpenMacrosDirectoryTask();
		task.execute();
	}
		
	
	
	/**
	 * The background step fills the activity's items field, and onPostExecute reads it on the UI
	 * thread once loading has finished.
	 */
	class OpenMacrosDirectoryTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        
		@Override
        protected void onPreExecute() { 
            super.onPreExecute();
            textViewMacroPickerInfoMsg.setText(R.string.loading);
            // The dialog is not cancelable, so the user cannot interact until the load finishes
            // and onPostExecute dismisses it.
            if (macroDataManager.shouldDisplayLoadingAnimation()) {
            	progressDialog = new ProgressDialog(PickMacroActivity.this);
            	progressDialog.setMessage(getString(R.string.loading));
            	progressDialog.setIndeterminate(true);
            	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	progressDialog.setCancelable(false);
            	progressDialog.show();
            }
		}
		
        @Override
        protected String doInBackground(String... urls) {
           	items = macroDataManager.loadDir();
           	return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
			// The info line is replaced with the path text, and a permission warning is added on a
			// new line when read/write access is missing.
			textViewMacroPickerInfoMsg.setText(macroDataManager.getPathDisplayText(PickMacroActivity.this));
			if (!USBRemoteUtils.hasReadWritePermission()) {
				textViewMacroPickerInfoMsg.append("\n" + getString(R.string.permission_warning_text));
			}
            MacroListAdapter adapter = new MacroListAdapter(PickMacroActivity.this, items);
            listViewMacros.setAdapter(adapter);
			// The dialog is null when no animation was requested or when onDestroy has already
			// dismissed it.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		      
	}
}
