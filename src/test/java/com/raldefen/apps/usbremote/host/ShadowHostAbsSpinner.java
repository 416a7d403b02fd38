package com.raldefen.apps.usbremote.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Host's part: lets the real AbsSpinner select, as Android does: setSelection only selects, and the item-selected
 * listener is called after the next layout (Robolectric's own shadow calls it inside setSelection).
 */
@Implements(AbsSpinner.class)
public class ShadowHostAbsSpinner extends ShadowAdapterView {
}
