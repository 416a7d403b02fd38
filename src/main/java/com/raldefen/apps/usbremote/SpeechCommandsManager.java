/*
 * Turns recognised speech into keyboard macros: keyword lines from a built-in set and/or a
 * commands file become entries in four parallel vectors (keywords, fullKeywords, macroActions,
 * origin) that share one index per command. init must run first, because it reads the preferences,
 * sets the activation keyword and mode, and then rebuilds those vectors. The padded fullKeywords
 * depend on that mode. execute scans an utterance for those padded keywords and runs each hit's
 * MacroAction in spoken order. It then leaves a log and the utterance minus the command words in
 * statics, which getExecutionLog and getStrippedText read back.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.utils.FileParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class SpeechCommandsManager {
	
	private static KeyboardLayout layout;
	private static int typingSpeed;
	
	public static final String PATH_SPEECH_COMMANDS = Environment.getExternalStorageDirectory().toString() + "/USBRemote/commands.txt";
	/**
	 * Parallel to fullKeywords, macroActions and origin; add appends to all four together so one
	 * index always names one command.
	 */
	private static Vector<String> keywords;
	private static Vector<String> fullKeywords; //keywords padded with spaces (prefixed with activation keyword in EVERY mode)
	private static Vector<MacroAction> macroActions;
	private static Vector<Boolean> origin; //true - default set, false - file	
	/**
	 * Null when every padded keyword is distinct, otherwise a comma-separated list of quoted
	 * keywords; any non-null value makes execute refuse to run.
	 */
	private static String duplicatedKeywords;
	
	/**
	 * Each entry is a keyword, then '<' and the tag data for FileParser; "#comments" has no '<',
	 * so add drops it.
	 */
	private static final String[] DEFAULT_COMMAND_SET = {
		"#comments", 	//comments
		"erase<erase>", //erase: erase text
		"delete<speech_delete_word>",
		"clear<speech_clear>",
		"undo<speech_undo>",
		"cancel<speech_cancel>",
		
		"select<press>ctrl+a",
		"copy<press>ctrl+c",
		"cut<press>ctrl+x",
		"paste<press>ctrl+v",
		
		"close<press>alt+f4",
		"run<press>win+r",
		"print<press>ctrl+p",
		"save<press>ctrl+s",
		
		"enter<press>enter",
		"escape<press>esc",
		
	};
	
	private static final int ACTIVATION_MODE_IGNORE = 0; //process all words
	private static final int ACTIVATION_MODE_ANY = 1; //process words after 1st occurrence of activation keyword
	private static final int ACTIVATION_MODE_EVERY = 2; //activation keyword required before every command
	
	private static int activationMode;
	/**
	 * Stored trimmed, lower-cased and wrapped in single spaces, e.g. "Command " becomes " command
	 * ", so it only matches a whole word.
	 */
	private static String activationKeyword;
	
	/**
	 * Cleared at the start of each execute call and built by logCommand.
	 */
	private static String executionLog;
	private static String strippedText;
	private static String executedString;
	
	private static SpeechCommandsManager instance = null;
	
	/**
	 * Default-set entries are prefixed with '*'; before any load the result is "[empty]".
	 */
	public static String getKeywordList(){
		String s = "[empty]";
		if (keywords != null){
			s = "";
			
			for (int i = 0; i < keywords.size(); i++){
				if (origin.elementAt(i)){ 
					s +=  "*";
				}
				s += "\"" + keywords.elementAt(i) + "\" = " + macroActions.elementAt(i).toString() + "\n";
			}
		}
		return s;
	}

	/**
	 * Mode "ignore" skips the file, "override" skips the defaults, and any other value loads
	 * defaults first and then the file lines after them.
	 */
	private static void loadCommandsFile(Context c, String mode){
		keywords = new Vector<String>();
		fullKeywords = new Vector<String>();
		macroActions = new Vector<MacroAction>();
		origin = new Vector<Boolean>();
		
		boolean useFile = true;
		boolean useDefault = true;
		if (mode.equals("ignore")){
			useFile = false;
		}
		if (mode.equals("override")){
			useDefault = false;
		}
		
		// Without storage permission the file can't be read, so only the default set is loaded
		// whatever the mode.
		if (!USBRemoteUtils.hasReadWritePermission()){
			useFile = false;
			useDefault = true;
		}
		
		if (useDefault){
			int length = DEFAULT_COMMAND_SET.length;
			for (int i = 0; i < length; i++){
				add(DEFAULT_COMMAND_SET[i], true);
			}
		}
		
		if (useFile){
			BufferedReader br = null;
			try{
				File file = new File(PATH_SPEECH_COMMANDS);
				if (file.exists()) {
					String line;
					br = new BufferedReader(new FileReader(file));
					while ((line = br.readLine()) != null) {
						line = line.replace(String.valueOf('\ufeff'), "");	//strip byte order mark
						add(line, false);
					}
				} else {
					// A missing file only raises a toast; defaults already added stay.
					Toast.makeText(c, "USBRemote/commands.txt not found", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// A read error keeps every line added before it.
				Toast.makeText(c, "Error while loading USBRemote/commands.txt file", Toast.LENGTH_LONG).show();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		// Compares padded keywords, so case and surrounding spaces don't hide a clash; each
		// matching pair adds a name, so three equal entries list it three times.
		duplicatedKeywords = null;
		for (int i = 0; i < fullKeywords.size(); i++){
			for (int j = i + 1; j < fullKeywords.size(); j++){
				if (i != j){
					if (fullKeywords.elementAt(i).equals(fullKeywords.elementAt(j))){
						if (duplicatedKeywords == null){
							duplicatedKeywords = "";
						}
						if (duplicatedKeywords.length() > 0){
							duplicatedKeywords += ", ";
						}
						duplicatedKeywords += ("\"" + keywords.elementAt(i).trim() + "\"");
					}
				}
			}
		}
	}
	
	/**
	 * Activation mode has to be set before loadCommandsFile, because add builds fullKeywords from
	 * it.
	 */
	@SuppressLint("DefaultLocale")
	public static SpeechCommandsManager init(Context c){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
		
		executedString = c.getString(R.string.text_text_executed);
		
		activationKeyword = sharedPref.getString("settings_text_activation_keyword", "command");
		activationKeyword = activationKeyword.trim();
		activationKeyword = activationKeyword.toLowerCase();
		// Padding lets indexOf find it only as a separate word inside padded input.
		activationKeyword = " " + activationKeyword + " ";
		
		String mode = sharedPref.getString("settings_text_activation_keyword_mode", "ignore");
		activationMode = ACTIVATION_MODE_IGNORE;
		if ("any".equals(mode)){
			activationMode = ACTIVATION_MODE_ANY;
		} else if ("every".equals(mode)){
			activationMode = ACTIVATION_MODE_EVERY;
		}
		// Length 2 means the keyword was blank after trimming, so activation is switched off.
		if (activationKeyword.length() == 2){
			activationMode = ACTIVATION_MODE_IGNORE;
		}
		
		mode = sharedPref.getString("settings_text_command_file_mode", "ignore");
		SpeechCommandsManager.loadCommandsFile(c, mode);
		
		// The instance is made once, but each call reloads all static state.
		if (instance == null){
			instance = new SpeechCommandsManager();
		}
		return instance;
	}
		
	public static String getDuplicatedKeywords(){
		return duplicatedKeywords; 
	}
	
	@SuppressLint("DefaultLocale")
	private static void add(String value, boolean isDefaultSet){
		if (value != null){
			// Needs at least two characters before '<', e.g. "copy<press>ctrl+c" gives index 4,
			// keyword "copy" and data "<press>ctrl+c".
			int dataIndex = value.indexOf('<');
			if (dataIndex > 1){ //can't be 0 or 1
				String keyword = value.substring(0, dataIndex);
				String data = value.substring(dataIndex);
				keyword = keyword.toLowerCase();
				keyword = keyword.trim();
				
				MacroAction ma = null;
				// A parse failure leaves ma null, so the line is skipped without a message.
				try{
					ma = MacroAction.getMacroAction(FileParser.getTagDataArray(data), true);
				} catch (Exception e) {
					
				}

				if ((ma != null) && (keyword != null) && (keyword.length() > 0)){
					keywords.add(keyword);
					if (activationMode == ACTIVATION_MODE_EVERY){
						// In EVERY mode the keyword must follow the activation word, e.g. "
						// command copy ".
						fullKeywords.add(activationKeyword + keyword + " ");
					} else { //including ACTIVATION_MODE_IGNORE
						fullKeywords.add(" " + keyword + " ");
					}
					macroActions.add(ma);
					origin.add(isDefaultSet);
				}
			}
		}
	}
	
	public static String getExecutionLog(){
		return executionLog;
	}
	
	public static String getStrippedText(){
		return ((strippedText == null) ? "" : strippedText); 
	}
	
	/**
	 * The first entry gets the localised prefix; later ones are appended after commas.
	 */
	private static void logCommand(String keyword){
		if (executionLog == null){
			executionLog = executedString + keyword;
		}else {
			executionLog += (", " + keyword);
		}
	}
	
	private static void execute(int i){
		logCommand(keywords.elementAt(i));
		MacroAction ma = macroActions.elementAt(i);
		ma.execute(layout, typingSpeed);
		for (int j = 0; j < 50; j++){
			RaldeFenKeyboard.pressAndRelease((byte)0, (byte)0); //empty reports to separate consecutive commands
		}
		
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean execute(String input, String originalText, boolean ignoreOnCommand){
		int currentIndex, minIndex;
		int commandIndex;
		boolean wasExecuted = false;
		
		executionLog = null;
		strippedText = null;
		
		if (macroActions == null){
			return wasExecuted;
		}
		
		if (input == null){
			return wasExecuted;
		}
		
		if (input.length() == 0){
			return wasExecuted;
		}
		
		if (duplicatedKeywords != null){  //prevent any action if there are duplicated keywords!
			return wasExecuted;
		}
		
		// Padding lets the first and last words match the space-wrapped keywords; match indices
		// from inputLower are used to cut paddedInput.
		String paddedInput = " " + input + " ";
		String inputLower = paddedInput.toLowerCase();

		Vector<Integer> removeTextIndex = new Vector<Integer>();
		Vector<Integer> removeTextLength = new Vector<Integer>();
		
		currentIndex = 0;
		
		// ANY and EVERY both need the activation word somewhere; ANY starts searching at it and
		// marks it for removal, leaving its trailing space.
		if (activationMode > ACTIVATION_MODE_IGNORE){
			int activationIndex = inputLower.indexOf(activationKeyword);
			if (activationIndex < 0){
				return wasExecuted;
			}
			if (activationMode == ACTIVATION_MODE_ANY){
				currentIndex = activationIndex;
				removeTextIndex.add(currentIndex);
				removeTextLength.add(activationKeyword.length()-1);
			}
		}
		
		
		//check sequential commands, pick earliest match
		
		//look for "additional" commands first
		for (int j = 0; j < macroActions.size(); j++){
			MacroAction ma = macroActions.elementAt(j);
			// Cancel actions run alone. The first one found after currentIndex runs, the rest of
			// the input is not processed, and the text is kept unstripped. A match at index 0 (the
			// first word) counts too.
			if (ma.getType() == MacroAction.SPEECH_CANCEL){
				if (inputLower.indexOf(fullKeywords.elementAt(j), currentIndex) >= 0){
					logCommand(keywords.elementAt(j));
					ma.execute(layout, typingSpeed);
					wasExecuted = true;
					strippedText = input;
					return wasExecuted;
				}
			}
		}
		
		// Each pass picks the earliest keyword at or after currentIndex; on equal positions the
		// lower index wins, since only a strictly smaller index replaces it.
		while(true){
			commandIndex = -1;
			minIndex = -1;
			for (int j = 0; j < fullKeywords.size(); j++){
				String keyword = fullKeywords.elementAt(j);
				int foundIndex = inputLower.indexOf(keyword, currentIndex);
				if (foundIndex >= 0){
					if (minIndex >= 0){ 
						if (foundIndex < minIndex){
							minIndex = foundIndex;
							commandIndex = j;
						}
					} else {
						minIndex = foundIndex;
						commandIndex = j;
					}
				}
			}
			if (minIndex >= 0){
				String keyword = fullKeywords.elementAt(commandIndex);
				execute(commandIndex);
				wasExecuted = true;
				removeTextIndex.add(minIndex);
				int length = keyword.length() - 1; //e.g. " computer " -> "computer " (<- one space added on default)
				removeTextLength.add(length);
				// Advancing by length minus one leaves the shared space, e.g. " copy paste ": "
				// copy " matches at 0, currentIndex becomes 5 and " paste " matches there.
				currentIndex = minIndex + length;
			} else {
				break;
			}
		}
		
		// With ignoreOnCommand, input that extends originalText falls back to originalText,
		// dropping everything spoken after it.
		if ((wasExecuted) && (ignoreOnCommand) && (originalText != null) && (originalText.length() > 0)){
			if (input.startsWith(originalText)){
				strippedText = originalText;
				return wasExecuted;
			}
		}
		
		
		// Copies paddedInput around each removed span, each one a leading space plus a keyword,
		// e.g. " hello copy world " drops " copy" at 6 to give " hello world ".
		if (removeTextIndex.size() > 0){
			int index = 0;
			strippedText = "";
			for (int i = 0; i < removeTextIndex.size(); i++){
				int removeIndex = removeTextIndex.elementAt(i);
				int removeLength = removeTextLength.elementAt(i);
				strippedText += paddedInput.substring(index, removeIndex);
				index = removeIndex + removeLength;
			}
			if (paddedInput.length() > index){
				strippedText += paddedInput.substring(index, paddedInput.length());
			}
			int inputLeadingSpaces = TextUtils.countLeadingChars(input, ' ');
			int inputTrailingSpaces = TextUtils.countTrailingChars(input, ' ');
			int strippedLeadingSpaces = TextUtils.countLeadingChars(strippedText, ' ');
			int strippedTrailingSpaces = TextUtils.countTrailingChars(strippedText, ' ');
			int start = 0;
			int end = strippedText.length();
			// Removes the padding space only when it wasn't in the input, so " hello world "
			// becomes "hello world".
			if (strippedLeadingSpaces > inputLeadingSpaces){
				start += 1;
			}
			if (strippedTrailingSpaces > inputTrailingSpaces){
				end -= 1;
			}
			if (end < start){ //nothing but command words: a single space is left
				end = start;
			}
			if ((start != 0) || (end != strippedText.length())){
				strippedText = strippedText.substring(start, end);
			}
				
		} else { 
			// No command words were matched, so the text passes through unchanged.
			strippedText = input;
		}
		return wasExecuted;
	}
}
