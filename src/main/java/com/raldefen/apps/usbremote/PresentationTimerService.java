/*
 * Runs a foreground presentation timer that counts in tenths of a second, driven by a Handler
 * runnable that reposts itself every 100 ms. Commands arrive as intents through onStartCommand:
 * start reads mode and warning settings from extras, pause and resume flip the state, slide
 * actions change a slide counter and reset the per-slide time, and stop tears everything down. On
 * each tick the times advance while running, then updateTimerDisplay checks the one-shot warning,
 * formats total and slide strings, broadcasts them with ACTION_UPDATE and, about once per second,
 * refreshes the ongoing notification. Any incoming command resets an idle counter, and an hour
 * without one stops the service.
 */
package com.raldefen.apps.usbremote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;

public class PresentationTimerService extends Service {
	
	/**
	 * These states go out in the broadcast under KEY_STATE; pause and resume only move between
	 * PAUSED and RUNNING, so a stopped timer needs ACTION_START to run again.
	 */
	public final static int TIMER_STOPPED = 0;
	public final static int TIMER_PAUSED = 1;
	public final static int TIMER_RUNNING = 2;
	
	public static final String ACTION_START = "com.raldefen.apps.usbremote.PRESENTATION_START";
	public static final String ACTION_PAUSE = "com.raldefen.apps.usbremote.PRESENTATION_PAUSE";
	public static final String ACTION_RESUME = "com.raldefen.apps.usbremote.PRESENTATION_RESUME";
	public static final String ACTION_STOP = "com.raldefen.apps.usbremote.PRESENTATION_STOP";
	public static final String ACTION_UPDATE = "com.raldefen.apps.usbremote.PRESENTATION_UPDATE";
	
	public static final String ACTION_SLIDE_PREV = "com.raldefen.apps.usbremote.PRESENTATION_SLIDE_PREV";
	public static final String ACTION_SLIDE_NEXT = "com.raldefen.apps.usbremote.PRESENTATION_SLIDE_NEXT";
	public static final String ACTION_SLIDE_SET = "com.raldefen.apps.usbremote.PRESENTATION_SLIDE_SET";
	
	public static final String KEY_TEXT_SLIDE = "KEY_TEXT_SLIDE";
	public static final String KEY_TEXT_TOTAL = "KEY_TEXT_TOTAL";
	
	public static final String KEY_STATE = "KEY_STATE";
	public static final String KEY_WARNING = "KEY_WARNING";

	
	private boolean countDownMode;
	/**
	 * Warning threshold in tenths of a second; 0 means no warning was configured.
	 */
	private int warningTime;

	
	/**
	 * Elapsed or remaining time in tenths of a second; in count-down mode it keeps falling past
	 * zero and is then shown with a leading minus.
	 */
	private int totalTime;
	private int slideTime;
	private int slideCounter;
	/**
	 * Counts ticks since the last command reached onStartCommand; the timer itself never resets
	 * it.
	 */
	private int idleTime;
	private int state;
	
