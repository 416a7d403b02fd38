package com.raldefen.apps.usbremote;

/**
 * Callbacks from TextManager to the screen holding the text field and buttons.
 */
public interface TextManagerListener {
	void keyPressed(byte modifier, byte keyScanCode);
	void textTyped(String text);
	
	/**
	 * Called before text is typed
	 * @param text current content of the text field
	 * @return updated text, or null if the text was not changed
	 */
	String afterTextChanged(String text);
	
	void showTypeButton();
	void showCancelButton();
	void showDeleteButton();
	void showUndoButton();
	void showCrashMessage(String info);
	void showRemovedTextMessage(String info);
	
}
