/*
 * Exercises the Media tab. Buttons are refused while disconnected, and each media key sends its
 * HID consumer usage. Power and sleep toggle the wake button, two buttons switch their shortcut by
 * setting, and the More list sends listed actions or a typed custom code.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Media tab (MediaActivity). */
public class MediaTabTest extends AppTestBase {

	/** Picks an item of the More list; item 0 opens the custom code dialog, which gets the code and OK. */
	private static void more(MediaActivity m, int item, String code) {
		tap(m, R.id.buttonMediaMore);
		pick(item);
		if (code != null) {
			type(code);
			pressButton(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Test
	public void mediaKeysSendConsumerCodesOnlyWhenConnected() {
		MediaActivity m = tab("Media");
		assertFalse(m.findViewById(R.id.buttonPlay).isEnabled());
		click(m, R.id.buttonPlay);	// a click that gets through anyway is refused
		assertEquals(app.getString(R.string.raldefen_not_connected), ShadowToast.getTextOfLatestToast());
		connect();
		// As HID consumer usages these are previous track b6, play/pause cd, next b5, stop b7,
		// volume down ea, mute e2 and volume up e9, in button order.
		for (int id : new int[] {R.id.buttonPrev, R.id.buttonPlay, R.id.buttonNext, R.id.buttonStop, R.id.buttonVolDown, R.id.buttonMute, R.id.buttonVolUp}) {
			tap(m, id);
		}
		assertEquals(consumer(0xb6, 0xcd, 0xb5, 0xb7, 0xea, 0xe2, 0xe9), reports());
	}

	@Test
	public void powerAndSleepGoOutAndWakeWakesTheSleepingPc() {
		MediaActivity m = connectedTab("Media");
		tap(m, R.id.buttonPower);
		// Wakeup stays disabled until sleep is sent, and while asleep the media keys are disabled.
		assertFalse(m.findViewById(R.id.buttonWakeup).isEnabled());
		tap(m, R.id.buttonSleep);
		assertEquals(Arrays.asList("HID system power", "HID system sleep"), reports());
		assertTrue(m.findViewById(R.id.buttonWakeup).isEnabled());
		assertFalse(m.findViewById(R.id.buttonPlay).isEnabled());
		tap(m, R.id.buttonWakeup);
		assertEquals(Arrays.asList("HID wake"), reports());
		assertFalse(m.findViewById(R.id.buttonWakeup).isEnabled());
		assertTrue(m.findViewById(R.id.buttonPlay).isEnabled());
	}

	/** The button sends the first key, and the second once its setting is "1" and the tab is shown again. */
	private void buttonFollowsItsSetting(int button, String setting, String firstKey, String secondKey) {
		MediaActivity m = connectedTab("Media");
		// The setting is read when the tab is shown, so the test switches to Mouse and back before
		// the second tap.
		tap(m, button);
		assertEquals(Arrays.asList(firstKey, keyReport(0, 0)), reports());
		setPref(setting, "1");
		tab("Mouse");
		tab("Media");
		tap(m, button);
		assertEquals(Arrays.asList(secondKey, keyReport(0, 0)), reports());
	}

	@Test
	public void closePlayerFollowsItsSetting() {
		// The default is left Alt (4) with F4 (3d); with the setting, Escape (29).
		buttonFollowsItsSetting(R.id.buttonClose, "settings_media_close", keyReport(4, 0x3d), keyReport(0, 0x29));
	}

	@Test
	public void fullScreenFollowsItsSetting() {
		// The default is left Alt with Enter (28); with the setting, Enter alone.
		buttonFollowsItsSetting(R.id.buttonFullScreen, "settings_media_fullscreen", keyReport(4, 0x28), keyReport(0, 0x28));
	}

	@Test
	public void moreListSendsItsActionsAndACustomCode() {
		MediaActivity m = connectedTab("Media");
		more(m, 8, null);	// launch calculator
		more(m, 0, "400");
		// The calculator item sends 0x192, then custom code 400 is sent as typed.
		assertEquals(consumer(0x192, 400), reports());
		more(m, 0, "70000");
		// 70000 is refused with a toast, and nothing is sent.
		assertEquals(app.getString(R.string.media_text_invalid_code), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), reports());
	}
}
