/*
 * Holds three shared string keys for a macro's path, id and name.
 */
package com.raldefen.apps.usbremote.macro;

public abstract class MacroConst {
	
	public static final String EXTRA_MACRO_PATH = "EXTRA_MACRO_PATH";
	public static final String EXTRA_MACRO_ID = "EXTRA_MACRO_ID";
	public static final String EXTRA_MACRO_NAME = "EXTRA_MACRO_NAME";
	
}
