// Replacement for the class com.raldefen.api.basic.RaldeFenHID.getHIDInfo() returns, written from the app's calls.
package com.raldefen.api.hid;

public class HIDInfo {
	/** Set by the stand-in's RaldeFenHID: 3 while the PC sleeps (its USB host suspended), else 0. */
	public int state;

	/** USB state of the host; 3 is suspended. */
	public int getState() {
		return state;
	}
}
