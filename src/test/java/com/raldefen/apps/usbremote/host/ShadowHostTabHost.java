package com.raldefen.apps.usbremote.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host's part: lets the real TabHost run, so a tab's content activity is started when the tab is selected. */
@Implements(TabHost.class)
public class ShadowHostTabHost extends ShadowViewGroup {
}
