package com.raldefen.apps.usbremote.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host's part: lets the real TabHost.TabSpec keep its indicator and content. */
@Implements(TabHost.TabSpec.class)
public class ShadowHostTabSpec {
}
