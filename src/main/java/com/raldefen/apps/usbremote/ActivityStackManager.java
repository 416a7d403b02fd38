/*
 * Holds the parallel intent and id stacks that ActivityStack shares statically.
 */
package com.raldefen.apps.usbremote;

import android.content.Intent;

import java.util.Stack;

public class ActivityStackManager {
	public static Stack<Intent> macroStackIntent; 
	public static Stack<String> macroStackId;
}
