package com.raldefen.apps.usbremote.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host's part: an embedded activity's window sits in its parent's (so, as on Android, it has no
 * title bar of its own), and its finish() goes to its parent's finishFromChild.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
	@RealObject
	private Activity realObject;

	/**
	 * Runs in place of Activity.onCreate for every activity, embedded or not.
	 */
	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		if (getParent() != null) {
			// Without this, an embedded window would be laid out as a top window of its own.
			realObject.getWindow().setContainer(getParent().getWindow());
		}
		// @Direct calls the real Activity.onCreate, not this shadow, which would otherwise call
		// itself.
		reflector(ActivityOnCreate.class, realObject).onCreate(savedInstanceState);
	}

	@Override
	@Implementation
	protected void finish() {
		if (getParent() != null) {
			// Android's default finishFromChild calls the parent's own finish(), so closing an
			// embedded screen closes its group unless the group overrides it.
			getParent().finishFromChild(realObject);
		} else {
			super.finish();
		}
	}

	@ForType(Activity.class)
	interface ActivityOnCreate {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
