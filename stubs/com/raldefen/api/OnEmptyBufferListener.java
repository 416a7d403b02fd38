// Replacement for com.raldefen.api.OnEmptyBufferListener, written from the app's calls.
package com.raldefen.api;

/** Interface id 0 is the keyboard; called on the main thread. */
public interface OnEmptyBufferListener {
	void onLocalBufferEmpty(int interfaceId);
	void onRemoteBufferEmpty(int interfaceId);
}
