/*
 * Keeps a model of the text the PC has received through the RaldeFen keyboard and turns edits in
 * an EditText into keystrokes. A TextWatcher filters each change. In auto-typing mode,
 * typeRealTime diffs the change against pcText and replays the difference with
 * moveCursorToPosition, eraseCharacters and typeText. In manual mode, text is sent as one block
 * through typeAction. clearTextField keeps an undo snapshot for five seconds. Actions longer than
 * 20 keys switch the type button to cancel until onRemoteBufferEmpty or another press. onCreate
 * must run first, because it attaches the listener and field, and setTypingPreferences must run
 * before typing, because typeText uses mLayout.
 */
package com.raldefen.apps.usbremote;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;

/**
 * Mirrors text typed on the PC through the RaldeFen keyboard, keeping pcText and
 * pcCursorPosition as the model of what the PC received so edits in the field can be replayed as
 * arrow, backspace and typing keystrokes.
 */
public class TextManager {
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_PC_TEXT = "STATE_PC_TEXT";
	private static final String STATE_PC_CURSOR_POSITION = "STATE_PC_CURSOR_POSITION";
	private static final String STATE_LAST_INPUT_LENGTH = "STATE_LAST_INPUT_LENGTH";
	
	private TextManagerListener listener;
	private EditText editText;
	
	/**
	 * Non-null only while an undo window is pending; cancelHandler uses it as that flag.
	 */
	private Handler undoHandler;
	private final Runnable undoRunnable = new Runnable() {
		public void run() {
			setUndoMode(false);
			undoHandler = null;
		}
	};

	private String pcText;
	private int pcCursorPosition;
	/**
	 * Length of the last chunk sent to the PC; in manual mode eraseAction backspaces exactly this
	 * many characters, and it is zeroed after undo, cancel and erase.
	 */
	private int lastInputLength;

	private int mTypingSpeed;
	private boolean mAutoTypingMode;
	private KeyboardLayout mLayout;

	private boolean manualModeAutoAddEnter;
	private boolean manualModeAutoClear;
	private boolean manualModeTypeOnEnter;
	private boolean manualModeAutoTypeActions;
	private boolean autoModeClearOnEnter;

	/**
	 * Snapshot of field and model taken by clearTextField and restored by undoClearTextField.
	 */
	private boolean undoMode;
	private String undoText;
	private String undoPCText;
	private int undoPCCursorPosition;
	
	/**
	 * Set just before a programmatic setText so the watcher skips that one change; it is static,
	 * so all TextManager instances share it and isExecuting.
	 */
	private static boolean ignoreNextInput = false;
	private static boolean isExecuting = false;
	
