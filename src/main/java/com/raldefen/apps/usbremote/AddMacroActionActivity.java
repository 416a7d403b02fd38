/*
 * Lets the user pick a macro action type from a two-level icon list and returns it as the activity
 * result. listData holds one array of entries per category, indexed by category number. reload
 * copies the current category's entries into info and into the adapter, so a tapped position maps
 * straight to an entry. Entries with a category of zero or more switch the list, and entries with
 * -1 finish with their action in EXTRA_ACTION_TYPE. The current category survives recreation
 * through the saved instance state.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raldefen.apps.usbremote.macro.MacroAction;

import java.util.ArrayList;
import java.util.List;

public class AddMacroActionActivity extends Activity {


	/**
	 * Bundle key for the category on screen, so recreation keeps the same sublist.
	 */
	private static final String KEY_CATEGORY = "KEY_CATEGORY";
	
	
	/**
	 * Result extra that holds the chosen entry's action value.
	 */
	public static final String EXTRA_ACTION_TYPE = "EXTRA_ACTION_TYPE";
	
	private ListView listViewAvailableMacroActions;

    List<String> namesMain, namesKeyb, namesMouse;
    List<Integer> iconsMain, iconsKeyb, iconsMouse;
	
	List<Integer> actionTypesMain;
	
	
	List<ListInfo[]> listData;
	
	/**
	 * Entries now on screen, in the same order as the adapter rows, so the click position indexes
	 * this array directly.
	 */
	private ListInfo info[];
	/**
	 * Index into listData: 0 is the main list, 1 keyboard and 2 mouse, matching the order of the
	 * add calls below.
	 */
	private int category;
	
	
    @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.dialog_add_macro_action);
	    
	     listViewAvailableMacroActions = (ListView) findViewById(R.id.listViewAvailableMacroActions);
	     listViewAvailableMacroActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	ListInfo item = info[position];
		    	// For example, tapping "Mouse actions" (category 2) reloads with the mouse
		    	// entries, while tapping "MOVE" (category -1) returns MacroAction.MOVE.
		    	if (item.mCategory >= 0) {
		    		category = item.mCategory;
		    		reload();
		    	} else {
			    	Intent i = new Intent();
			        i.putExtra(EXTRA_ACTION_TYPE, item.mAction);
			        setResult(RESULT_OK, i);
			        finish();
		    	}
			}
    	});
	    

	    	    
	    // The order of the three add calls fixes the category numbers that entries and the saved
	    // state refer to.
	    listData = new ArrayList<AddMacroActionActivity.ListInfo[]>();
	    
	    // Each entry is name, icon, action and category; a "Back" entry uses category 0 to return
	    // to the main list.
	    ListInfo[] items = {
	    		new ListInfo("TYPE", R.drawable.ic_launcher, MacroAction.STRING, -1),
	    		new ListInfo("KEY", R.drawable.ic_launcher, MacroAction.KEYPRESS, -1),
	    		new ListInfo("DELAY", R.drawable.ic_launcher, MacroAction.DELAY, -1),
	    		new ListInfo("Keyboard actions", R.drawable.ic_keyb_hot, 0, 1),
	    		new ListInfo("Mouse actions", R.drawable.ic_mouse_hot, 0, 2),
	    		};
	    listData.add(items);
	    ListInfo[] itemsK = {
	    		new ListInfo("Back", R.drawable.ic_up_one_level, 0, 0),
	    		new ListInfo("PRESS", R.drawable.ic_keyb_hot, MacroAction.KEYPRESS, -1),
	    		new ListInfo("REPORT", R.drawable.ic_keyb_hot, 0, -1),
	    		};
	    listData.add(itemsK);
	    ListInfo[] itemsM = {
	    		new ListInfo("Back", R.drawable.ic_up_one_level, 0, 0),
	    		new ListInfo("MOVE", R.drawable.ic_mouse_hot, MacroAction.MOVE, -1),
	    		new ListInfo("CLICK", R.drawable.ic_mouse_hot, MacroAction.CLICK, -1),
	    		};
	    listData.add(itemsM);
	    
	    if (savedInstanceState != null) {
	       	category = savedInstanceState.getInt(KEY_CATEGORY);
	    } else {
	    	category = 0;
	    }
	    reload();
	    // Any exit without a tap on an action entry leaves this canceled result in place.
	    setResult(RESULT_CANCELED); //only if selection was made -> set activity state to OK
    }

    
    @Override 
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt(KEY_CATEGORY, category);
         super.onSaveInstanceState(outState);
    }
    
     
    private void reload() {
    	info = listData.get(category);
    	List<String> names = new ArrayList<String>();
    	List<Integer> icons = new ArrayList<Integer>();
    	ListInfo entry;
    	for (int i = 0; i < info.length; i++) {
    		entry = info[i];
    		names.add(entry.mName);
    		icons.add(entry.mIcon);
    	}
    	SimpleListAdapter adapter = new SimpleListAdapter(this, names, icons);
     	listViewAvailableMacroActions.setAdapter(adapter);
    }
    
    
    @Override
    public void onBackPressed() {
    	// In a sublist, back returns to the main list; only from the main list does back close the
    	// activity.
    	if (category == 0) {
    		super.onBackPressed();
    	} else {
    		category = 0;
    		reload();
    	}
    }
    
    
    /**
     * Either a link to another category (mCategory >= 0, where mAction is not read) or a final
     * choice (mCategory -1).
     */
    private class ListInfo {
    	String mName;
    	int mIcon;
    	int mAction;
    	int mCategory;
    	
    	public ListInfo(String name, int icon, int action, int category) {
    		mName = name;
    		mIcon = icon;
    		mAction = action;
    		mCategory = category;
    	}
    }

    
}
