// Replacement for com.raldefen.api.RaldeFenStateListener, written from the app's calls.
package com.raldefen.api;

public interface RaldeFenStateListener {
	/** 0 idle, 1 error, 2 connecting, 3 connected but not ready, 4 ready; called on the main thread. */
	void onStateChanged(int state);
}