	/**
	 * Latched once the warning fires, so vibration and sound happen at most once per run until
	 * resetState clears it.
	 */
	private boolean warningTriggered;
	private boolean warningNotificationEnabled;
	
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	
	private Handler mHandler = new Handler();
    private Runnable timerTick = new Runnable() {
    	@Override
		public void run() {
        	// Rescheduling first keeps the 100 ms cadence; when stop() runs below, it removes this
        	// freshly posted callback, so the chain ends.
        	mHandler.postDelayed(this, 100);
        	idleTime++;
        	// 36000 ticks of 100 ms is 3600 seconds without any command.
        	if (idleTime > 10*60*60) { //stop if idle for 1 hour
        		stop();
        	} else {        	
	        	// While paused, ticks still run, so broadcasts and the idle timeout continue but
	        	// both times stay frozen.
	        	if (state == TIMER_RUNNING) {
	        		slideTime++;
	        		if (countDownMode) {
	        			totalTime--;
	        		} else {
	        			totalTime++;
	        		}
	        	}
	        	// The broadcast goes out on every tick, but the notification is rebuilt only every
	        	// tenth tick, roughly once per second.
	        	if (idleTime % 10 == 0) {
	        		updateTimerDisplay(true);
	        	} else {
	        		updateTimerDisplay(false);
	        	}
        	}
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	
	@Override
	public void onCreate() {
		super.onCreate();
    	mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		// Tapping the notification opens MainActivity with a tabName extra of "Presentation".
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("tabName", "Presentation");
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		mBuilder.setContentTitle(getString(R.string.presentation_notification_title));
		mBuilder.setContentIntent(pendingIntent);		
		

		// The notification's stop button delivers ACTION_STOP back to this service through
		// onStartCommand.
		Intent stopActionIntent = new Intent(this, PresentationTimerService.class);
		stopActionIntent.setAction(ACTION_STOP);
		PendingIntent stopActionPendingIntent = PendingIntent.getService(this, 0, stopActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(0, getString(R.string.presentation_notification_text_stop), stopActionPendingIntent);
		
		    		
		
		mBuilder.setContentText("Presentation timer");
		
		
		mBuilder.setSmallIcon(R.drawable.ic_notification_presentation);
		Notification notification = mBuilder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// Becomes foreground with placeholder text before any command is handled;
		// updateNotification later reuses the same id to replace it.
		startForeground(Const.NOTIFICATION_ID_PRESENTATION, notification);
	}
	
    @Override
    public void onDestroy() {
    	// Removing pending ticks keeps the runnable from running against a destroyed service.
    	mHandler.removeCallbacks(timerTick);
        mNotificationManager.cancel(Const.NOTIFICATION_ID_PRESENTATION);
        super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored; START_NOT_STICKY means the system does not recreate a killed
		// service unless start intents are pending.
		if (intent != null) {
			idleTime = 0;			
	        String action = intent.getAction();
	        Bundle b = intent.getExtras();

	        if (ACTION_START.equals(action)) {
	        	start(b);
	        } else if (ACTION_PAUSE.equals(action)) {
	        	// Pause and resume only change state; the next tick, within 100 ms, broadcasts the
	        	// new state.
	        	if (state == TIMER_RUNNING) {
	        		state = TIMER_PAUSED;
	        	}
	        } else if (ACTION_RESUME.equals(action)) {
	        	if (state == TIMER_PAUSED) {
	        		state = TIMER_RUNNING;
	        	}
	        } else if (ACTION_STOP.equals(action)) {
	        	stop();
	        } else if (ACTION_SLIDE_PREV.equals(action)) {
	        	movedToPreviousSlide();
	        } else if (ACTION_SLIDE_NEXT.equals(action)) {
	        	movedToNextSlide();
	        } else if (ACTION_SLIDE_SET.equals(action)) {
	        	movedToSlide(b);
	        }
		}
	    return START_NOT_STICKY;
	}
    
    public void movedToNextSlide() {
    	slideCounter++;
    	slideTime = 0;    	
    	updateTimerDisplay(true);    	
    }
    
    public void movedToPreviousSlide() {
		// The counter never drops below 1.
		if (slideCounter > 1) {
			slideCounter--;
		}
    	slideTime = 0;    	
    	updateTimerDisplay(true);  
    }
    
    public void movedToSlide(Bundle b) {
    	// The slide number is taken as given, with no lower bound.
    	slideCounter = b.getInt(PresentationActivity.KEY_SET_SLIDE);
    	slideTime = 0;    	
    	updateTimerDisplay(true);
    }
    
    
    
    private void resetState() {
    	state = TIMER_STOPPED;
    	totalTime = 0;
    	slideTime = 0;
    	slideCounter = 1;
    	countDownMode = false;
    	warningTime = 0;
    	warningTriggered = false;
    	warningNotificationEnabled = false;
    }
	
	private void start(Bundle data) {
		resetState();
		
    	if (data.getBoolean(PresentationActivity.KEY_COUNTDOWN_MODE)) {
    		countDownMode = true;
    		// Extras carry whole seconds, so 300 s becomes 3000 tenths.
    		totalTime = data.getInt(PresentationActivity.KEY_COUNTDOWN_TIME, 0) * 10;
    	}
    	int warningTenths;
    	warningTenths = data.getInt(PresentationActivity.KEY_WARNING_TIME, 0) * 10;
    	// A warning time of 0 leaves the warning off and the notify flag false.
    	if (warningTenths > 0) {
    		warningTime = warningTenths;
    		warningNotificationEnabled = data.getBoolean(PresentationActivity.KEY_NOTIFY, false);
    	} 
		// Clearing any pending tick first means a second start does not run two tick chains, which
		// would advance time twice per 100 ms.
		mHandler.removeCallbacks(timerTick);
		mHandler.postDelayed(timerTick, 100); 
		// State is set before the display update so the first broadcast already reports
		// TIMER_RUNNING.
		state = TIMER_RUNNING;		
		updateTimerDisplay(true);
	}
    
    private void stop() {
    	mHandler.removeCallbacks(timerTick);    
    	resetState();
    	// The broadcast carries TIMER_STOPPED and zeroed times; the notification is not rebuilt
    	// because stopForeground removes it.
    	updateTimerDisplay(false); //update UI on activity
    	stopForeground(true);
        stopSelf();
    }
    
	private void performTimeWarningNotification() {
		 Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		 v.vibrate(500);
		 try {
			 Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			 Ringtone r = RingtoneManager.getRingtone(this, notification);
			 // Any exception from ringtone lookup or playback is ignored, leaving just the
			 // vibration.
			 r.play();
		 } catch (Exception e) {}
	}
    
    private void updateTimerDisplay(boolean forceNotification) {
    	// In count-down mode the warning fires once remaining time drops below warningTime, or
    	// once it goes negative when warningTime is 0; count-up needs warningTime above 0, so a
    	// 600 s warning (6000 tenths) fires on the tick where the total reaches 6001.
    	if (!warningTriggered) {
    		boolean trigger = false;    		
    		if (countDownMode) {
    			if (totalTime < warningTime) {
    				trigger = true;
    			}
    		} else {
    			if (totalTime > warningTime) {
    				if (warningTime > 0) {
    					trigger = true;
    				}
    			}
    		}
    		if (trigger) {
    			warningTriggered = true;
    			if (warningNotificationEnabled) {
    				performTimeWarningNotification();    
    			}
    		}
    	}
    	
    	boolean negative = false;
    	// The sign is split off so the division and modulo below work on the magnitude.
    	int preTime = totalTime; //in 1/10 s;
        if (preTime < 0) {
        	negative = true;
        	preTime = -preTime;
        }
        int remaining;    	
    	int hoursTotal, minutesTotal, secondsTotal, deciSecondsTotal;    	
    	int minutesSlide, secondsSlide, deciSecondsSlide;
    	
    	// For 37255 tenths: 5 tenths, 3725 s gives 5 s, 62 min gives 2 min and 1 hour, shown as
    	// "1:02:05"; tenths are not part of the total string.
    	remaining = preTime;   
    	deciSecondsTotal = remaining % 10;
        remaining /= 10;
        secondsTotal = remaining % 60;
        remaining /= 60;
        minutesTotal = remaining % 60;
        hoursTotal = (remaining / 60) % 60;
		String totalTimeString;
		if (negative) {
			totalTimeString = "-";
		} else {
			totalTimeString = "";
		}
		totalTimeString += String.format("%01d:", hoursTotal);
		totalTimeString += String.format("%02d:", minutesTotal);
		totalTimeString += String.format("%02d", secondsTotal);
		
		// For 754 tenths the slide part reads "(01:15.4)"; slide minutes wrap at 60.
		preTime = slideTime;   
    	deciSecondsSlide = preTime % 10;
        preTime /= 10;
        secondsSlide = preTime % 60;
        preTime /= 60;
        minutesSlide = preTime % 60;
		
		String slideTimeString = getString(R.string.presentation_text_slide);
		slideTimeString += " " + slideCounter + " ";
		slideTimeString += String.format("(%02d:", minutesSlide);
		slideTimeString += String.format("%02d.", secondsSlide);
		slideTimeString += String.format("%01d)", deciSecondsSlide);
		
		
		Intent intent = new Intent();
		intent.putExtra(KEY_TEXT_TOTAL, totalTimeString);
		intent.putExtra(KEY_TEXT_SLIDE, slideTimeString);
		intent.putExtra(KEY_STATE, state);
		// The warning flag is only sent while the timer is not stopped.
		if (state != TIMER_STOPPED) {
			intent.putExtra(KEY_WARNING, warningTriggered);
		}
		
		intent.setAction(PresentationTimerService.ACTION_UPDATE);
        sendBroadcast(intent);
        
        
        if (forceNotification) {
        	updateNotification(totalTimeString);
        }
	}
    
	private void updateNotification(String totalTimeString) {
        // Shows slide number and total time, with a paused suffix; the foreground id makes it
        // replace the existing notification in place.
        String contentText = getString(R.string.presentation_notification_text_slide) + this.slideCounter + " " + getString(R.string.presentation_notification_text_time) + totalTimeString;
		if (state == TIMER_PAUSED) {
			contentText += " " + getString(R.string.presentation_notification_text_paused);
		}
		
		mBuilder.setContentText(contentText);
		mBuilder.setSmallIcon(R.drawable.ic_notification_presentation);
		Notification notification = mBuilder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(Const.NOTIFICATION_ID_PRESENTATION, notification);
	}
	
}
