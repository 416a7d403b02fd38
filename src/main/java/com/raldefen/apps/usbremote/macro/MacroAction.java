/*
 * Base type for one macro step: a numeric type code, the text line that getContent writes, and the
 * execute and preview hooks that each subclass supplies. The static getMacroAction factory turns a
 * parsed tag and value into the matching subclass, after substituting parameter values if asked.
 * The static helpers turn the numeric parameter text of those lines into bytes and ints.
 */
package com.raldefen.apps.usbremote.macro;

import android.annotation.SuppressLint;

import com.raldefen.api.layout.KeyboardLayout;

import java.io.Serializable;

@SuppressLint("DefaultLocale")
public abstract class MacroAction implements Serializable {

	private static final long serialVersionUID = 0xFF00;

	public static final int SYNC = 1;
	public static final int KEYBOARD = 2;
	public static final int MOUSE = 3;
	public static final int CONSUMER = 4;
	public static final int STRING = 5;
	public static final int KEYPRESS = 6;
	public static final int CLICK = 7;
	public static final int PAUSE = 8;
	public static final int SCROLL = 9;
	public static final int MOVE = 10;
	public static final int LABEL = 11;
	public static final int LOOP = 12;
	public static final int JUMP = 13;
	public static final int TOAST = 14;
	public static final int BEEP = 15;
	public static final int VIBRATE = 16;
	public static final int VARIABLE = 17;
	public static final int ERASE = 18;
	public static final int TOUCH = 19;	
	public static final int SET_LAYOUT = 20;
	public static final int SET_SPEED = 21;
	public static final int SPEECH_DELETE_WORD = 22;
	public static final int SPEECH_UNDO = 23;	
	public static final int SPEECH_CANCEL = 24;	
	public static final int SPEECH_CLEAR = 25;	
	public static final int SPEECH_RUN_MACRO = 26;
	public static final int CLIPBOARD = 27;
	public static final int COMMENT = 28;
	public static final int FILE = 29;
	
	public static final int TYPE_PARAM = 256 + 16; //Value that does not occur in simple keyboard/mouse report
	public static final int KEYBOARD_RELEASE = 256; //Value that does not occur in simple keyboard/mouse report
	public static final int MOUSE_RELEASE = 257; //Value that does not occur in simple keyboard/mouse report
	public static final int INSERT_MARK = 256 + 17; //Value that does not occur in simple keyboard/mouse report

	/**
	 * Macro.removeUnnecessaryDelays trims trailing actions of this type and of SYNC.
	 */
	public static final int DELAY = 0;	

	protected int mType;
	
	
	public int getType() {
		return mType;
	}
	

	public abstract String getContent();

	public abstract void execute(KeyboardLayout layout, int typingSpeed);	

	public abstract boolean canRunPreviewExecution();

	public abstract boolean hasEditableParameters();
	
	@Override
	public abstract String toString();

	/**
	 * data[0] is the tag and data[1] the value; a null array yields null, and any array with fewer
	 * than two entries throws.
	 */
	public static MacroAction getMacroAction(String[] data, boolean substituteParams) throws Exception {
		MacroAction ma = null;
		if (data != null) {
			ma = getMacroAction(data[0], data[1], substituteParams);
		}
		return ma;
	}

	/**
	 * Tags match case-sensitively, and several long names have a one-letter alias. Param lines
	 * skip substitution and throw if the name is invalid; name, color and icon return null; an
	 * unknown tag throws, which loadFromFile logs as a parse error.
	 */
	public static MacroAction getMacroAction(String tag, String params, boolean substituteParams) throws Exception {
		MacroAction ma = null;
		if ("param".equals(tag)) {
			//params should not be substituted
			ma = new ParamMacroAction(params);
			if (((ParamMacroAction)ma).isParamNameValid() == false) {
				throw new Exception();	
			}

		} else {			
			if (substituteParams) {
				// Substitution happens before the value reaches a subclass constructor, so
				// constructors only ever see the final text.
				params = ParamsManager.processText(params);
			}
			if ("keyboard".equals(tag) || "k".equals(tag)) {

				ma = new KeyboardMacroAction(params);

			} else if ("mouse".equals(tag) || "m".equals(tag)) {

				ma = new MouseMacroAction(params);

			} else if ("consumer".equals(tag) || "o".equals(tag)) {

				ma = new ConsumerMacroAction(params);

			} else if ("press".equals(tag) || "p".equals(tag)) {

				ma = new KeyPressMacroAction(params);

			} else if ("type".equals(tag) || "t".equals(tag)) {

				ma = new StringMacroAction(params);

			} else if ("click".equals(tag) || "c".equals(tag)) {

				ma = new MouseClickMacroAction(params);

			} else if ("sync".equals(tag) || "s".equals(tag)) {

				ma = new SyncMacroAction(params);

			} else if ("delay".equals(tag) || "d".equals(tag)) {

				ma = new DelayMacroAction(params);

			} else if ("pause".equals(tag)) {

				ma = new PauseMacroAction(params);

			} else if ("move".equals(tag)) {

				ma = new MouseMoveMacroAction(params);

			} else if ("scroll".equals(tag)) {

				ma = new MouseScrollMacroAction(params);

			} else if ("label".equals(tag)) {

				ma = new LabelMacroAction(params);

			} else if ("loop".equals(tag)) {

				ma = new LoopMacroAction(params);

			} else if ("jump".equals(tag)) {

				ma = new JumpMacroAction(params);

			} else if ("toast".equals(tag)) {

				ma = new ToastMacroAction(params);

			} else if ("beep".equals(tag)) {

				ma = new BeepMacroAction(params);

			} else if ("vibrate".equals(tag)) {

				ma = new VibrateMacroAction(params);

			} else if ("erase".equals(tag)) {

				ma = new EraseMacroAction(params);
			
			} else if ("touch".equals(tag)) {
				
				ma = new TouchMacroAction(params);				
			
			} else if ("set_layout".equals(tag)) {
				
				ma = new SetLayoutMacroAction(params);				

			} else if ("set_speed".equals(tag)) {
				
				ma = new SetSpeedMacroAction(params);
			
			} else if ("speech_delete_word".equals(tag)) {
				
				ma = new SpeechDeleteWordMacroAction(params);								

			} else if ("speech_undo".equals(tag)) {
				
				ma = new SpeechUndoMacroAction(params);																

			} else if ("speech_cancel".equals(tag)) {
				
				ma = new SpeechCancelMacroAction(params);																

			} else if ("speech_clear".equals(tag)) {
				
				ma = new SpeechClearMacroAction(params);																				

			} else if ("speech_run_macro".equals(tag)) {
				
				ma = new SpeechRunMacroMacroAction(params);							

			} else if ("clipboard".equals(tag)) {
				
				ma = new ClipboardMacroAction(params);														
			
			} else if ("file".equals(tag)) {
				
				ma = new FileMacroAction(params);														

			} else if ("#".equals(tag)) {
				
				ma = new CommentMacroAction(params);			

			} else if ("name".equals(tag) || "color".equals(tag) || "icon".equals(tag)) {
				
				//already handled						

			} else {
				throw new Exception("Unknown macro action: " + tag);
			}			
		}
		return ma;
	}


