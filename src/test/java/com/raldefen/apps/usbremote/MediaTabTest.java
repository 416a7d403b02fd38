package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Media tab (MediaActivity). */
public class MediaTabTest extends AppTestBase {

	private static List<String> consumer(int... codes) {
		List<String> l = new ArrayList<String>();
		for (int c : codes) {
			l.add(String.format("HID consumer %04x", c));
			l.add("HID consumer 0000");
		}
		return l;
	}

	private MediaActivity mediaTab() {
		connect();
		return tab("Media");
	}

	private void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** Picks an item of the More list; item 0 opens the custom code dialog, which gets the code and OK. */
	private static void more(MediaActivity m, int item, String code) {
		tap(m, R.id.buttonMediaMore);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		idle();
		if (code != null) {
			AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) ((LinearLayout) shadowOf(custom).getView()).getChildAt(1)).setText(code);
			custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	@Test
	public void mediaKeysSendConsumerCodesOnlyWhenConnected() {
		MediaActivity m = tab("Media");
		assertFalse(m.findViewById(R.id.buttonPlay).isEnabled());
		click(m, R.id.buttonPlay);	// a click that gets through anyway is refused
		assertEquals(app.getString(R.string.raldefen_not_connected), ShadowToast.getTextOfLatestToast());
		connect();
		for (int id : new int[] {R.id.buttonPrev, R.id.buttonPlay, R.id.buttonNext, R.id.buttonStop, R.id.buttonVolDown, R.id.buttonMute, R.id.buttonVolUp}) {
			tap(m, id);
		}
		assertEquals(consumer(0xb6, 0xcd, 0xb5, 0xb7, 0xea, 0xe2, 0xe9), reports());
	}

	@Test
	public void powerAndSleepGoOutAndWakeStaysOffWhileTheHostIsAwake() {
		MediaActivity m = mediaTab();
		tap(m, R.id.buttonPower);
		tap(m, R.id.buttonSleep);
		assertFalse(m.findViewById(R.id.buttonWakeup).isEnabled());
		assertEquals(Arrays.asList("HID system power", "HID system sleep"), reports());
	}

	@Test
	public void closePlayerFollowsItsSetting() {
		MediaActivity m = mediaTab();
		tap(m, R.id.buttonClose);
		assertEquals(Arrays.asList(keyReport(4, 0x3d), keyReport(0, 0)), reports());
		setPref("settings_media_close", "1");
		tab("Mouse");
		tab("Media");
		tap(m, R.id.buttonClose);
		assertEquals(Arrays.asList(keyReport(0, 0x29), keyReport(0, 0)), reports());
	}

	@Test
	public void fullScreenFollowsItsSetting() {
		MediaActivity m = mediaTab();
		tap(m, R.id.buttonFullScreen);
		assertEquals(Arrays.asList(keyReport(4, 0x28), keyReport(0, 0)), reports());
		setPref("settings_media_fullscreen", "1");
		tab("Mouse");
		tab("Media");
		tap(m, R.id.buttonFullScreen);
		assertEquals(Arrays.asList(keyReport(0, 0x28), keyReport(0, 0)), reports());
	}

	@Test
	public void moreListSendsItsActionsAndACustomCode() {
		MediaActivity m = mediaTab();
		more(m, 8, null);	// launch calculator
		more(m, 0, "400");
		assertEquals(consumer(0x192, 400), reports());
		more(m, 0, "70000");
		assertEquals(app.getString(R.string.media_text_invalid_code), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), reports());
	}
}
