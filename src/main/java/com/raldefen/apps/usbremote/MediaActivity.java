/*
 * Turns taps on a grid of media, power and shortcut buttons into reports sent through RaldeFen,
 * and copies most of them into MacroRecorder. Consumer usage codes pass through executeAction,
 * which checks readiness before sending. The Close and Full screen buttons send keyboard chords
 * chosen by two integer preferences that are re-read on every resume. manageUI enables or greys
 * the buttons from the connection state; it runs once on resume and again on each state callback
 * while the listener is registered. A "more" dialog offers extra preset codes or a typed custom
 * code, and both paths end in executeAction.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

/**
 * Screen of media, power and shortcut buttons sent through RaldeFen; registers for connection
 * state only while resumed.
 */
public class MediaActivity extends Activity implements RaldeFenStateListener {

	/**
	 * Kept as fields so manageUI can enable or disable each button after every state change.
	 */
	private ImageButton buttonPower, buttonSleep, buttonWakeup, buttonPrev, buttonPlay, buttonNext, buttonClose, buttonStop, buttonFullScreen, buttonVolDown, buttonMute, buttonVolUp;
	private Button buttonMediaMore;
	
	/**
	 * Preference-chosen variants: the value 1 picks the single-key chord, and any other value
	 * picks the ALT chord; that includes the default 0 and a failed parse.
	 */
	private int closeAction, fullscreenAction;
	/**
	 * Greyscale colour filter built from matrix in onCreate.
	 */
	ColorMatrixColorFilter filter;
	ColorMatrix matrix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);


		// Power, sleep and wakeup call RaldeFen directly, without the readiness check and macro
		// recording that executeAction adds.
		buttonPower = (ImageButton) findViewById(R.id.buttonPower);
		buttonPower.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RaldeFenConsumer.systemPowerDown();
			}
		});

		buttonSleep = (ImageButton) findViewById(R.id.buttonSleep);
		buttonSleep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RaldeFenConsumer.systemSleep();
			}
		});

		// manageUI ties this button's state to the host-suspended check rather than to readiness
		// like the others.
		buttonWakeup = (ImageButton) findViewById(R.id.buttonWakeup);
		buttonWakeup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RaldeFenHID.wakeUpUSBHost();
			}
		});
		
		buttonPrev = (ImageButton) findViewById(R.id.buttonPrev);
		buttonPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consumer usage code goes through executeAction, so it is sent and recorded only
				// when RaldeFen is ready, otherwise a toast is shown.
				executeAction(0xb6);
			}
		});
		
		buttonPlay = (ImageButton) findViewById(R.id.buttonPlay);
		buttonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAction(0xcd);
			}
		});
		
		buttonNext = (ImageButton) findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAction(0xb5);
			}
		});
		
		buttonClose = (ImageButton) findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chord is sent and recorded with the same modifier/key pair, so a macro
				// replay reproduces it; closeAction is loaded in onResume.
				switch (closeAction) {
				case 1:
					//close -> ESC
					RaldeFenKeyboard.pressAndRelease((byte)0, (byte)41);
					MacroRecorder.keyboardPressReleaseAction((byte)0, (byte)41);
					break;
				default:
					//close -> ALT+F4
					RaldeFenKeyboard.pressAndRelease((byte)4, (byte)61);
					MacroRecorder.keyboardPressReleaseAction((byte)4, (byte)61);
				}
			}
		});
		
		buttonStop = (ImageButton) findViewById(R.id.buttonStop);
		buttonStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAction(0xb7);
			}
		});
		
		buttonFullScreen = (ImageButton) findViewById(R.id.buttonFullScreen);
		buttonFullScreen.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Both variants use key 40 and differ only in modifier byte 4, which adds ALT;
				// fullscreenAction is loaded in onResume.
				switch (fullscreenAction) {
				case 1:
					//full screen -> ENTER
					RaldeFenKeyboard.pressAndRelease((byte)0, (byte)40);
					MacroRecorder.keyboardPressReleaseAction((byte)0, (byte)40);
					break;
				default:
					//full screen -> ALT+ENTER
					RaldeFenKeyboard.pressAndRelease((byte)4, (byte)40);
					MacroRecorder.keyboardPressReleaseAction((byte)4, (byte)40);
				}				
			}
		});
		
		buttonVolDown = (ImageButton) findViewById(R.id.buttonVolDown);
		buttonVolDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAction(0xea);
			}
		});
		
		buttonMute = (ImageButton) findViewById(R.id.buttonMute);
		buttonMute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAction(0xe2);
			}
		});
		
		buttonVolUp = (ImageButton) findViewById(R.id.buttonVolUp);
		buttonVolUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAction(0xe9);
			}
		});
		
		buttonMediaMore = (Button) findViewById(R.id.buttonMediaMore);
		buttonMediaMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectMediaActionDialog();
			}
		});
		

		// Saturation 0 turns colours into grey, and the filter wraps that matrix.
		matrix = new ColorMatrix();
		matrix.setSaturation(0);
		filter = new ColorMatrixColorFilter(matrix);
		TipsManager.showTip(TipsManager.TIP_MEDIA, this);
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Sets the shared static flag on every resume, as MouseActivity also does.
		SystemKeyboardSupport.canAutoEnableFullScreen = true;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Reset before parsing. If the first parse throws, both stay 0; if only the second throws,
		// closeAction keeps its parsed value and fullscreenAction stays 0.
		closeAction = 0;
		fullscreenAction = 0;
		
		try {
			// Stored as strings, so "1" parses to 1 and selects the ESC/ENTER variants;
			// non-numeric text throws and is caught below.
			closeAction = Integer.parseInt(sharedPref.getString("settings_media_close", "0"));
			fullscreenAction = Integer.parseInt(sharedPref.getString("settings_media_fullscreen", "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The listener is added before the current state is read, so a change between the two
		// calls still reaches manageUI through the callback.
		RaldeFenHID.addStateListener(this);
		manageUI(RaldeFenHID.getState());
	}
	
	@Override
	protected void onPause() {
		// Pairs with addStateListener in onResume, so state callbacks stop reaching this activity
		// once it is paused.
		RaldeFenHID.removeStateListener(this);
		super.onPause();
	}
	
	
	/**
	 * Only state 4 enables the action buttons; any other value, e.g. 3, leaves all of them
	 * disabled.
	 */
	private void manageUI(int state) {
		boolean enabled = false;
		//4: ready
		if (state == 4) {
			enabled = true;
		}

		// isConnected is checked first, so getHIDInfo is queried only with a link present; wakeup
		// is enabled only when that HID state is 3.
		if (!RaldeFenHID.isConnected()) {
			USBRemoteUtils.manageButtonState(buttonWakeup, false);
		} else {
			//3: USB host suspended
			if (RaldeFenHID.getHIDInfo().getState() == 3) {
				USBRemoteUtils.manageButtonState(buttonWakeup, true);				
			} else {
				USBRemoteUtils.manageButtonState(buttonWakeup, false);	
			}
		}

		USBRemoteUtils.manageButtonState(buttonPower, enabled);	
		USBRemoteUtils.manageButtonState(buttonSleep, enabled);
		
		USBRemoteUtils.manageButtonState(buttonPrev, enabled);
		USBRemoteUtils.manageButtonState(buttonPlay, enabled); 
		USBRemoteUtils.manageButtonState(buttonNext, enabled);
		USBRemoteUtils.manageButtonState(buttonClose, enabled);
		USBRemoteUtils.manageButtonState(buttonStop, enabled);
		USBRemoteUtils.manageButtonState(buttonFullScreen, enabled);
		USBRemoteUtils.manageButtonState(buttonVolDown, enabled);
		USBRemoteUtils.manageButtonState(buttonMute, enabled);
		USBRemoteUtils.manageButtonState(buttonVolUp, enabled);

		// The text button is toggled with setEnabled directly rather than through
		// manageButtonState.
		buttonMediaMore.setEnabled(enabled);
	}

	/**
	 * Callers pass the raw usage code, e.g. 0xe9 from the volume-up button; when the device is not
	 * ready nothing is sent or recorded.
	 */
	private void executeAction(int code) {
		if (RaldeFenHID.isReady()) {	
			RaldeFenConsumer.consumerAction(code);
			MacroRecorder.consumerAction(code);
		} else {
			Toast.makeText(MediaActivity.this, R.string.raldefen_not_connected, Toast.LENGTH_SHORT).show();
		}
	}

	private void showSelectMediaActionDialog() {
		// items and actionCodes are parallel arrays indexed by the dialog's which. Entry 0 has no
		// code and opens the custom dialog instead; e.g. which 3 sends 549.
		final CharSequence[] items = {"OTHER/CUSTOM", "HOME (browser/Android)", "BACK (browser/Android)", "FORWARD (browser)", "REFRESH (browser)", "SEARCH", "LAUNCH BROWSER", "LAUNCH EMAIL CLIENT", "LAUNCH CALCULATOR"};
		final int[] actionCodes = new int[] {0, 
				547, 				//home (browser/Android)
				548, 				//back (browser/Android)
				549,				//forward (browser)			
				551,				//refresh (browser)
				545,				//search
				406,				//launch browser
				394,				//launch email client
				402					//launch calculator
			};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.media_text_select_action);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if (which == 0) {
		    		showCustomCodeDialog();
		    	} else {
		    		executeAction(actionCodes[which]);
		    	}
		    }
		});
		builder.show();			
	}

	/**
	 * Asks for a numeric usage code and sends it through executeAction only if it lies in
	 * 0..65535.
	 */
	private void showCustomCodeDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.media_title_custom_code);
		
		TextView textViewInfo = new TextView(this);
		textViewInfo.setText(R.string.media_text_custom_code);
		
		final EditText editTextCode = new EditText(this);
		editTextCode.setText("0");
		editTextCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		
		//set layout for dialog:
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		lin.addView(textViewInfo);
		lin.addView(editTextCode);

		alert.setView(lin);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// -1 marks invalid input and survives when parsing fails (empty text or a number
				// too large for int). Values above 65535 also become -1, so "70000" shows the
				// invalid-code toast while "205" is sent.
				int code = -1;
				
				try {
					code = Integer.parseInt(editTextCode.getText().toString());
				} catch (Exception e) {
				}
				
				if (code > 65535) {
					code = -1;
				}
				
				if (code < 0) {
					Toast.makeText(MediaActivity.this, R.string.media_text_invalid_code, Toast.LENGTH_LONG).show();
				} else {
					executeAction(code);
				}
			}
		});

		// A null listener means Cancel only dismisses the dialog.
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();		
	}
	
}
