/*
 * Backs a macro folder browser. openPath sets the current folder, either under the external
 * USBRemote/Macros root or in the "@app" pseudo-folder backed by MacroDB. loadDir then builds the
 * item list that the index getters read, so openPath must come before loadDir and loadDir before
 * any lookup by index. Filesystem work runs only when USBRemoteUtils.hasReadWritePermission holds,
 * and failure shows up as false, null or a status code. Static helpers check names, find free file
 * paths, export macros and delete them.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.USBRemoteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MacroDataManager {
	/**
	 * validateName rejects any name that holds one of these characters, the dot and comma
	 * included.
	 */
	public static final String NAME_FORBIDDEN_CHARS = "\\/:*?\"<>|.,";
	public static final String DIR_APP_MEMORY = "@app";
	public static final String DIR_APP_MEMORY_TEST = DIR_APP_MEMORY + "/";

	public static final int NEW_FOLDER_OK = 0;
	public static final int NEW_FOLDER_ALREADY_EXISTS = 1;
	public static final int NEW_FOLDER_FAILED = 2;

	public static final String UNNAMED = "Macro";

	public static final String PATH_BASE = Environment.getExternalStorageDirectory().toString();
	public static final String PATH_MACROS = PATH_BASE + "/USBRemote/Macros/";
	public static final String AUTOEXEC_PATH = PATH_MACROS + "autoexec.txt";		

	private List<MacroListItem> items;

	private String mPath;
	private boolean isRoot;
	private boolean isInternalMemory;

	/**
	 * Static, so every instance shares it; the static delete sets it, and onPause drops it.
	 */
	private static MacroDB mDbHelper;

	private Context mCtx;

	public MacroDataManager(Context ctx){
		mCtx = ctx;
	}

	/**
	 * MacroDB.close leaves the container open, so this only drops the reference.
	 */
	public void onPause(){
		if (mDbHelper != null){
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	public static boolean isInternalMemoryPath(String path){
		return (path.endsWith(DIR_APP_MEMORY_TEST)); 
	}

	/**
	 * A null path, or any path not containing PATH_MACROS, falls back to the root:
	 * "/sdcard/Other/" opens PATH_MACROS. isRoot holds only on an exact match.
	 */
	public void openPath(String path){
		mPath = path;
		if (mPath == null){
			mPath = PATH_MACROS;
		}
		if (!mPath.contains(PATH_MACROS)){
			mPath = PATH_MACROS;						
		}
		isRoot = mPath.equals(PATH_MACROS);
		isInternalMemory = isInternalMemoryPath(mPath);
	}

	/**
	 * The name is appended to mPath as it is, so mPath must end with a separator. Internal memory
	 * always returns NEW_FOLDER_FAILED, as does a failed mkdirs.
	 */
	public int createNewFolder(String name){
		int result = NEW_FOLDER_FAILED;
		if (!isInternalMemory){
			File folder = new File(mPath + name);
			if (folder.exists()){
				result = NEW_FOLDER_ALREADY_EXISTS;
			} else {
				if (folder.mkdirs()){
					result = NEW_FOLDER_OK;
				}
			}
		}
		return result;
	}

	public boolean shouldDisplayLoadingAnimation(){
		if (isInternalMemory){
			return true;
		}
		if (USBRemoteUtils.hasReadWritePermission()){
			try {
				File f = new File(mPath);
				File[] files = f.listFiles();
				// Gives false only when the folder lists fewer than five entries or cannot be
				// listed; a folder of 3 files shows no animation.
				return (files != null && files.length >= 5);
			} catch (Exception e){ }
		}
		return true;
	}

	public List<MacroListItem> loadDir() {
		items = new ArrayList<MacroListItem>();
		// Index 0 always holds this header item, so real entries start at index 1.
		if (isRoot) {
			// root folder - do not display ".." dir entry
			items.add(new MacroListItem(null, false, true));
		} else {
			items.add(new MacroListItem(null, true, false));
		}
		
		if (isInternalMemory){
			//load from db			
			mDbHelper = MacroDB.getInstance(mCtx.getApplicationContext());		
			List<Macro> dbMacros = mDbHelper.fetchAllMacros();
			for (Macro m : dbMacros){
				items.add(new MacroListItem(m, true));
			}		
		} else {
			if (USBRemoteUtils.hasReadWritePermission()){
				try {
					File f = new File(mPath);
					// A vanished folder lists the root instead; the macro paths below are those
					// of the listed files.
					if (!f.exists()){
						f = new File(PATH_MACROS);
					}
					File[] files = f.listFiles();
					if (files == null){
						files = new File[0];
					}
					// Two passes over the listing put all folders ahead of all macro files.
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (file.isDirectory()) {
							items.add(new MacroListItem(file.getName(), false, false));
						}
					}
					int cnt = 0;
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (!file.isDirectory()) {
							Macro m = new Macro(file.getPath());
							// Only files that preloadFromFile accepts are listed. cnt counts only
							// these files, so the first accepted macro gets id 0 whatever its list
							// index.
							if (m.preloadFromFile()){
								m.id = cnt; // file macros get sequential IDs
								cnt++;
								items.add(new MacroListItem(m, false));
							}							
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return items;
	}

	public MacroListItem getItemAtIndex(int index){
		return items.get(index);
	}

	public Macro getMacroAtIndex(int index){
		MacroListItem item = items.get(index);
		Macro m = item.getMacro();
		// Macros from files were only preloaded by loadDir, so they are fully loaded here when
		// asked for.
		if (!item.isStoredInInternalMemory()){	
			m.loadFromFile(true);
		}
		return m;
	}

	public int getTotalItemsCount(){
		return items.size();
	}

	public String getPathDisplayText(Context ctx) {
		if (mPath.endsWith(DIR_APP_MEMORY_TEST)){
			return ctx.getString(R.string.macro_location_app_memory);
		}
		// Assumes mPath starts with PATH_BASE: the root PATH_MACROS shows as "/USBRemote/Macros/".
		return mPath.substring(PATH_BASE.length());
	}

	public boolean isRootDirectory() {
		return isRoot;
	}

	public boolean isInternalMemoryDirectory() {
		return isInternalMemory;
	}

	/**
	 * Returns false without permission or when File.delete fails, for example on a non-empty
	 * directory.
	 */
	public static boolean delete(String path) {
		boolean result = false;
		if (USBRemoteUtils.hasReadWritePermission()){
			File f = new File(path);
			result = f.delete();
		}
		return result;
	}

	public static void delete(Context ctx, long id){
		mDbHelper = MacroDB.getInstance(ctx.getApplicationContext());
		mDbHelper.delete(id);
	}

	public static void initPath() {
		if (USBRemoteUtils.hasReadWritePermission()){
			File f = new File(PATH_MACROS);
			if (!f.exists()){
				f.mkdirs();
			}
		}
	}

	public static String getAvailablePath(String path, String name) {
		String testPath;
		if (USBRemoteUtils.hasReadWritePermission()){		
			// Tries name.txt, then name-1.txt up to name-999.txt; if "a.txt" exists, "a-1.txt"
			// comes back. path must end with a separator, and null means none is free or there is
			// no permission.
			for (int nameIndex = 0; nameIndex < 1000; nameIndex++) {
				if (nameIndex == 0){
					testPath = path + name + ".txt";
				} else {
					testPath = path + name + "-" + nameIndex + ".txt";
				}
				File file = new File(testPath);
				if (!file.exists()){
					return testPath;
				}
			}
		}
		return null;
	}

	public static boolean exportMacro(Context ctx, Macro m, String path) {
		boolean result = false;
		if (USBRemoteUtils.hasReadWritePermission()){
			initPath();
			// A copy is saved, since saving binds the macro to the file.
			Macro copy = new Macro();
			copy.setName(m.getName());
			copy.setActions(m.getActions());
			if (copy.saveToFile(path)){
				// Asks the media scanner to index the new file.
				ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
				result =  true;
			}
		}
		return result;
	}

	public static String getPathDisplayText(Context ctx, String path) {
		if (path.endsWith(DIR_APP_MEMORY_TEST)){
			return ctx.getString(R.string.macro_location_app_memory);
		}
		return path.substring(PATH_BASE.length());
	}

	public static boolean validateName(String name) {
		// trim is used only for the blank check, so a name like "  x " is still accepted.
		if ((name == null) || (name.trim().length() == 0)){
			return false;
		}
		char[] chars = name.toCharArray();
		String cmp;
		for (int i = 0; i < chars.length; i++){
			cmp = String.valueOf(chars[i]);
			// Each character is checked alone, so "my.macro" fails on the dot.
			if (NAME_FORBIDDEN_CHARS.contains(cmp)){
				return false;
			}
		}		
		return true;
	}

}
