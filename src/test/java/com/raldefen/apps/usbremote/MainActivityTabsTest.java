/*
 * Opens every tab of the started main window in turn. For each one it checks the activity class,
 * the parent and one key view that must be shown.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

/** Starts MainActivity through the host's part (robolectric.properties) and opens each tab. */
public class MainActivityTabsTest extends AppTestBase {

	@Test
	public void eachTabStartsItsActivityAndShowsItsScreen() {
		startMain();
		Object[][] tabs = {
				{"Settings", ConfigurationActivity.class, R.id.buttonShowKeyboard},
				{"Keyb", KeyboardActivity.class, R.id.buttonH},
				{"Mouse", MouseActivity.class, R.id.viewMousePad},
				{"Num", NumericalActivity.class, R.id.buttonNum7},
				{"Media", MediaActivity.class, R.id.buttonPlay},
				{"Text", TextActivity.class, R.id.editTextText},
				{"Presentation", PresentationActivity.class, R.id.buttonPresentationNextSlide},
				{"Macros", MacrosActivity.class, R.id.listViewMacros},
				{"Macro Panel", MacroPanelActivity.class, R.id.toggleButtonMacroPanelToggleMode},
		};
		// Each row holds the tab tag, the activity class expected and the id of a view its screen
		// must show.
		for (Object[] tab : tabs) {
			main.getTabHost().setCurrentTabByTag((String) tab[0]);
			idle();
			Activity parent = main;
			Activity child = main.getCurrentActivity();
			// A tab run through an ActivityStack hosts its screen one level down: the stack is the
			// parent, and its current activity is the screen.
			if (child instanceof ActivityStack) {
				parent = child;
				child = ((ActivityStack) child).getCurrentActivity();
			}
			assertNotNull(tab[0] + " starts no activity", child);
			assertEquals((String) tab[0], tab[1], child.getClass());
			assertSame(parent, child.getParent());
			View key = child.findViewById((Integer) tab[2]);
			assertNotNull(tab[0] + " lacks its screen", key);
			assertTrue(tab[0] + " screen not shown", key.isShown());
		}
	}
}
