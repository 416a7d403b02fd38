package com.raldefen.apps.usbremote.host;

import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Host's part: as on a phone, the app's windows are laid out again when the soft keyboard shows or hides. */
@Implements(InputMethodManager.class)
public class ShadowHostInputMethodManager extends ShadowInputMethodManager {
	@Override
	@Implementation
	protected void toggleSoftInput(int showFlags, int hideFlags) {
		super.toggleSoftInput(showFlags, hideFlags);
		// Every root is laid out again, so views that size themselves from the display frame (see
		// ShadowHostDisplay) pick up the keyboard's height.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			windows.getRootView(name).requestLayout();
		}
	}
}
