/*
 * Carries one of the listed integer codes so callers can tell why a macro failed to load, such as
 * storage access, a missing file, or a database load.
 */
package com.raldefen.apps.usbremote.utils;

public class MacroLoadingException extends Exception {
	
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_STORAGE_ACCESS = 1;
	public static final int ERROR_MISSING_FILE = 2;
	public static final int ERROR_DB_LOADING = 4;

    private static final long serialVersionUID = 1L;
    private int mErrorCode;
	
	public MacroLoadingException(int errorCode) {
		super();
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}	
}
