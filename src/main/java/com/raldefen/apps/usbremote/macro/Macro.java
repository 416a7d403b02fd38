/*
 * Holds one macro as an ordered list of actions plus its name, icon and colour, and moves it
 * between memory and a text file of one "<tag>value" line per action. Recording code appends
 * through the typed helper methods, and mouseAction folds raw mouse reports into scroll, move or
 * click actions. Loading runs preloadFromFile for header tags and parameter names, then
 * loadFromFile parses every line through MacroAction.getMacroAction into mActions, logging
 * problems in mLog for getLog and showErrorLog. The definedParams cache is cleared whenever
 * actions are added or replaced, and is rebuilt on demand by getDefinedParams.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;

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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Macro implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Order is playback order; getActions returns this same vector, so changes made through that
	 * reference do not clear definedParams.
	 */
	private Vector<MacroAction> mActions;
	/**
	 * Cache of param names built by getDefinedParams or preloadFromFile; null means it must be
	 * rebuilt, so every add and setActions resets it.
	 */
	private transient Vector<String> definedParams;

	private String name, author, description, layoutCode, params;
	private long createdOn;
	private byte[] extra;
	private int color, icon;

	public long id;
	public long categoryId;

	/**
	 * Set by loadFromFile when a line that fails to parse uses a defined parameter; transient,
	 * like mPath and mLog, so it is not serialized.
	 */
	private transient boolean notSupportedParamsError;
	private transient String mPath;
	private transient ParsingLog mLog;

	public Macro() {
		mActions = new Vector<MacroAction>();
	}

	/**
	 * Only resolves the path against the macros folder; nothing is read until preloadFromFile or
	 * loadFromFile.
	 */
	public Macro(String path) {
		mPath = FileHelper.getAbsolutePath(path, MacroDataManager.PATH_MACROS);
		mActions = new Vector<MacroAction>();
	}

	public Vector<MacroAction> getActions() {
		return mActions;
	}

	public void setActions(Vector<MacroAction> value) {
		mActions = value;
		definedParams = null;
	}



	/**
	 * The new list holds the same action objects, so editing an action through it also changes
	 * this macro.
	 */
	public ArrayList<MacroAction> getActionsAsArrayList() {
		ArrayList<MacroAction> actions = new ArrayList<MacroAction>();
		for (MacroAction ma : mActions) {
			actions.add(ma);
		}
		return actions;
	}

	/**
	 * Vector.clone copies the list only; the actions inside are shared with this macro.
	 */
	public Vector<MacroAction> getCopyOfActions() {
		@SuppressWarnings("unchecked")
		Vector<MacroAction> copy = (Vector<MacroAction>)mActions.clone();
		return copy;
	}	


	public MacroAction[] getArrayOfActions() {
		MacroAction[] result = new MacroAction[mActions.size()];
		for (int i = 0; i < mActions.size(); i++) {
			result[i] = mActions.elementAt(i);
		}
		return result;
	}

	public boolean isEmpty() {
		return mActions.isEmpty();
	}

	/**
	 * Only the tail is trimmed, e.g. [key, delay, sync] becomes [key], while delays between other
	 * actions stay.
	 */
	public void removeUnnecessaryDelays() {
		//remove trailing delay and sync actions
		while ((!mActions.isEmpty()) &&
				((mActions.lastElement().getType() == MacroAction.DELAY) || (mActions.lastElement().getType() == MacroAction.SYNC))) {
			mActions.remove(mActions.lastElement());
		}
	}

	/**
	 * Every append clears the cache so that getDefinedParams sees any new param action.
	 */
	public void addAction(MacroAction ma) {
		mActions.add(ma);
		definedParams = null; //reset
	}

	public void delayAction(int duration) {
		addAction(new DelayMacroAction(duration));		
	}

	public void syncAction() {
		addAction(new SyncMacroAction());
	}	
	
	public void pauseAction() {
		addAction(new PauseMacroAction());
	}	

	public void stringAction(String action, byte modifiers) {
		addAction(new StringMacroAction(action, modifiers));
	}	

	public void consumerAction(int action) {
		addAction(new ConsumerMacroAction(action));
	}

	public void keyboardPressReleaseAction(byte modifier, byte key) {
		addAction(new KeyPressMacroAction(modifier, key));
	}	

	public void keyboardAction(byte modifier, byte key) {
		addAction(new KeyboardMacroAction(modifier, key));
	}

	/**
	 * With canChange false, every report is stored as a generic MouseMacroAction; the three
	 * branches below are exclusive because the scroll case needs a nonzero scroll and the other
	 * two need zero scroll.
	 */
	public void mouseAction(byte buttons, byte x, byte y, byte scroll, boolean canChange) {
		/*
		 * if allowed, simple reports are turned into scroll, click or move actions
		 */		
		boolean done = false;
		if (canChange) {
			if ((buttons == 0) && (x == 0) && (y == 0) && (scroll != 0)) {
				//scroll action
				mouseScrollAction(scroll);
				done = true;
			}
			// An all-zero report is a release; it becomes a click only if the previous action was
			// a pure button press with no motion or scroll.
			if ((buttons == 0) && (x == 0) && (y == 0) && (scroll == 0) && (!mActions.isEmpty())) {
				MacroAction ma = mActions.lastElement();
				if ((ma.getType() == MacroAction.MOUSE)) {
					MouseMacroAction mma = (MouseMacroAction)ma;
					if ((mma.getButtons() != 0) && (mma.getX() == 0) && (mma.getY() == 0) && (mma.getScroll() == 0)) {
						//click
						//delete previous action, replace with mouse click
						mActions.removeElementAt(mActions.size() - 1);
						mouseClickAction(mma.getButtons());
						done = true;
					}
				}
			}	
			// Reached by motion without buttons, or by a release that did not follow a pure press,
			// which is stored as a move of 0,0.
			if ((!done) && (buttons == 0) && (scroll == 0)) {
				//move action
				mouseMoveAction(x, y);
				done = true;
			}
		}		
		if (!done) {
			//generic mouse action
			addAction(new MouseMacroAction(buttons, x, y, scroll));
		}
	}

	public void mouseClickAction(byte buttons, int n) {
		addAction(new MouseClickMacroAction(buttons, n));
	}
	
	public void mouseMoveAction(byte dx, byte dy) {
		addAction(new MouseMoveMacroAction(dx, dy));
	}
	
	public void mouseScrollAction(byte scroll) {
		addAction(new MouseScrollMacroAction(scroll));
	}	

	/**
	 * Consecutive clicks on the same buttons are merged by raising the last click's count rather
	 * than adding a new action.
	 */
	public void mouseClickAction(byte buttons) {
		boolean done = false;
		if (!mActions.isEmpty()) {
			MacroAction ma = mActions.lastElement();
			if (ma.getType() == MacroAction.CLICK) {
				MouseClickMacroAction mcma = (MouseClickMacroAction)ma;
				if (mcma.getButtons() == buttons) {
					//increment
					mcma.incrementCount();
					done = true;
				}
			}
		}
		if (!done) {
			addAction(new MouseClickMacroAction(buttons));
		}
	}	

	public void touchAction(boolean tipSwitch, int x, int y) {
		addAction(new TouchMacroAction(tipSwitch, x, y));
	}	


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public void setIcon(int icon) {
		this.icon = icon;		
	}

	public int getIcon() {
		return icon;
	}

	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;		
	}	
	
	
	/**
	 * Overwrites the file and sets mPath even if writing fails; returns true only after the flush
	 * succeeds. Only the name and the actions are written, not colour, icon or other fields.
	 */
	public boolean saveToFile(String path) {
		boolean result = false;
		mPath = path;
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
			File f = new File(mPath);			
			fOut = new FileOutputStream(f, false);
			osw = new OutputStreamWriter(fOut);

			//add macro name
			osw.append("<name>" + name);
			osw.append("\r\n");
			
			for (MacroAction action : mActions) {
				// loadFromFile reads each of these lines back through MacroAction.getMacroAction.
				osw.append(action.getContent());
				osw.append("\r\n");
			}
			osw.flush();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				osw.close();
			} catch (Exception e) {		
			}
			try {
				fOut.close();
			} catch (Exception e) {		
			}
		}
		return result;
	}	


	/**
	 * Reads only header tags (name and params) without building actions; returns true only if a
	 * name tag was found. Files on external storage need the read/write permission.
	 */
	@SuppressLint("DefaultLocale")
	public boolean preloadFromFile() {
		boolean result = false;
		BufferedReader br = null;
		// When permission is missing for a file under the base folder, the method returns before
		// touching definedParams, so a null cache stays null.
		if (!USBRemoteUtils.hasReadWritePermission() && mPath.startsWith(MacroDataManager.PATH_BASE)) {
			return false;
		} else {
			// The cache is replaced before reading, so if the file cannot be read it stays an
			// empty list and getDefinedParams will not rebuild it from the actions.
			definedParams = new Vector<String>();
			try {
				File myFile = new File(mPath);
				br = new BufferedReader(new FileReader(myFile));
				String line;
				while ((line = br.readLine()) != null) { 
					line = line.replace(String.valueOf((char) 0xFEFF), ""); //remove "Zero-width No-Break Space" from start of the file
					// Lines starting with '#' are skipped; other lines count only if they start
					// with '<' and contain '>'.
					if ( (!line.startsWith("#")) && (line.startsWith("<")) ) {
						int index = line.indexOf(">");
						if (index >= 0) {
							// The tag is lowercased, so "<NAME>" also matches; a later name line
							// overwrites an earlier one.
							String tag = line.substring(1, index).toLowerCase();
							String params = line.substring(index + 1);
							if ("name".equals(tag)) {
								name = params;
								result = true;
							} else if ("color".equals(tag)) {
								
							} else if ("icon".equals(tag)) {
								
							} else if ("param".equals(tag)) {
								// The name is read as ParamMacroAction reads it; duplicates are
								// compared ignoring case.
								params = new ParamMacroAction(params).getName();
								if (params != null) {
									if (!listContainsIgnoreCase(definedParams, params)) {
										definedParams.add(params);
									}								
								}															
							}
						}
					}					
				}
				// Any exception ends the scan quietly, and result keeps whatever was found before
				// it.
				br.close();
			} catch (Exception e) {
				try {
					br.close();
				} catch (Exception e2) {
				}
			}  
		}
		return result;
	}	


	/**
	 * Clears the actions and starts a fresh log, then parses the whole file again; lines that fail
	 * are logged and skipped, so the macro may load only in part.
	 */
	public void loadFromFile(boolean substituteParams) {			
		mLog = new ParsingLog(mPath);		
		mActions = new Vector<MacroAction>();
		notSupportedParamsError = false;
		if (definedParams == null) {
			// Not preloaded: the param names are read from the file's <param> lines, as the
			// actions are not loaded yet.
			preloadFromFile();
		}
		if (substituteParams) {
			//show information about missing values (params) (if missing values defined, then list is NULL)
			List<String> definedParams = getDefinedParams();
			if (definedParams.size() > 0) {
				List<String> missingParams = ParamsManager.getMissingVariables(definedParams);
				if (missingParams != null) {
					mLog.addToLog("Go to USB Remote -> Macros -> %param to define missing values for params:", false);
					for (String s : missingParams) {
						mLog.addToLog("value of param: " + s + " not defined!", false);
					}
				}
			}
		}
		// ParamsManager gets the parameter names before any line is parsed, because getMacroAction
		// substitutes values through ParamsManager.processText.
		ParamsManager.setup(definedParams);

		BufferedReader br = null; 
		try {
			File myFile = new File(mPath);
			if (!myFile.exists()) {
				mLog.addDoesNotExistError();			
			} else {
				br = new BufferedReader(new FileReader(myFile));
				String line;
				while ((line = br.readLine()) != null) { 
					line = line.replace(String.valueOf((char) 0xFEFF), ""); //remove "Zero-width No-Break Space" from start of the file
					// Every line goes into the raw text before parsing, so getRawText mirrors the
					// file, including lines that fail.
					mLog.addRawTextLine(line);
					try {
						MacroAction action = MacroAction.getMacroAction(FileParser.getTagDataArray(line), substituteParams);
						// A null result, for example from a name, color or icon tag, adds nothing.
						if (action != null) {
							mActions.add(action);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mLog.addParsingError(line);	
						// Errors on lines that use a defined parameter set
						// notSupportedParamsError; other lines that contain some parameter only
						// get a hint in the log.
						if (ParamsManager.hasDefinedParameters(line)) {
							notSupportedParamsError = true; 
						} else {
							if (ParamsManager.hasParameter(line)) {
								mLog.addToLog("Undefined parameter?", false);
							}
						}

					}
				}		
			}
		} catch (IOException e) {
			// An IOException stops reading, and the actions parsed before it are kept.
			mLog.addIOError();			
		} finally {
			try {
				br.close();
			} catch (Exception e2) {
			}
		}  		
	}	


	/**
	 * Rebuilds each non-param action from its own content with substitution and replaces it at the
	 * same index; nothing is rebuilt when no parameters are defined.
	 */
	public void substituteParams() {
			if (mPath != null) {
				// The log is keyed by path when there is one, otherwise by the database id.
				mLog = new ParsingLog(mPath);
			} else {
				mLog = new ParsingLog(this.id);
			}

			//show information about missing values (params) (if missing values defined, then list is NULL)
			List<String> definedParams = getDefinedParams();
			if (definedParams.size() > 0) {
				List<String> missingParams = ParamsManager.getMissingVariables(definedParams);
				if (missingParams != null) {
					mLog.addToLog("Go to USB Remote -> Macros -> %param to define missing values for params:", false);
					for (String s : missingParams) {
						mLog.addToLog("value of param: " + s + " not defined!", false);
					}
				}
			}

			if (definedParams.size() > 0) {
				ParamsManager.setup(definedParams);
				for (int i = 0; i < mActions.size(); i++) {
					MacroAction ma = mActions.get(i);
					if (ma.getType() != MacroAction.VARIABLE) { //do not process param macro actions
						String line = ma.getContent();
						line = line.replace(String.valueOf((char) 0xFEFF), ""); //remove "Zero-width No-Break Space" from start of the file
						mLog.addRawTextLine(line);
						try {
							MacroAction maSubstituted = MacroAction.getMacroAction(FileParser.getTagDataArray(line), true);
							if (maSubstituted != null) {
								// When parsing fails the original unsubstituted action stays in
								// place, and the error is logged.
								mActions.set(i, maSubstituted);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mLog.addParsingError(line);	
						}
					}
				}				
			}
	}	


	public String getRawText() {
		return (mLog != null) ? mLog.getRawText() : null;
	}

	public String getLog() {
		return (mLog != null) ? mLog.getLog() : null;
	}



	public boolean isNotSupportedParamsError() {
		return notSupportedParamsError;
	}

	public String getRelativePath() {
		// String.replace removes every occurrence of the macros root, not only a leading one.
		return mPath.replace(MacroDataManager.PATH_MACROS, ""); //remove root folder
	}
	
	public String getPath() {
		return mPath;
	}

	public void showErrorLog() {
		// Needs MainActivity.instance to be set and must run on the UI thread, as AlertDialog.show
		// does.
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);
		dialog.setTitle(R.string.file_contains_errors);
		dialog.setMessage(getLog());
		dialog.setPositiveButton(R.string.ok, null);
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * Returns the cached list itself; when rebuilding, a name that differs only in case from an
	 * earlier one is dropped, and the first spelling is kept.
	 */
	public List<String> getDefinedParams() {
		if (definedParams == null) {
			definedParams = new Vector<String>();
			for (MacroAction ma : mActions) {
				if (ma.getType() == MacroAction.VARIABLE) {
					if (!listContainsIgnoreCase(definedParams, ((ParamMacroAction)ma).getName())) {
						definedParams.add(((ParamMacroAction)ma).getName());
					}
				}
			}	
		}		
		return definedParams;
	}

	/**
	 * Built fresh on each call, keeping label order and duplicates.
	 */
	public List<String> getDefinedLabels() {
		List<String> result = new ArrayList<String>();
		for (MacroAction ma : mActions) {
			if (ma.getType() == MacroAction.LABEL) {				
				result.add(((LabelMacroAction)ma).getName());
			}
		}	
		return result;
	}


	/**
	 * A linear scan with equalsIgnoreCase, so "Foo" matches "FOO".
	 */
	private static boolean listContainsIgnoreCase(List<String> list, String item) {
		for (String s : list) {
			if (s.equalsIgnoreCase(item)) {
				return true;
			}
		}
		return false;
	}
}