	/**
	 * While true, auto-mode edits change only the field; enableAutoTyping later sends the
	 * accumulated difference.
	 */
	private boolean autoTypingDisabled = false;
	private TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		// An auto-mode change that empties the field erases everything on the PC: the cursor moves
		// to the end, one backspace goes out per model character, then the model resets.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mAutoTypingMode) {
				if (!ignoreNextInput) {
					if (s.length() == 0) {
						if (pcText != null) {
							moveCursorToPosition(pcText.length());
							eraseCharacters(pcText.length());
						}
						resetPCText();
					}
				}
			}
		}

		public void afterTextChanged(Editable s) {
			if (ignoreNextInput) {
				ignoreNextInput = false;
			} else {
				// Any real edit ends the undo window, so the button shows delete again.
				if (undoMode) {
					setUndoMode(false);
				}
				if (s != null) {
					if (s.length() != 0) {
						String text = s.toString();
						boolean updateText = false;
						
						// The listener may rewrite the text; a non-null result replaces it.
						String changedText = listener.afterTextChanged(text); //text after processing
						if (changedText != null) {
							//text was updated
							updateText = true;
							text =  changedText;
						}
						
						// Characters the layout cannot type are dropped, and the listener is told
						// which ones were removed.
						if (!TextUtils.checkIfAllCanBeTyped(mLayout, text)) {
							text =  TextUtils.getTextThatCanBeTyped();
							updateText = true;
							String info = TextUtils.getRemovedCharacters();
							listener.showRemovedTextMessage(info);
						}
						
						if (updateText) {
							// The watcher is detached while the field is rewritten; otherwise
							// clear and append would re-enter this method.
							editText.removeTextChangedListener(textWatcher);
							s.clear();
							s.append(text);
							editText.addTextChangedListener(textWatcher);
						}
						
						if (mAutoTypingMode) {
							if (!autoTypingDisabled) {
								typeRealTime(text);
							}
						} else {
							// Manual type-on-enter takes effect only together with auto-clear;
							// forceClearing empties the field after the line is sent.
							if (manualModeTypeOnEnter && manualModeAutoClear) {
								if ((text.length() > 0) && (text.charAt(text.length() - 1) == '\n')) {
									typeAction(text, true);
								}
							}
						}
					}
				}
			}
		}
	};
	
	
	/**
	 * With allowSpace, a space is typed at the PC end when the last character is not whitespace,
	 * so later text stays separated. With allowUndo, a non-empty field is snapshotted and the undo
	 * button shows for 5000 ms.
	 */
	public void clearTextField(boolean allowUndo, boolean allowSpace) {
		String text = editText.getText().toString();
		if (text.length() > 0) { //going to clear text field
			if (allowSpace) {
				char c =  text.charAt(text.length() - 1);
				if ((c != ' ') && (c != '\n') && (c != '\t')) {
					moveCursorToPosition((pcText == null) ? 0 : pcText.length());
					typeText(" "); //type space at the end
				}
			}
			if (allowUndo) {
				if (text.length() > 0) {
					undoText = text;
					undoPCText = pcText;
					undoPCCursorPosition = pcCursorPosition;
					// Only one undo timer may be pending, so any earlier one is cancelled before a
					// new one is posted.
					cancelHandler();
					setUndoMode(true);
					undoHandler = new Handler();
					undoHandler.postDelayed(undoRunnable, 5000);
				}
			}
		}
		resetPCText(); //reset state of PC text
		// Without this flag, the empty field would look like a user erase to the watcher and, in
		// auto mode, would backspace the PC text again.
		ignoreNextInput = true;
		editText.setText(""); //clear text field
	}
	
	
	private void cancelHandler() {
		if (undoHandler != null) {
			setUndoMode(false);
			undoHandler.removeCallbacks(undoRunnable);
			undoHandler = null;
		}
	}
	
	/**
	 * Only the model and field are restored; no keys are sent, and ignoreNextInput stops the
	 * watcher from typing the restored text.
	 */
	private void undoClearTextField() {
		cancelHandler();
		pcText = undoPCText;
		pcCursorPosition = undoPCCursorPosition;
		lastInputLength = 0;
		ignoreNextInput = true;
		editText.setText(undoText);   
		setUndoMode(false);
	}

	private void setUndoMode(boolean enabled) {
		undoMode = enabled;
		if (enabled) {
			listener.showUndoButton();
		} else {
			listener.showDeleteButton();
		}
	}

	
	private void disableCancelButton() {
		// Drops queued keys on the device and sends an all-zero report, so no key stays held.
		RaldeFenHID.clearKeyboardBuffer();
		RaldeFenKeyboard.pressAndRelease((byte) 0, (byte) 0); //release
		listener.keyPressed((byte) 0, (byte) 0);
		lastInputLength = 0;
		isExecuting = false;
		listener.showTypeButton();
	}
	
	private void enableCancelButton(int charsToType) {
		// Only actions of more than 20 keys become cancelable; shorter ones finish without the
		// button changing.
		if (charsToType > 20) {
			listener.showCancelButton();
			isExecuting = true;
		}
	}
	
	private void typeText(String text) {
		mLayout.type(text, mTypingSpeed);
		listener.textTyped(text);
		
		enableCancelButton(text.length());
		
		pcCursorPosition += text.length();
		lastInputLength = text.length();
		
		if (pcText == null) {
			pcText = text;
		} else {
			// The text is inserted at the old cursor: with pcText "abc", cursor 1 and text "XY",
			// the cursor becomes 3 and pcText becomes "a" + "XY" + "bc" = "aXYbc".
			pcText = pcText.substring(0, pcCursorPosition - text.length()) + text + pcText.substring(pcCursorPosition - text.length());
		}
	}
	
	
	private static final byte CURSOR_RIGHT = 79;
	private static final byte CURSOR_LEFT = 80;
	
	/**
	 * Sends one arrow press per position and is not clamped, so callers keep position within
	 * pcText; from cursor 5 to 2, offset is -3, giving three CURSOR_LEFT presses.
	 */
	private void moveCursorToPosition(int position) {
		int offset = position - pcCursorPosition;
		int n = offset; //number of arrow key presses
		byte arrowKey = CURSOR_RIGHT;
		if (offset < 0) {
			arrowKey = CURSOR_LEFT;
			n = -offset;
		}
		for (int i = 0; i < n; i++) {
			RaldeFenKeyboard.pressAndRelease((byte) 0, arrowKey); //press key, release
			listener.keyPressed((byte) 0, arrowKey);
		}
		
		enableCancelButton(n);
		
		pcCursorPosition += offset;
	}
	
	//erase action button
	public void eraseAction() {
		// In auto mode, a non-empty model means the whole PC text is erased and the field is
		// cleared with undo; an empty model sends a single backspace.
		if (mAutoTypingMode) {
			if (pcText == null || pcText.length() == 0) { //nothing was typed, process this backspace
				eraseCharacters(1);
			} else {
				moveCursorToPosition(pcText.length());
				eraseCharacters(pcText.length()); //erase current results
				clearTextField(true, false);
			}
		} else { //manual mode																	
			// In manual mode, the last typed chunk is removed as a unit; for example, after typing
			// "hello" one press sends five backspaces.
			if (lastInputLength > 0) {
				eraseCharacters(lastInputLength);
				lastInputLength = 0;
			} else { //process as single backspace key
				eraseCharacters(1);
			}
		}
	}
	
	/**
	 * The cursor is clamped at 0 and pcText is cut before the cursor, so pcText and the cursor stay
	 * at or above zero even if count is larger than what was typed.
	 */
	private void eraseCharacters(int count) {
		for (int i = 0; i < count; i++) {
			RaldeFenKeyboard.pressAndRelease((byte) 0, (byte) 42); //press key (42 - "backspace scan code"), release
			listener.keyPressed((byte) 0, (byte) 42);
		}
		
		enableCancelButton(count);
		
		// end is taken before the cursor moves, so the cut removes [cursor - count, end); for
		// "hello" with cursor 5 and count 2, the result is "hel" with cursor 3.
		int end = pcCursorPosition;
		pcCursorPosition -= count;
		
		if (pcCursorPosition < 0) {
			pcCursorPosition = 0;
		}
		if (pcText != null) {
			pcText = pcText.substring(0, pcCursorPosition) + pcText.substring(end);
		}
		
	}
	
	public void resetPCText() {
		// The model resets to an empty string, not null, so later substring and length calls on it
		// work.
		pcText = "";
		pcCursorPosition = 0;
	}
	
	private void typeAction(String text, boolean forceClearing) {
		//store information in case of auto-decoding mode
		if (mAutoTypingMode) {
			// In auto mode, the model is set to the whole text as if it were already on the PC,
			// with the cursor at its end.
			pcText = text;
			if (text == null) {
				pcCursorPosition = 0;	
			} else {
				pcCursorPosition = text.length();
			}
		}
		
		if ((text != null) && (text.length() != 0)) { 
			// Keys go out only when the HID state is 4, but the clearing below happens either way.
			if (RaldeFenHID.getState() == 4) {
				if (manualModeAutoAddEnter) {
					if (!text.endsWith("\n")) {
						text += '\n';
					}
				}
				typeText(text);
			}
			if (manualModeAutoClear || forceClearing) {
				clearTextField(true, false);
			}
		}
	}

	
	/**
	 * Diffs the new field text against pcText by a common prefix (startSame) and a non-overlapping
	 * common suffix (endSame), then picks insert, remove or retype-the-tail.
	 */
	private void typeRealTime(String text) {
		try {
			if (text == null) {
				return;
			}
			if (RaldeFenHID.getState() != 4) {
				return;
			}
			if (pcText == null) {
				pcText = "";
			}
			int pcTextLength = pcText.length();
			int newTextLength = text.length();

			int startSame = 0;
			int endSame = 0;
			int max = pcTextLength;
			if (newTextLength < pcTextLength) {
				max = newTextLength;
			}

			for (int i = 0; i < max; i++) {
				if (pcText.charAt(i) == text.charAt(i)) {
					startSame++;
				} else {
					break;
				}
			}
			
			// If the whole old text is a prefix, only the tail is typed; this also covers an empty
			// model.
			if (startSame == pcTextLength) { //just append new text
				moveCursorToPosition(startSame);
				typeText(text.substring(startSame));
			} else {
				int posNewText = newTextLength - 1;
				int posPcText = pcTextLength - 1;
				
				for (int i = 0; i < max; i++) {
					// The position checks stop the suffix from overlapping the prefix.
					if ((pcText.charAt(posPcText) == text.charAt(posNewText)) && (posPcText >= startSame) && (posNewText >= startSame)) {
						posPcText--;
						posNewText--;
						endSame++;
						if ((endSame + startSame == pcTextLength) || (endSame + startSame == newTextLength)) {
							break;
						}
					} else {
						break;
					}
				}
				// Insert: "cat" to "cart" gives startSame 2 and endSame 1, so the cursor moves to
				// 2 and "r" is typed.
				if (startSame + endSame == pcTextLength) { //just add some characters to text
					moveCursorToPosition(startSame);
					typeText(text.substring(startSame, newTextLength - endSame));
				} else if (startSame + endSame == newTextLength) { //just remove some characters
					moveCursorToPosition(pcTextLength - endSame);
					eraseCharacters((pcTextLength - endSame) - startSame);
				} else { //difference in the middle
					moveCursorToPosition(pcTextLength);
					eraseCharacters(pcTextLength - startSame);
					typeText(text.substring(startSame));
				}
				
				// After a non-append edit, a manual-style erase would remove the whole PC text.
				lastInputLength = pcText.length();
			}
			
			
			// Clears without undo or space, starting the next line on an empty model.
			if (autoModeClearOnEnter) {
				if (text.length() > 0) {
					if (text.charAt(text.length() - 1) == '\n') {
						clearTextField(false, false);
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure resets the model and field, so the next edit starts from empty.
			e.printStackTrace();
			clearTextField(false, false);
			listener.showCrashMessage(null);
		}
	}
	
	
	public void clearButtonAction() {

		// One button toggles between clearing and undoing the last clear.
		if (undoMode) {
			undoClearTextField();
		} else {
			clearTextField(true, false);
		}
	}

	public void typeButtonAction() {
		// While a long action runs, the type button acts as cancel.
		if (isExecuting) {
			disableCancelButton();
		} else {	
			typeAction(editText.getText().toString(), false);
		}
	}
	
	
	/**
	 * The old text is cleared with undo. The new text then passes through the watcher, so auto
	 * mode types it live, while manual mode types it here only when auto-type actions is on.
	 */
	public void addAndTypeTextAction(String text) {
		if (text != null) {
			clearTextField(true, false); //remove old data, show undo if was not empty before
			editText.setText(text); //put new text
			
			if (!mAutoTypingMode) {
				if (manualModeAutoTypeActions) { //also type the new text
					typeAction(text, false);
				}
			}
		}
	}
	
	public void setTypingPreferences(KeyboardLayout layout, int typingSpeed) {
		mLayout = layout;
		mTypingSpeed = typingSpeed;
	}
	
	public void setManualModePreferences(boolean addEnter, boolean autoClear, boolean typeOnEnter, boolean autoType) {
		manualModeAutoAddEnter = addEnter;
		manualModeAutoClear = autoClear;
		manualModeTypeOnEnter = typeOnEnter;
		manualModeAutoTypeActions = autoType;
	}
	
	public void setAutoModePreferences(boolean clearOnEnter) {
		autoModeClearOnEnter = clearOnEnter;
	}
	
	public void setAutoTypingMode(boolean autoTypingMode) {
		mAutoTypingMode = autoTypingMode;
	}
	
	public boolean getAutoTypingMode() {
		return mAutoTypingMode;
	}
	
	public boolean getManualModeAutoAddEnter() {
		return manualModeAutoAddEnter;
	}
	
	public boolean getManualModeAutoClear() {
		return manualModeAutoClear;
	}
	
	public boolean getManualModeTypeOnEnter() {
		// Returns the effective setting, matching the watcher's condition.
		return manualModeTypeOnEnter && manualModeAutoClear;
	}
	
	public boolean getManualModeAutoTypeActions() {
		return manualModeAutoTypeActions;
	}
	
	public boolean getAutoModeClearOnEnter() {
		return autoModeClearOnEnter;
	}
	
	
	public void onPause() {
		// Stops the pending undo timer and shows the delete button.
		cancelHandler();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(STATE_PC_TEXT, pcText);
		savedInstanceState.putInt(STATE_PC_CURSOR_POSITION, pcCursorPosition);
		savedInstanceState.putInt(STATE_LAST_INPUT_LENGTH, lastInputLength);
	}
	
	/**
	 * Restores the model before the watcher is attached, then attaches it.
	 */
	public void onCreate(TextManagerListener listener, EditText editText, Bundle savedInstanceState) {
		this.listener = listener;
		this.editText = editText;
		
		if (savedInstanceState != null) {
			pcText = savedInstanceState.getString(STATE_PC_TEXT);
			pcCursorPosition = savedInstanceState.getInt(STATE_PC_CURSOR_POSITION, 0);
			lastInputLength = savedInstanceState.getInt(STATE_LAST_INPUT_LENGTH, 0);
		}
		
		editText.addTextChangedListener(textWatcher);
	}

	/**
	 * Interface 0 is the keyboard: its buffer running empty means the device has sent all queued
	 * keys, ending a cancelable action.
	 */
	public void onRemoteBufferEmpty(int interfaceId) {
		if (interfaceId == 0) {
			if (isExecuting) { //typing action completed		
				disableCancelButton();
			}
		}
	}
	

	public void disableAutoTyping() { //used to temporary stop typing characters in real time
		autoTypingDisabled = true;
	}
	/**
	 * typeRealTime diffs the current field against the model, so only edits made while typing was
	 * disabled are sent.
	 */
	public void enableAutoTyping(boolean type) {
		autoTypingDisabled = false;
		if (type) { //type current content of the text box
			typeRealTime(editText.getText().toString());
		}
	}

	
}
