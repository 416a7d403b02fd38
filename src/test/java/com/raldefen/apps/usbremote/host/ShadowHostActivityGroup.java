package com.raldefen.apps.usbremote.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host's part: lets the real ActivityGroup hand its lifecycle to its LocalActivityManager. */
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowHostActivity {
}
