// Replacement for com.raldefen.api.RaldeFenKeyboardListener, written from the app's calls.
package com.raldefen.api;

public interface RaldeFenKeyboardListener {
	/** The host's keyboard LEDs; called on the main thread. */
	void onLEDsChanged(boolean numLock, boolean capsLock, boolean scrollLock);
}
