package com.raldefen.apps.usbremote.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host's part: lets the real TabActivity set up its TabHost. */
@Implements(TabActivity.class)
public class ShadowHostTabActivity extends ShadowHostActivity {
}
