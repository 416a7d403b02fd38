/*
 * Drives the Presentation tab on a connected MainActivity and checks the HID key reports its
 * buttons send, the jump-to dialog's range check and stored slide number, and the presentation
 * timer. The timer test walks the whole cycle. The tab starts the setup screen for a result, and
 * that result is delivered back by hand. The tab then asks for PresentationTimerService with a
 * command intent. Each later tab action (next slide, pause, stop) reaches the service as one more
 * start command, run by hand with a rising startId. The state the tab and service share is read
 * back from the button text, the timer text and its colour, and the notification with id 3.
 */
package com.raldefen.apps.usbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Presentation tab (PresentationActivity), its timer setup screen and the timer service. */
public class PresentationTabTest extends AppTestBase {

	@Test
	public void previousAndNextSendArrows() {
		PresentationActivity p = connectedTab("Presentation");
		tap(p, R.id.buttonPresentationNextSlide);
		tap(p, R.id.buttonPresentationPrevSlide);
		// Each press is a report with the key followed by an all-released report. 0x4f and 0x50
		// are the HID usages for Right and Left Arrow, so Next is checked before Prev.
		assertEquals(Arrays.asList(keyReport(0, 0x4f), keyReport(0, 0), keyReport(0, 0x50), keyReport(0, 0)), reports());
		assertNull(shadowOf(app).getNextStartedService());	// no timer to tell
	}

	@Test
	public void actionMenuSendsTheChosenShortcut() {
		PresentationActivity p = connectedTab("Presentation");
		// Only items 1 and 2 of the action menu are exercised, each one from a freshly opened
		// menu.
		for (int item : new int[] {1, 2}) {
			tap(p, R.id.buttonPresentationAction);
			pick(item);
		}
		// Item 1 sends usage 0x13 with modifier 0x0c (left Alt plus left GUI in the HID modifier
		// byte). Item 2 sends F5 (0x3e) with left Ctrl (modifier 1).
		assertEquals(Arrays.asList(keyReport(0x0c, 0x13), keyReport(0, 0), keyReport(1, 0x3e), keyReport(0, 0)), reports());
	}

	@Test
	public void jumpToTypesTheSlideNumberAndKeepsIt() {
		PresentationActivity p = connectedTab("Presentation");
		tap(p, R.id.buttonPresentationJumpTo);
		AlertDialog d = shown();
		// With nothing stored yet, the dialog offers slide 1.
		assertEquals("1", dialogFields().get(0).getText().toString());
		type("1000");
		// 1000 is out of range: the positive button shows a toast and leaves the dialog open, so
		// the number can be corrected.
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.presentation_jump_to_out_of_range), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		type("12");
		pressButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertEquals(12, prefs().getInt("presentation_slide", 0));
		// The accepted 12 is typed digit by digit as usages 0x1e ('1') and 0x1f ('2'), then Enter
		// (0x28), each followed by a release.
		assertEquals(Arrays.asList(keyReport(0, 0x1e), keyReport(0, 0), keyReport(0, 0x1f), keyReport(0, 0), keyReport(0, 0x28), keyReport(0, 0)), reports());
	}

	@Test
	public void timerServiceCountsDownFollowsSlidesAndStopsFromItsNotification() {
		PresentationActivity p = connectedTab("Presentation");
		click(p, R.id.buttonPresentationStartTimer);
		IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		// The setup screen is only recorded as requested, so it is built here from the recorded
		// intent.
		PresentationTimerSetupActivity setup = Robolectric.buildActivity(PresentationTimerSetupActivity.class, asked.intent).setup().get();
		click(setup, R.id.radioButtonTimerSetupCountDown);
		TimePicker picker = (TimePicker) setup.findViewById(R.id.timePickerTimerSetupCountDownTime);
		picker.setHour(0);
		picker.setMinute(5);
		// The warning time is set equal to the countdown, 5 minutes, so the warning is already
		// active at the start; that is why the total shows red after one second.
		click(setup, R.id.checkBoxTimerSetupWarningTime);
		picker = (TimePicker) setup.findViewById(R.id.timePickerTimerSetupWarningTime);
		picker.setHour(0);
		picker.setMinute(5);
		click(setup, R.id.buttonTimerSetupStart);
		assertTrue(setup.isFinishing());
		// 0 hours and 5 minutes are stored as 300 seconds.
		assertEquals(300, prefs().getInt("presentation_countdown_time", 0));
		// Android hands the result to the tab's activity through MainActivity
		deliverResult(p, asked, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		Intent command = shadowOf(app).getNextStartedService();
		// The start request is only recorded, so the service is created and its first command run
		// here with startId 1.
		ServiceController<PresentationTimerService> service = Robolectric.buildService(PresentationTimerService.class, command).create();
		service.startCommand(0, 1);
		// One simulated second takes 300 s to 299 s, shown as 0:04:59.
		idleFor(1000);
		assertEquals(app.getString(R.string.presentation_button_pause), text(p, R.id.buttonPresentationStartTimer));
		assertEquals("0:04:59", text(p, R.id.textViewPresentationTimerTotal));
		assertEquals(Color.RED, ((TextView) p.findViewById(R.id.textViewPresentationTimerTotal)).getCurrentTextColor());

		tap(p, R.id.buttonPresentationNextSlide);
		// The Next tap asks for the service again with a new intent, which is passed on as start
		// command 2.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(3);
		// The slide counter has gone from 1 to 2, while the time still reads 0:04:59.
		assertEquals("Slide: 2 Time: 0:04:59", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		tap(p, R.id.buttonPresentationStartTimer);	// pause
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		// A further second passes while paused, yet both the tab and the notification keep
		// 0:04:59, and the notification gains "(paused)".
		idleFor(1000);
		assertEquals(app.getString(R.string.presentation_button_resume), text(p, R.id.buttonPresentationStartTimer));
		assertEquals("Slide: 2 Time: 0:04:59 (paused)", shadowOf(nm).getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The stop command is the intent saved in the first action of the notification read
		// earlier.
		Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		service.withIntent(stop).startCommand(0, 4);
		idle();
		// The service stops itself, but the notification is checked gone and the button back to
		// Start only after destroy() has run.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertNull(shadowOf(nm).getNotification(3));
		assertEquals(app.getString(R.string.presentation_button_start), text(p, R.id.buttonPresentationStartTimer));
	}

	@Test
	public void timerNotificationOpensTheAppOnThePresentationTab() {
		// Creating the service, with no start command, is enough to post notification 3.
		ServiceController<PresentationTimerService> service = Robolectric.buildService(PresentationTimerService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is used to build MainActivity, as a tap on the
		// notification would.
		Intent open = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
		service.destroy();
		main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// Pending tasks are run before the current tab is read.
		idle();
		assertEquals("Presentation", main.getTabHost().getCurrentTabTag());
	}
}
