/*
 * Macro step that types the contents of a text file line by line through a keyboard layout.
 * execute does nothing unless USBRemoteUtils.hasReadWritePermission() is true and mPath names an
 * existing regular file. A null layout falls back to en-US.
 */
package com.raldefen.apps.usbremote.macro;

import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.USBRemoteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileMacroAction extends MacroAction {
	
	private static final long serialVersionUID = 0L;
	
	private String mPath;
	
	public FileMacroAction(String strData) {
		super();
		mType = FILE;
		setPath(strData);
	}
	
	public void setPath(String path) {
		mPath = path;
	}

	public int checkFile() {
		return 0;
	}

	
	@Override
	public void execute(KeyboardLayout layout, int typingSpeed) {
		if (USBRemoteUtils.hasReadWritePermission()) {
			File myFile = new File(mPath);
			if (myFile.exists() && myFile.isFile()) {
				if (layout == null) {
					layout = KeyboardLayout.getLayout("en-US");
				}
				// newLine makes the Enter press come before every line except the first. Since
				// readLine drops line terminators, a file "a\nb\n" types a, Enter, b, with no
				// trailing Enter.
				boolean newLine = false;
				BufferedReader br = null;
				String line;
				// A read error stops typing at that point without any report; lines already typed
				// stay typed.
				try {			
					br = new BufferedReader(new FileReader(myFile));
					while ((line = br.readLine()) != null) {
						if (newLine) {
							RaldeFenKeyboard.pressAndRelease((byte) 0, (byte) 40, typingSpeed); //Enter
						}
						line = line.replace(String.valueOf('\uFEFF'), ""); //BOM
						layout.type(line, (byte) 0, typingSpeed);
						newLine = true;
					}
					br.close();
				} catch (Exception e) {
				} finally {
					try {
						br.close();
					} catch (Exception e) { }
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Type from file: " + mPath;
	}

	public String getPath() {
		return mPath;
	}

	@Override
	public String getContent() {
		return "< file>" + mPath;
	}
	
	@Override
	public boolean canRunPreviewExecution() {
		return true;		
	}

	@Override
	public boolean hasEditableParameters() {
		return true;		
	}
	
}
