/*
 * Holds three distinct integer notification id constants in an abstract holder.
 */
package com.raldefen.apps.usbremote;

public abstract class Const {

	public static final int NOTIFICATION_ID_MACRO_RECORDER = 1;
	public static final int NOTIFICATION_ID_MACRO_SERVICE = 2;
	public static final int NOTIFICATION_ID_PRESENTATION = 3;
	
}
