/*
 * Holds named text parameters, whose names begin with %, and substitutes their values into macro
 * text. All state is static: names and values are parallel vectors, so index i in one matches
 * index i in the other. They are filled by add, load or loadProfileFromFile, and stored as
 * name=value lines by persist or saveProfileToFile. Before substitution, setup is called with the
 * names a macro needs; it copies the matching pairs into sortedNames and sortedValues, longest
 * name first. processText and hasDefinedParameters then read those arrays. params.txt in private
 * storage holds the working set, while named profiles are .txt files under PATH_PARAMS.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.raldefen.apps.usbremote.USBRemoteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ParamsManager {
	/**
	 * Creating this instance when the class loads runs the constructor, which gives the static
	 * vectors their first empty state.
	 */
	private static ParamsManager instance = new ParamsManager();
	/**
	 * setup sets this only after building the sorted arrays without error; processText changes
	 * nothing while it is false.
	 */
	private static boolean setupOk;
	
	private final static String SEPARATOR = "\r\n";
	private final static String FILENAME = "params.txt";
	public static final String PATH_PARAMS = Environment.getExternalStorageDirectory().toString() + "/USBRemote/Params/";
	
	private static Vector<String> names;
	private static Vector<String> values;
	
	private static String[] sortedNames = null;
	private static String[] sortedValues = null;
	
	public static ParamsManager getInstance() {
		return instance;
	}	
	
	public ParamsManager() {
		names = new Vector<String>();
		values = new Vector<String>();
	}	
	
	public static boolean initPath() {
		File path = new File(PATH_PARAMS);
		boolean result = false;
		if (path.exists()) {
			result = true;
		} else {
			result = path.mkdirs();
		}
		return result;
	}
	
	public static boolean hasParameter(String input) {
		return (input.contains("%"));
	}
	
	/**
	 * Reads sortedNames, so setup must have run first. Returns true on the first sorted name found
	 * anywhere in input.
	 */
	public static boolean hasDefinedParameters(String input) {
		boolean result = false;
		for (String name : sortedNames) {
			if (input.contains(name)) {
				result = true;
				break;
			}
		}
		return result;
	}	
	
	/**
	 * Returns the given names that indexOf cannot find; indexOf adds a missing % only for the
	 * lookup. Returns null, not an empty list, when every name is defined.
	 */
	public static List<String> getMissingVariables(List<String> params) {
		List<String> result = new ArrayList<String>();
		for (String param : params) {
			if (indexOf(param) < 0) {
				result.add(param);
			}
		}
		if (result.size() == 0) {
			result = null;
		}
		
		return result;
	}
	
	public static int getCount() {
		return names.size();
	}
	
	public static String getName(int pos) {
		return names.elementAt(pos);
	}
	
	public static String getValue(int pos) {
		return values.elementAt(pos);
	}
	
	/**
	 * Replaces both vectors with empty ones and writes the empty set to the private file at once.
	 */
	public static void clearAll(Context ctx) {
		names = new Vector<String>();
		values = new Vector<String>();
		persist(ctx);
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean loadProfileFromFile(Context ctx, String name) {
		boolean result = true;
		if (USBRemoteUtils.hasReadWritePermission()) {			
			if (!name.toLowerCase().endsWith(".txt")) {
				name += ".txt";
			}

			BufferedReader br = null;
			try {
				File myFile = new File(PATH_PARAMS + name);			
				br = new BufferedReader(new FileReader(myFile));
				String line;
				while ((line = br.readLine()) != null) {
					// Strips the Unicode byte order mark, which would otherwise become part of the
					// first name.
					line = line.replace(String.valueOf('\ufeff'), "");
					add(getName(line), getValue(line));
			    }						
			} catch (Exception e) {
				result = false;
			} finally {				
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}								
			}
		}
		return result;		
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean profileExists(Context ctx, String name) {
		if (!name.toLowerCase().endsWith(".txt")) {
			name +=	".txt";
		}		
		File f = new File(PATH_PARAMS + name);
		return f.exists();		
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean saveProfileToFile(Context ctx, String name) {
		boolean result = false;
		if (USBRemoteUtils.hasReadWritePermission()) {
			if (!name.toLowerCase().endsWith(".txt")) {
				name +=	".txt";
			}
			result = writeToFile(ctx, PATH_PARAMS + name, false);			
		}
		return result;
	}
	
	/**
	 * A null name or value is ignored, which is how lines without a usable = are skipped during
	 * loading. A name without a leading % gets one, so "a" and "%a" refer to the same entry.
	 */
	public static void add(String pName, String pValue) {
		if ((pName != null) && (pValue != null)) {
			if (!pName.startsWith("%"))  {
				pName = "%" + pName;	//add missing %
			}
			int pos = indexOf(pName);
			if (pos < 0) {
				names.addElement(pName);
				values.addElement(pValue);
			} else {	//replace if already defined
				values.setElementAt(pValue, pos);
			}
		}
	}
	
	/**
	 * Removes from both vectors at the same position to keep them aligned.
	 */
	public static void remove(int pos) {
		names.remove(pos);
		values.remove(pos);
	}
	
	public static void edit(int pos, String pValue) {
		values.setElementAt(pValue, pos);
	}
		
	@SuppressLint("DefaultLocale")
	public static int indexOf(String pName) {
		int pos = -1;
		if (!pName.startsWith("%"))  {
			pName = "%" + pName;	//add missing %
		}
		for (int i = 0; i < names.size(); i++) { 
			String paramName = names.elementAt(i);
			if (paramName.equals(pName)) {
				pos = i;
				break;			
			}
		}
		return pos;
	}
	
	public static List<String> getNamesList() {
		List<String> vars = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++) {
			vars.add(names.elementAt(i));
		}
		return vars;
	}
	
	/**
	 * Builds display lines such as "%a = 5", unlike the stored form "%a=5".
	 */
	public static List<String> getValuesList() {
		List<String> vars = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++) {
			vars.add(names.elementAt(i) + " = " + values.elementAt(i));
		}
		return vars;
	}
	
	public static void persist(Context ctx) {
		writeToFile(ctx, FILENAME, true);
	}
	
	/**
	 * When privateFile is true, path is a bare file name in app-private storage; otherwise it is a
	 * full path, and that file is overwritten. Each pair is written as name=value followed by CR
	 * LF. Returns true only when every write and the flush succeed.
	 */
	private static boolean writeToFile(Context ctx, String path, boolean privateFile) {
		boolean result = false;
		FileOutputStream fOut = null;
		OutputStreamWriter writer = null;
		try {
			if (privateFile) {
				fOut = ctx.openFileOutput(path, Context.MODE_PRIVATE);	//app private storage
			} else {
				File file = new File(path);
        		fOut = new FileOutputStream(file, false);	//app public storage
			}
			
			writer = new OutputStreamWriter(fOut);
			for (int i = 0; i < names.size(); i++) {
				writer.append(names.elementAt(i) + "=" + values.elementAt(i));
				writer.append(SEPARATOR);							
			}
			writer.flush();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {				
			try {
				writer.close();
			} catch (Exception e) {
				//ignore
			}
			try {
				fOut.close();
			} catch (Exception e) {
				//ignore
			}
		}	
		return result;
	}
	
	/**
	 * Discards the current set and reloads it from params.txt, first writing an empty file if none
	 * exists. A read error stops loading and keeps the lines already read.
	 */
	public static void load(Context ctx) {
		names = new Vector<String>();
		values = new Vector<String>();
		FileInputStream fis = null;
		try {
			File f = ctx.getFileStreamPath(FILENAME);	//app private storage
			if (!f.exists()) {
				//create new file
				persist(ctx);
			}
						
			fis = ctx.openFileInput(FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
		    BufferedReader bufferedReader = new BufferedReader(isr);
		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		    	add(getName(line), getValue(line));
		    }		    
		} catch (Exception e) {
			//ignore
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				//ignore				
			}
		}
	}
	
	/**
	 * Keeps only stored names that equal one in required, in required's order, then sorts them by
	 * length, longest first. Replacing longest first stops a short name from matching inside a
	 * longer one. With %a and %ab, "%ab" must be replaced first, or it would become the value of
	 * %a followed by "b".
	 */
	public static void setup(List<String> required) {
		setupOk = false;
		if ((names != null) && (values != null)) {
			try {
				Vector<String> tmpNames = new Vector<String>();
				Vector<String> tmpValues = new Vector<String>();
				
				for (String name : required) {
					for (int i = 0; i < names.size(); i++) { 
						if (name.equals(names.elementAt(i))) {
							tmpNames.addElement(names.elementAt(i));
							tmpValues.addElement(values.elementAt(i));
						}
					}
				}
							
				sortedNames = new String[tmpNames.size()];
				sortedValues = new String[tmpNames.size()];
				
				int sortedCount = 0;
				int len;
				int index = 0;
				int secure = tmpNames.size() * 2;	//more than enough...
				int secureCnt = 0;
				
				while (tmpNames.isEmpty() == false) {
					len = 0;
					// The strict > keeps the earliest of several equal-length names, so ties stay
					// in required's order.
					for (int i = 0; i < tmpNames.size(); i++) {
						int l = tmpNames.elementAt(i).length();
						if (l > len) {
							len = l;
							index = i;
						}
					}
					String n = tmpNames.remove(index);
					String v = tmpValues.remove(index);
					sortedNames[sortedCount] = n;
					sortedValues[sortedCount] = v;
					sortedCount++;
					secureCnt++;
					if (secureCnt > secure) {
						break;
					}
				}
				
				setupOk = true;			
			} catch (Exception e) {
				setupOk = false;
			}
		}
	}

	/**
	 * Replaces every occurrence of each sorted name in turn, so text put in by an earlier value
	 * can still be matched by a later, shorter name. Text without %, and any text while setupOk is
	 * false, is returned unchanged.
	 */
	public static String processText(String text) {
		if (setupOk) {
			if ((sortedNames != null) && (text != null) && (text.contains("%"))) {
				for (int i = 0; i < sortedNames.length; i++) {
					text = text.replace(sortedNames[i], sortedValues[i]);
				}			
			}
		}
		return text;
	}
	
	/**
	 * Splits at the first =, so "%x=a=b" gives name "%x" and value "a=b". The = must be at index 2
	 * or later, so a name has at least two characters; "a=5" yields null, and the line is skipped.
	 */
	private static String getName(String line) {
		String result = null;
		int pos = line.indexOf("=");
		if (pos > 1) {
			result = line.substring(0, pos);
		}
		return result;
	}
	
	private static String getValue(String line) {
		String result = null;
		int pos = line.indexOf("=");
		if (pos > 1) {
			result = line.substring(pos+1);
		}
		return result;
	}
}
