package com.raldefen.apps.usbremote.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host's part: Robolectric gives a window's visible display frame as the display's size; as on a phone, the
 * soft keyboard takes the lower part of it while it shows.
 */
@Implements(Display.class)
public class ShadowHostDisplay extends ShadowDisplay {
	/** The soft keyboard's height in px. */
	private static final int KEYBOARD_HEIGHT = 360;

	@RealObject
	private Display display;

	@Implementation
	protected void getRectSize(Rect outSize) {
		// Reads the real size, not this shadow, which would call itself.
		reflector(DisplayGetRectSize.class, display).getRectSize(outSize);
		if (shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class)).isSoftInputVisible()) {
			// For example, a frame whose bottom is 800 becomes 440 while the keyboard shows.
			outSize.bottom -= KEYBOARD_HEIGHT;
		}
	}

	@ForType(Display.class)
	interface DisplayGetRectSize {
		@Direct
		void getRectSize(Rect outSize);
	}
}
