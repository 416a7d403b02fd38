/*
 * Manages the folder of panel files on external storage. It creates the folder, lists every file
 * in it as a MacroPanel, exports new panels under the first free numbered name, and deletes files.
 * Each file operation first checks read-write permission and does nothing when it is missing. The
 * list from the last loadDir call is kept in a static field that getCnt reads.
 */
package com.raldefen.apps.usbremote.panel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.raldefen.apps.usbremote.USBRemoteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanelFileManager {

	/**
	 * Fixed when the class is loaded; it ends with a slash, so file names are appended directly.
	 */
	public static final String PATH_PANELS = Environment.getExternalStorageDirectory().toString() + "/USBRemote/Panels/";	
	public static final String BASE_NAME = "Panel-";
	private static List<MacroPanel> panels;
	
	
	public static void initPath() {
		if (USBRemoteUtils.hasReadWritePermission() == false) {
			return;
		}
		
		File f = new File(PATH_PANELS);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	public static List<MacroPanel> loadDir() {
		panels = new ArrayList<MacroPanel>();
		
		if (USBRemoteUtils.hasReadWritePermission() == false) {
			return panels;
		}
		
		try {
			File f = new File(PATH_PANELS);
			File[] files = f.listFiles();
			if (files == null) {
				// An unreadable directory returns null, while missing permission returns an empty
				// list.
				return null;
			}
			MacroPanel mp;
			for (int i = 0; i < files.length; i++) {
				// Each entry reads only the panel name here; the full parse waits for
				// loadFromFile.
				mp = new MacroPanel(PATH_PANELS + files[i].getName());
				panels.add(mp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return panels;
	}
	
	public static boolean exportPanel(Context ctx, MacroPanel mp) {
		if (USBRemoteUtils.hasReadWritePermission() == false) {
			return false;
		}
		
		boolean savedOk = false;
		
		String fileName;
		File file;
		boolean notFoundNewName = true;
		int nameIndex = 0;
		
		while (notFoundNewName) {
			// Tries Panel-0.txt, Panel-1.txt and so on, and saves to the first name not yet taken.
			fileName = BASE_NAME + String.valueOf(nameIndex) + ".txt";
			file = new File(PATH_PANELS + fileName);
			if (!file.exists()) {
				notFoundNewName = false; //file does not exist, stop searching
				savedOk = mp.saveToFile(PATH_PANELS + fileName);
				if (savedOk) {
					//notify media scanner about the new file
					ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(PATH_PANELS + fileName))));
				}
			}
			// Stops after index 9999; if every name is taken, nothing is saved and false is
			// returned.
			nameIndex++;
			if (nameIndex > 9999) {
				notFoundNewName = false;
			}
		}
		return savedOk;
	}
		
	public static int getCnt() {
		// Works only after loadDir has run; before that the list is null.
		return panels.size();
	}
	
	
	public static boolean delete(String path) {
		if (USBRemoteUtils.hasReadWritePermission() == false) {
			return false;
		}
		
		File f = new File(path);
		return f.delete();
	}
}
