/*
 * Runs remote-control requests, which arrive as intents, one at a time over the RaldeFen HID link,
 * and connects first when needed. onStartCommand wraps each intent in an ItemToExecute and appends
 * it to the shared items list. executeQueue takes the head item only while busy is false. Each
 * action ends in notifyCompleted, which is reached at once, when the remote keyboard buffer
 * empties, or when a macro's DONE broadcast arrives. notifyCompleted clears busy, answers Tasker
 * through lastIntent, and then starts the next item or schedules a disconnect.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.OnEmptyBufferListener;
import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.hid.HIDTransaction;
import com.raldefen.api.hid.KeyboardReport;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroDB;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.ParamsManager;
import com.raldefen.apps.usbremote.tasker.TaskerPlugin;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MacroService extends Service implements RaldeFenStateListener, OnEmptyBufferListener   {

	public static final String KEY_ACTION = "com.raldefen.apps.usbremote.ACTION";
	public static final String KEY_SOURCE = "com.raldefen.apps.usbremote.SOURCE";
	public static final String KEY_NOTIFY = "com.raldefen.apps.usbremote.NOTIFY";
	public static final String KEY_NAME = "com.raldefen.apps.usbremote.NAME";
	public static final String KEY_PARAM = "com.raldefen.apps.usbremote.PARAM";
	public static final String KEY_LAYOUT = "com.raldefen.apps.usbremote.LAYOUT";
	public static final String KEY_FLAGS = "com.raldefen.apps.usbremote.FLAGS";
	
	public static final String FLAG_DISCONNECT = "-d";
	
	public static final String ACTION_DUMMY = "DUMMY";
	public static final String ACTION_MACRO_FILE = "MACRO_FILE";
	public static final String ACTION_MACRO_DB = "MACRO_DB";
	public static final String ACTION_KEY = "KEY";
	public static final String ACTION_TYPE = "TYPE";
	public static final String ACTION_TYPE_ENTER = "TYPE_ENTER";
	public static final String ACTION_TYPE_CLIPBOARD = "TYPE_CLIPBOARD";
	public static final String ACTION_MEDIA = "MEDIA";
	public static final String ACTION_CONNECT = "CONNECT";
	public static final String ACTION_DISCONNECT = "DISCONNECT";
	
	
	/**
	 * Static so that ItemToExecute.execute can read the keyboard layout and typing speed; it is
	 * assigned in onCreate.
	 */
	private static SharedPreferences sharedPref;	
	
	/**
	 * FIFO of pending requests. Every access is synchronized on the list, because onStartCommand,
	 * state callbacks and completion callbacks all touch it.
	 */
	private ArrayList<ItemToExecute> items = new ArrayList<ItemToExecute>();
	
	/**
	 * True from the moment executeQueue starts an item until notifyCompleted runs, so at most one
	 * item drives the HID link at a time.
	 */
	private boolean busy;	
	/**
	 * Set by the DISCONNECT action and consumed by notifyCompleted once the queue is empty.
	 */
	private boolean disconnectWhenDone;
	/**
	 * Set by the "-d" flag. It only causes a disconnect when requestedConnection is also true.
	 */
	private static boolean widgetDisconnect;
	/**
	 * True when this service itself started the connection in onStartCommand.
	 */
	private static boolean requestedConnection;
	/**
	 * Intent that Tasker is answered on when the current item finishes; null when no notification
	 * was asked for.
	 */
	private static Intent lastIntent;
	
	private boolean receiverRegistered;	
	
	private MacroDB dbHelper;
	
	
	/**
	 * Registered only while a macro runs (see macroAction). The DONE broadcast is the only path
	 * from a finished macro to notifyCompleted.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
    	   @Override
    	   public void onReceive(Context context, Intent intent) {
	       String action = intent.getAction();	        
	       
	       if ("com.raldefen.apps.usbremote.macro.MacroExec.DONE".equals(action)) {
				if (RaldeFenHID.isReady()) {
					// All-zero keyboard and mouse reports release any keys or buttons the macro
					// left held. They are sent only while the link is ready.
					RaldeFenKeyboard.customReport((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
					RaldeFenMouse.customReport((byte)0, (byte)0, (byte)0, (byte)0);
				}
				
				// The flag is cleared so that onDestroy does not unregister the receiver a second
				// time.
				unregisterReceiver(notificationReceiver);	
				receiverRegistered = false;
				notifyCompleted(true);
				MacroExec.cleanUp();
	       } 
	       
	    }
	};
	
	/**
	 * Closes the current item. Tasker gets result -1 on success and 2 on failure, and lastIntent
	 * is cleared so that the signal goes out at most once.
	 */
	private void notifyCompleted(boolean success) {			
		boolean noMoreItems;
				
		if (lastIntent != null) {				
			if (success) {
				TaskerPlugin.Setting.signalFinish(this, lastIntent, -1, null);
			} else {
				TaskerPlugin.Setting.signalFinish(this, lastIntent, 2, null);
			}
			lastIntent = null;
		}

		noMoreItems = true;
		synchronized (items) {
			if (items.size() > 0) {
				noMoreItems = false;
			}				
		}
		// After a failure the queue waits only while the device is not ready.
		if (!success && !RaldeFenHID.isReady()) {
			noMoreItems = true;
		}
		
		
		// busy must be false before executeQueue runs, or executeQueue would return without
		// starting the next item.
		busy = false;		
		// Once the queue is empty, a DISCONNECT request disconnects whoever connected. The "-d"
		// flag disconnects only if this service requested the connection, and it resets both
		// flags.
		if (noMoreItems) {
			if (disconnectWhenDone) {
				disconnectWhenDone = false;
				disconnectTimer();
			}
			if (requestedConnection) {
				if (widgetDisconnect) {
					widgetDisconnect = false;
					requestedConnection = false;
					disconnectTimer();
				}				
			}
		} else {
			executeQueue();
		}
	}
	
	
	
	/**
	 * Calls disconnect one second later on a Timer thread, then cancels that timer so its thread
	 * ends.
	 */
	private void disconnectTimer() {
		final Timer timer = new Timer();				
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {				
				RaldeFenHID.disconnect();
				timer.cancel();
			}
		};			
		timer.schedule(timerTask, 1000);
	}
	
	
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Started service only; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		// Assigned first because queued items read it when they execute.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		super.onCreate();
		// Kept for the service's lifetime and removed in onDestroy.
		RaldeFenHID.addStateListener(this);
		
		NotificationCompat.Builder mBuilder;
	 
		mBuilder =  new NotificationCompat.Builder(this);	
		mBuilder.setContentTitle(getString(R.string.macro_service_notification_title));
		mBuilder.setContentText(getString(R.string.macro_service_notification_text));
		mBuilder.setSmallIcon(R.drawable.ic_notification_macro);
		Notification notification = mBuilder.build();		
		notification.flags = Notification.FLAG_ONGOING_EVENT;    
		// Runs in the foreground with an ongoing notification; state 0 removes it in
		// onStateChanged.
		startForeground(Const.NOTIFICATION_ID_MACRO_SERVICE, notification);	
	}	
	
	@Override
	public void onDestroy() {
		// Teardown errors are swallowed so that super.onDestroy always runs.
		try {
			if (receiverRegistered) {
				unregisterReceiver(notificationReceiver);
			}
			
			RaldeFenHID.removeStateListener(this);
			
			if (items != null) {
				items.clear();
			}
			
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}
		} catch (Exception e) {			
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);		
		//receive intent and execute it
		//if not connected -> connect and wait for onStateChanged event

		
		if (intent != null) {	
			int state = RaldeFenHID.getState();
			
			// States 0 and 1 connect. States 2 and 3 only queue and leave execution to the state-4
			// callback. State 4 runs at once, and any other state drops the intent.
			switch (state) {
				case 0:
				case 1:
					synchronized (items) {
						// A DUMMY item goes ahead of the request, so after connecting the host
						// first drains 45 empty reports before the real request is sent.
						Intent dummy = new Intent();
						dummy.putExtra(KEY_ACTION, ACTION_DUMMY);
						items.add(new ItemToExecute(dummy));
						items.add(new ItemToExecute(intent));
					}
					
					if ("tasker".equals(intent.getStringExtra(KEY_SOURCE)) && intent.getBooleanExtra(KEY_NOTIFY, false)) {
						// Stored now so that a failed connection (state 1 leading to
						// notifyCompleted(false)) still reports back to Tasker.
						lastIntent = intent;
					}
					requestedConnection = true;
					RaldeFenHID.connect(this.getApplication());
					break;
					
				case 2:
				case 3:
					synchronized (items) {								
						items.add(new ItemToExecute(intent));
					}				
					break;
					
				case 4:
					synchronized (items) {
						items.add(new ItemToExecute(intent));
					}
					executeQueue();
					break;
					
				default:					
					break;
			}
			
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onStateChanged(int newState) {
		switch (newState) {
			case 0:
				// State 0 ends the service and removes its notification.
				stopForeground(true);
				stopSelf();
				break;
				
			case 1:				
				// Error code 4097 gets its own message about the missing utility app; any other
				// failure shows a generic one.
				if (RaldeFenHID.getErrorCode() == 4097) {
					Toast.makeText(this, "RaldeFenUtility app is missing! (Get from Google Play)", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Connection failed", Toast.LENGTH_LONG).show();	
				}
				
				// Fails the current request. With the device not ready, notifyCompleted leaves the
				// rest of the queue waiting.
				notifyCompleted(false);		
				break;
				
			case 4:
				//execute delayed commands (if any)
				executeQueue();
				break;
				
			default:
				break;
		}		
	}

	private void executeQueue() {
		if (!busy) {
			ItemToExecute item = null;
			synchronized (items) {
				if (items.size() > 0) {
					item = items.get(0);
					items.remove(0);
				}	
			}
			if (item != null) {
				busy = true;
				// Every item is preceded by one empty key press, which is three zero reports.
				dummyKeyPresses(1);
				item.execute();
			}
		}		
	}
	
	/**
	 * Sends keys*3 all-zero keyboard reports in one transaction. For example, keys=15 gives 45
	 * reports.
	 */
	private void dummyKeyPresses(int keys) {
		HIDTransaction hid = new HIDTransaction();
		for (int i = 0; i < keys * 3; i++) {
			hid.addReport(new KeyboardReport((byte)0, (byte)0));
		}
		RaldeFenHID.addKeyboardTransaction(hid);	
	}
	
	
	
	@Override
	public void onLocalBufferEmpty(int interfaceId) {		
	}

	@Override
	public void onRemoteBufferEmpty(int interfaceId) {		
		// Only interface 0 counts. The listener is removed first so that later buffer-empty events
		// cannot complete the next item.
		if (interfaceId == 0) {			
			RaldeFenHID.removeBufferEmptyListener(this);
			notifyCompleted(true);
		}
	}
	
	
	/**
	 * An unparseable param falls back to consumer action code 0.
	 */
	private void mediaAction(String param) {
		int action = 0;
		try {
			action = Integer.parseInt(param);
		} catch (Exception e) {			
		}
		RaldeFenConsumer.consumerAction(action);
	}
	
	private void keyAction(String param) {
		// param is a shortcut string; KeyShortcutUtils derives the key and modifier bytes from it,
		// sent as one press and release.
		byte key = KeyShortcutUtils.getKey(param);
		byte mod = KeyShortcutUtils.getModifiers(param);			
	    RaldeFenKeyboard.pressAndRelease(mod, key);
	}
	
	private void dummyAction() {
		// Completion comes through onRemoteBufferEmpty once the 45 empty reports have drained.
		RaldeFenHID.addBufferEmptyListener(MacroService.this);		
		this.dummyKeyPresses(15);
	}
	
	private void typeAction(String param, KeyboardLayout keyboardLayout, boolean insertEnter) {
		// Added before typing so that the buffer cannot empty before the listener exists.
		RaldeFenHID.addBufferEmptyListener(MacroService.this);
		keyboardLayout.type(param);
		if (insertEnter) {
			// 40 = Enter key
			RaldeFenKeyboard.pressAndRelease((byte)0, (byte)40);
		}
	}
	
	/**
	 * For a file, param goes to the Macro constructor. For the database, it must parse as a long
	 * id, or the exception fails the item. Any exception ends in notifyCompleted(false).
	 */
	private void macroAction(String param, KeyboardLayout keyboardLayout, int typingSpeed, boolean fromFile) {
		Macro mMacro;		
		
		try {
			if (fromFile) {
				mMacro = new Macro(param);		
				ParamsManager.load(this);
				if (mMacro.preloadFromFile()) {
					mMacro.loadFromFile(true);
				} else {
					mMacro = null;
				}
				
			} else {
				long macroId = Long.parseLong(param);			
				dbHelper = MacroDB.getInstance(this);
				mMacro = dbHelper.fetchMacroToRun(macroId);				
			}	
			// A non-null log means the macro could not be prepared. It is shown as a toast and
			// treated as a failure.
			if ((mMacro != null) && (mMacro.getLog() != null)) {
				Toast.makeText(MacroService.this, "USB Remote Macro Error: " + mMacro.getLog(), Toast.LENGTH_LONG).show();
				mMacro = null;					
			}

			if (mMacro != null) {
				IntentFilter iFilter = new IntentFilter();
		    	iFilter.addAction("com.raldefen.apps.usbremote.macro.MacroExec.DONE");
		    	receiverRegistered = true;
		    	registerReceiver(notificationReceiver, iFilter);	    		
		    	// Completion arrives later through the DONE broadcast handled by
		    	// notificationReceiver.
		    	MacroExec.execute(this, mMacro, keyboardLayout, typingSpeed, true);	
		    	
			} else {
				notifyCompleted(false);
			}
		} catch (Exception e) {
			notifyCompleted(false);
		}	
	}
	
	

	
	/**
	 * One queued request. Its extras are read once, when the item is created.
	 */
	private class ItemToExecute {		
		public Intent mIntent;
		public Bundle mBundle;
		ItemToExecute(Intent intent) {			
			mIntent = intent;
			if (intent != null) {
				mBundle = intent.getExtras();	
			}
		}

		@SuppressLint("NewApi")
		public void execute() {
			// Items run only in state 4. Otherwise the item fails and is not requeued.
			if (RaldeFenHID.getState() == 4) {
				if (mBundle != null) {
					String action = mBundle.getString(KEY_ACTION);
					String param = mBundle.getString(KEY_PARAM);
					String flags = mBundle.getString(KEY_FLAGS);
					String source = mBundle.getString(KEY_SOURCE);
					
					// Replaced for each item, so only the running item's Tasker request gets
					// answered.
					if ("tasker".equals(source) && mBundle.getBoolean(KEY_NOTIFY)) {
						lastIntent = mIntent;
					} else {
						lastIntent = null;
					}						
					
					
					if (FLAG_DISCONNECT.equals(flags)) {
						widgetDisconnect = true;
					}
					
					KeyboardLayout keyboardLayout = USBRemoteUtils.getKeyboardLayout(sharedPref);
					int typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
					
					// DUMMY and the TYPE actions finish via onRemoteBufferEmpty, and the macro
					// actions via the DONE broadcast. MEDIA, KEY, CONNECT and DISCONNECT finish
					// immediately, and an unknown action fails.
					if (ACTION_DUMMY.equals(action)) {
						System.out.println("dummy action");
						dummyAction();						
					}  else if (ACTION_MEDIA.equals(action)) {
						mediaAction(param);
						notifyCompleted(true);
					} else if (ACTION_KEY.equals(action)) {
						keyAction(param);
						notifyCompleted(true);
					} else if (ACTION_TYPE.equals(action)) {
						typeAction(param, keyboardLayout, false);
					} else if (ACTION_TYPE_ENTER.equals(action)) {
						typeAction(param, keyboardLayout, true);
					} else if (ACTION_TYPE_CLIPBOARD.equals(action)) {
						// If the clipboard is empty or holds no text, an empty string is typed.
						String text = "";
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) MacroService.this.getSystemService(Context.CLIPBOARD_SERVICE);
							if (clipboard.getText() != null) {
								text = clipboard.getText().toString();
							}
						} else {
							android.content.ClipboardManager myClipBoard = (android.content.ClipboardManager) MacroService.this.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData primaryClipData = myClipBoard.getPrimaryClip();
							// Only a plain-text primary clip is used, and only its first item.
							if (primaryClipData != null && primaryClipData.getDescription().hasMimeType("text/plain")) {
								text = primaryClipData.getItemAt(0).getText().toString();		    										
							}
						}
						typeAction(text, keyboardLayout, false);						
					} else if (ACTION_MACRO_FILE.equals(action)) {
						macroAction(param, keyboardLayout, typingSpeed, true);
					} else if (ACTION_MACRO_DB.equals(action)) {
						macroAction(param, keyboardLayout, typingSpeed, false);															
					} else if (ACTION_CONNECT.equals(action)) {
						notifyCompleted(true);
					} else if (ACTION_DISCONNECT.equals(action)) {
						// The disconnect waits until notifyCompleted finds the queue empty.
						disconnectWhenDone = true;
						notifyCompleted(true);												
					} else {
						notifyCompleted(false);
					}					
				} else {
					notifyCompleted(false);
				}				
			} else {
				notifyCompleted(false);
			}
		}
	}

}
