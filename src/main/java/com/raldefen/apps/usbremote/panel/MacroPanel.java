/*
 * Holds one button panel and moves it between memory and a text file of tag lines. A panel is
 * either built empty as a rows-by-buttons grid, or tied to a file whose name alone is read by
 * preloadFromFile. loadFromFile later parses the whole file into a fresh MainPanelItem tree and
 * records every line and error in a ParsingLog. Saving writes the tree back through
 * MainPanelItem.saveToFile. A panel with no path yet gets a new file name from PanelFileManager.
 * View setup, editing and enabling are passed straight to the MainPanelItem.
 */
package com.raldefen.apps.usbremote.panel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.apps.usbremote.MainActivity;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.USBRemoteUtils;
import com.raldefen.apps.usbremote.utils.FileHelper;
import com.raldefen.apps.usbremote.utils.FileParser;
import com.raldefen.apps.usbremote.utils.ParsingLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MacroPanel {

	/**
	 * Absolute file path; null for a panel built in memory, which makes save() pick a new file
	 * name.
	 */
	private String mPath;
	private MainPanelItem mMainPanelItem;
	/**
	 * Created only by loadFromFile, so getLog and showErrorLog need that call first.
	 */
	private ParsingLog mLog;
	
	/**
	 * Item that receives attribute lines during parsing; null right after a <row> line, when no
	 * attribute is accepted.
	 */
	private PanelItem currentItem;
	
	//init new, empty panel
	public MacroPanel(String name, int rows, int buttonsPerRow) {  
		// Every button starts with an empty name, so a new 3-by-4 panel holds 3 rows of 4 blank
		// buttons.
		mMainPanelItem = new MainPanelItem();
		mMainPanelItem.setName(name);
		
		ButtonPanelItem item;
		for (int r=0; r<rows; r++) {
			mMainPanelItem.addRow();
			for (int b=0; b<buttonsPerRow; b++) {
				item = new ButtonPanelItem();
				item.setName("");
				mMainPanelItem.addButton(item);
			}
		}
	}
	
	//create MacroPanel from saved file
	public MacroPanel(String path) {
		// The path is made absolute against the panels directory before the name is read.
		mPath = FileHelper.getAbsolutePath(path, PanelFileManager.PATH_PANELS);
		mMainPanelItem = new MainPanelItem();
		// This placeholder name stays if preloadFromFile finds no <name> line.
		mMainPanelItem.setName("*Error reading file*");
		preloadFromFile();
	}
	
	/**
	 * Leaves every field null; a path or panel item must be set before other methods are used.
	 */
	public MacroPanel(){
		
	}
	
	public MainPanelItem getMainPanelItem() {
		return mMainPanelItem;
	}
	
	/**
	 * Structure tags replace or extend the tree; any other tag goes to currentItem as an
	 * attribute. A <panel> line starts a new tree, <row> opens a row, and <button> appends to the
	 * last row. An attribute line with no current item, or one the item rejects, throws, and
	 * loadFromFile logs that line as a parsing error.
	 */
	private void parseLine(String line) throws Exception{
		String[] lineParams = FileParser.getTagDataArray(line);
		String tag = lineParams[0];
		String data = lineParams[1];
		
		if("panel".equals(tag)) {
			currentItem = new MainPanelItem();
			mMainPanelItem = (MainPanelItem) currentItem;
		} else if ("row".equals(tag)) {
			currentItem = null;
			mMainPanelItem.addRow();
		} else if ("button".equals(tag)) {
			currentItem = new ButtonPanelItem();
			mMainPanelItem.addButton((ButtonPanelItem)currentItem);
		} else {
			currentItem.parseLine(tag, data);
		}	
	}
	
	public void setupView(Context ctx, boolean isDefault, LinearLayout mainLayout, TextView title, View.OnClickListener listener, View.OnLongClickListener listenerLong) {
		mMainPanelItem.setupView(ctx, isDefault, mainLayout, title, listener, listenerLong);
	}
	
	public void setEditing(boolean isEditing) {
		mMainPanelItem.setEditing(isEditing);
	}
	
	public void setEnabled(boolean enabled) {
		mMainPanelItem.setEnabled(enabled);
	}
	
	public boolean save(Context ctx) {
		if (mPath == null) {
			// The export writes through saveToFile, which stores the new path, so later saves
			// overwrite the same file.
			return PanelFileManager.exportPanel(ctx, this);
		} else {
			return saveToFile(mPath);
		}
	}
	
	public boolean saveToFile(final String path) {
		boolean noErrors = false;
		// The path is stored before writing, so it changes even if the write then fails.
		mPath = path;
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try {
			File myFile = new File(mPath);
			// Opened with append false, so the file is replaced each time, not extended.
			fos = new FileOutputStream(myFile, false);
			osw = new OutputStreamWriter(fos);
			
			mMainPanelItem.saveToFile(osw);
			osw.flush();
			noErrors = true;
		} catch (IOException e) {
			e.printStackTrace();
			noErrors = false;
		} finally {
			try {
				osw.close();
			} catch (Exception e) {}
			try {
				fos.close();
			} catch (Exception e) {}
		}
		return noErrors;
	}
	
	
	@SuppressLint("DefaultLocale")
	public boolean preloadFromFile() {
		boolean noErrors = false;
		
		if (USBRemoteUtils.hasReadWritePermission() == false) {
			return false;
		}
		
		BufferedReader myReader = null;
		try {		    
			File myFile = new File(mPath);
			myReader = new BufferedReader(new FileReader(myFile));
		    String line;
		    String tag;
		    String data;
		    int index;
		    int lineCnt = 0;
		    //tag - data line (tag not case-sensitive)
		    while ( (line = myReader.readLine()) != null) {
		    	line = line.replace(String.valueOf((char)0xfeff), ""); //remove UNICODE BOM mark;
		    	if (line.startsWith("#")) {
		    		//ignore line(comment), not counted
		    		continue;
		    	} else {
		    		if (line.startsWith("<")) {
		    			index = line.indexOf(">");
		    			if (index >= 0) {
		    				tag = line.substring(1, index).toLowerCase(); //TAG not case-sensitive
		    				data = line.substring(index+1);
		    				if ("name".equals(tag)) {
		    					mMainPanelItem.setName(data);
		    					noErrors = true;
	    						break; //name found
		    				}
		    			}
		    		}
		    	}
		    	lineCnt++;
		    	// Comment lines are skipped before counting, so at most 501 non-comment lines are
		    	// scanned before giving up.
		    	if (lineCnt > 500) { //max 500 lines for panel name
		    		break;
		    	}
		    }
		    myReader.close();		    
		} catch (Exception e) {
			try {
				myReader.close();
			} catch (Exception e1) {
			}
		}
	    return noErrors;   	
	}
	
	public void loadFromFile() {
		// Cleared first, so if the file has no <panel> line getMainPanelItem returns null
		// afterwards.
		mMainPanelItem = null;
		mLog = new ParsingLog(mPath);
		BufferedReader myReader = null;
		try {		    
			File myFile = new File(mPath);
			if (myFile.exists() == false) {
				mLog.addDoesNotExistError();
			} else {
				myReader = new BufferedReader(new FileReader(myFile));
			    String line = null;
			    while ( (line = myReader.readLine()) != null) {
			    	line = line.replace(String.valueOf((char)0xfeff), ""); //remove UNICODE BOM mark
			    	// Every raw line, including comments and blanks, is kept so the log can show
			    	// the file as read.
			    	mLog.addRawTextLine(line);
			    	
			    	if ((line.length() > 0) && (!line.startsWith("#"))) { //comments are skipped, as in preloadFromFile
			    		try {
			    			// One bad line is logged and skipped, so parsing goes on to the end of
			    			// the file.
			    			parseLine(line);
			    		} catch (Exception e) { //invalid tag
		    				e.printStackTrace();
		    				mLog.addParsingError(line);
		    			}
			    		
			    	}
			    }
			    
			    if (mMainPanelItem == null) {
			    	mLog.addToLog("File is missing definition of panel: <panel>", false);
			    }
			}
		} catch (IOException e) {
			mLog.addIOError();
		} finally {
			try {
				myReader.close();
			} catch (Exception e) {
			}
		}		
	}
		
	public String getRelativePath() {
		// Strips the panels directory, so ".../USBRemote/Panels/Panel-3.txt" gives "Panel-3.txt".
		return (mPath.replace(PanelFileManager.PATH_PANELS, ""));
	}
	
	public String getPath() {
		return (mPath);
	}
	
	public String getLog() {
		return (mLog.getLog());
	}
	
	public void showErrorLog() {
    	// The static activity instance is used as the dialog's context.
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.instance);
    
		alertDialogBuilder.setTitle(R.string.file_contains_errors);
	
		alertDialogBuilder.setMessage(mLog.getLog());
		
		//show alert window
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public boolean samePathAs(String path) {
		// Two null paths count as the same; a null path never matches a non-null one.
		if (mPath != null) {
			return (mPath.equals(path));
		} else if (path == null){
			return true;
		}
		return false;
	}
}