	/**
	 * Gives two upper-case hex digits: 5 gives "0x05" and 26 gives "0x1A", while -1 gives
	 * "ffffffff", whose last two characters become "0xFF".
	 */
	public static String getHexByteString(byte b) {
		String s;
		if ((b < 16) && (b >= 0)) {
			s = Integer.toHexString(b);
			s = "0" + s;
		} else {
			s = Integer.toHexString(b);
			if (s.length() > 2) {	
				s = s.substring(s.length() - 2);
			}
		}
		s = s.toUpperCase();
		return "0x" + s;
	}
	
	/**
	 * Drops everything before the first digit (a minus sign too), turns runs of spaces,
	 * semicolons, commas or tabs into one separator, and pads with zeros up to minSize. For
	 * example, "=0x01, 5" with minSize 4 gives [1, 5, 0, 0].
	 */
	public static byte[] getBytesArray(String params, int minSize) {
		//skip leading non-digit characters
		int toRemove = 0;
		for (int i = 0; i < params.length(); i++) {
			char c = params.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				break;
			}
			toRemove++;
		}
		if (toRemove > 0) {
			params = params.substring(toRemove);
		}
		params = params.toLowerCase();
		String[] parts = params.replaceAll("[ ;,\t]+", ",").split(",");
		byte[] result;
		// Extra parts beyond minSize are all kept, so the array can be longer than minSize.
		if (parts.length < minSize) {
			result = new byte[minSize];
		} else {
			result = new byte[parts.length];
		}

		for (int i = 0; i < parts.length; i++) {
			String s = parts[i];
			if (s != null) {
				if (s.contains("x")) {
					// Only the text after 'x' is read as hex and then cast, so "0xff" becomes 255
					// and then -1.
					result[i] = (byte)Integer.parseInt(s.substring(s.indexOf('x') + 1), 16);			
				} else {
					// Decimal parts must fit -128..127; "200", or the empty part left by an empty
					// string, throws NumberFormatException.
					result[i] = Byte.parseByte(s, 10);
				}
			}
		}
		return result;
	}
	
	/**
	 * Applies the same normalisation as getBytesArray but returns the parts as text, unparsed.
	 */
	public static String[] splitParams(String params) {
		//skip leading non-digit characters
		int toRemove = 0;
		for (int i = 0; i < params.length(); i++) {
			char c = params.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				break;
			}
			toRemove++;
		}
		if (toRemove > 0) {
			params = params.substring(toRemove);
		}
		params = params.toLowerCase();
		return params.replaceAll("[ ;,\t]+", ",").split(",");				
	}	
	
	public static byte getByteParam(String param) {
		// Null gives 0; hex is parsed as an int and cast, so it wraps, while decimal text must
		// already fit a byte.
		return (param != null) ? (param.contains("x")) ? (byte)Integer.parseInt(param.substring(param.indexOf('x') + 1), 16) : Byte.parseByte(param, 10) : 0;
	}
	
	public static int getIntParam(String param) {
		// Same rules as getByteParam but for the int range; null gives 0.
		return (param != null) ? (param.contains("x")) ? Integer.parseInt(param.substring(param.indexOf('x') + 1), 16) : Integer.parseInt(param, 10) : 0;
	}	
	
	public static int getInt(String params) {
		// Removes every non-digit before parsing, so "d=1500ms" gives 1500 and "-5" gives 5; text
		// with no digits throws NumberFormatException.
		return Integer.parseInt(params.replaceAll("[^0-9]+", ""));
	}
}
