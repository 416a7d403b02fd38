package com.raldefen.apps.usbremote.macro;

/**
 * One entry of the macro browser: a folder, the ".." entry, the app memory link, or a macro stored
 * in app memory or in a file.
 */
public class MacroListItem {
	private String mDirName;
	private boolean mUpOneLevel;
	private boolean mAppMemoryLink;
	private Macro mMacro;
	private boolean mStoredInInternalMemory;

	/**
	 * For folders, ".." and the app memory link; with no macro, isDirectory is true for all three.
	 */
	public MacroListItem(String dirName, boolean isUpOneLevel, boolean isAppMemoryLink) {
		mDirName = dirName;
		mUpOneLevel = isUpOneLevel;
		mAppMemoryLink = isAppMemoryLink;
	}

	public MacroListItem(Macro macro, boolean storedInInternalMemory) {
		mMacro = macro;
		mStoredInInternalMemory = storedInInternalMemory;
	}

	public boolean isDirectory() {
		return (mMacro == null);
	}

	public boolean isUpOneLevelDirectory() {
		return mUpOneLevel;
	}

	public boolean isAppMemoryLink() {
		return mAppMemoryLink;
	}

	/**
	 * Returns the path this entry leads to from currentPath; every path ends with "/".
	 */
	public String getDirPath(String currentPath) {
		// With no other "/" before the trailing one, the result is an empty string.
		if (mUpOneLevel) {
			// Drops the last folder name, so ".../Macros/@app/" gives ".../Macros/".
			String path = currentPath.substring(0, currentPath.length() - 1);
			return path.substring(0, path.lastIndexOf('/') + 1);
		} else if (mAppMemoryLink) {
			return currentPath + MacroDataManager.DIR_APP_MEMORY_TEST;
		}
		// Example: "Macros/" with "work" gives "Macros/work/".
		return currentPath + mDirName + "/";
	}

	public String getDirName() {
		return mDirName;
	}

	public Macro getMacro() {
		return mMacro;
	}

	public boolean isStoredInInternalMemory() {
		return mStoredInInternalMemory;
	}
}
