// Replacement for the class com.raldefen.api.basic.RaldeFenHID.getHIDInfo() returns, written from the app's calls.
package com.raldefen.api.hid;

public class HIDInfo {
	/** USB state of the host; 3 would be suspended, but the stand-in's host never sleeps. */
	public int getState() {
		return 0;
	}
}
