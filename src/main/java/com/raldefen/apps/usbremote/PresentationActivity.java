/*
 * Drives a presentation on a USB-connected host by sending keyboard HID key presses for slide
 * navigation, jumping to a slide and starting or ending a slideshow, and shows a timer that
 * PresentationTimerService runs. Each key goes through press(), which sends it and also records it
 * with MacroRecorder. The slide buttons also notify the timer service through startService
 * intents. The service reports back with ACTION_UPDATE broadcasts, which the inner receiver turns
 * into label text, a warning color and timerState. onResume registers the HID state listener and
 * the broadcast receiver and reloads the keyboard settings and mouse pad, and onPause undoes both
 * registrations.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.utils.DialogUtils;

public class PresentationActivity extends Activity implements RaldeFenStateListener {
	
	public final static String KEY_COUNTDOWN_TIME = "presentation_countdown_time";
	public final static String KEY_WARNING_TIME = "presentation_warning_time";
	public final static String KEY_NOTIFY = "presentation_notify";
	public final static String KEY_COUNTDOWN_MODE = "presentation_countdown_mode";
	/**
	 * Serves two purposes: it is the preference key for the last slide entered in the jump dialog,
	 * and it is the extra key that carries the slide number to the timer service.
	 */
	public final static String KEY_SET_SLIDE = "presentation_slide";
	
	/**
	 * onActivityResult matches this code to tell the timer setup result apart from other results.
	 */
	private final static int REQUEST_CODE_TIMER_SETUP = 1;

	private Button buttonPrevSlide, buttonNextSlide, buttonPresentationAction, buttonPresentationJumpTo;
	
	
	private boolean showMouse;
	private KeyboardLayout layout;
	private int typingSpeed;
	private MouseSupport mMouse;
	
	private View buttonKeyboardMouseL, buttonKeyboardMouseM, buttonKeyboardMouseR, viewKeyboardMousePad, viewKeyboardMouseScroll;
	private ImageView viewKeyboardMouseConfigure;
	private View relativeLayoutPresentationMouse;
	
    /**
     * Created once and reused, it is registered in every onResume and unregistered in every
     * onPause, so timer updates only reach the views while the activity is resumed.
     */
    private PresentationTimerUpdateBroadcastReceiver presentationTimerUpdateBroadcastReceiver = new PresentationTimerUpdateBroadcastReceiver();
    private TextView textViewTimerTotal, textViewTimerSlide;
    private Button buttonTimerStart, buttonTimerReset;
    /**
     * Mirrors the service's last reported state and decides what the start button does and whether
     * slide changes are forwarded to the service.
     */
    private int timerState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presentation);
		
		buttonPrevSlide = (Button) findViewById(R.id.buttonPresentationPrevSlide);
		buttonPrevSlide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				press((byte) 80, (byte) 0); //left arrow
				servicePrevSlide();
			}
		});
		buttonNextSlide = (Button) findViewById(R.id.buttonPresentationNextSlide);
		buttonNextSlide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				press((byte) 79, (byte) 0); //right arrow
				serviceNextSlide();
			}
		});
		buttonPresentationAction = (Button) findViewById(R.id.buttonPresentationAction);
		buttonPresentationAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionMenu();
			}
		});
		buttonPresentationJumpTo = (Button) findViewById(R.id.buttonPresentationJumpTo);
		buttonPresentationJumpTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJumpToMenu();
			}
		});
		
		buttonKeyboardMouseL = findViewById(R.id.buttonPresentationMouseL);
		buttonKeyboardMouseM = findViewById(R.id.buttonPresentationMouseM);
		buttonKeyboardMouseR = findViewById(R.id.buttonPresentationMouseR);
		viewKeyboardMousePad = findViewById(R.id.viewPresentationMousePad);
		viewKeyboardMouseScroll = findViewById(R.id.viewPresentationMouseScroll);
		viewKeyboardMouseConfigure = (ImageView) findViewById(R.id.viewPresentationMouseConfigure);
		relativeLayoutPresentationMouse = findViewById(R.id.relativeLayoutPresentationMouse);
		
		textViewTimerTotal = (TextView) findViewById(R.id.textViewPresentationTimerTotal);
		textViewTimerSlide = (TextView) findViewById(R.id.textViewPresentationTimerSlide);
		buttonTimerStart = (Button) findViewById(R.id.buttonPresentationStartTimer);
		buttonTimerStart.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// When the timer is stopped, the first tap opens the setup screen, and the timer
				// starts later in onActivityResult. In any other known state the tap toggles
				// between pause and resume.
				if (timerState == PresentationTimerService.TIMER_STOPPED) {
					Intent intent = new Intent(PresentationActivity.this, PresentationTimerSetupActivity.class);
					startActivityForResult(intent, REQUEST_CODE_TIMER_SETUP);
				} else {
					if (timerState == PresentationTimerService.TIMER_PAUSED) {
						serviceResume();
					} else if (timerState == PresentationTimerService.TIMER_RUNNING) {
						servicePause();
					}
				}
			}
		});
		buttonTimerReset = (Button) findViewById(R.id.buttonPresentationResetTimer);
		buttonTimerReset.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// This button can only be tapped while the timer is paused, because setTimerState
				// enables it only in that state.
				serviceStop();
			}
		});
		
		TipsManager.showTip(TipsManager.TIP_PRESENTATION, this);
		
	}
	
	/**
	 * Views change only when the state really changes. A value that matches none of the three
	 * constants, such as -1, is stored but leaves the views as they were.
	 */
	private void setTimerState(int newState) {
		if (newState != timerState) {
			timerState = newState;
			if (timerState == PresentationTimerService.TIMER_STOPPED) {
				textViewTimerTotal.setText(getString(R.string.presentation_text_total_time));
				textViewTimerSlide.setText(" ");
				textViewTimerTotal.setTextColor(Color.BLACK);
				buttonTimerStart.setText(getString(R.string.presentation_button_start));
				buttonTimerReset.setEnabled(false);
			}
			if (timerState == PresentationTimerService.TIMER_PAUSED) {
				buttonTimerStart.setText(getString(R.string.presentation_button_resume));
				buttonTimerReset.setEnabled(true);
			}
			if (timerState == PresentationTimerService.TIMER_RUNNING) {
				buttonTimerStart.setText(getString(R.string.presentation_button_pause));
				buttonTimerReset.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TIMER_SETUP && resultCode == RESULT_OK) {
			// The extras returned by the setup activity are passed unchanged as the extras of the
			// start intent.
			serviceStart(data.getExtras());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void showJumpToMenu() {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Fills the field with the last slide entered, or 1 if none has been saved.
		final int slide = sharedPref.getInt(KEY_SET_SLIDE, 1);
		
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final ScrollView scrollView = new ScrollView(this);
		
		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		//title
		dialog.setTitle(R.string.presentation_button_jump_to);
		DialogUtils.addTextView(this, linearLayout, R.string.presentation_jump_to_text);
		final EditText editText = DialogUtils.addNumberEditText(this, linearLayout, slide, false);
		DialogUtils.addTextView(this, linearLayout, R.string.presentation_jump_to_info);
		
		scrollView.addView(linearLayout);
		dialog.setView(scrollView);
		
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.ok, null); // will be set again to prevent auto close
	
		final AlertDialog alertDialog = dialog.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The positive button gets a new listener after the dialog is shown, so a tap does
				// not close the dialog by itself; only a valid number calls dismiss.
				Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {						
						try {
							String text = editText.getText().toString();
							// Empty or non-numeric text throws NumberFormatException, which the
							// empty catch ignores, so the dialog stays open with no message.
							int slide = Integer.valueOf(text);
							
							// Only 1 to 999 is accepted. For example, "12" is saved as 12, the
							// characters "1" and "2" are typed, then Enter is pressed, and the
							// service is told about slide 12.
							if ((slide > 0) && (slide < 1000)) {
								//save
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putInt(KEY_SET_SLIDE, slide);
								editor.apply();
								
								//type
								layout.type(text, typingSpeed);
								MacroRecorder.stringAction(text, (byte) 0);
								press((byte) 40, (byte) 0); //enter
								// Forwarded only while the timer is not stopped, like the other
								// slide notifications.
								serviceSetSlide(slide);
										
								alertDialog.dismiss();
							} else {
								Toast.makeText(PresentationActivity.this, R.string.presentation_jump_to_out_of_range, Toast.LENGTH_SHORT).show();
							}		
						} catch (Exception e) {
						}
					}
				});
			}
		});
		alertDialog.show();
	}

	
	private void showActionMenu() {
		// The order of these entries must match the case indexes in the click handler below.
		final CharSequence[] options = {	getString(R.string.presentation_action_start_powerpoint_impress),
											getString(R.string.presentation_action_start_keynote),
											getString(R.string.presentation_action_start_google),
											getString(R.string.presentation_action_finish),
											getString(R.string.presentation_action_enter)
										};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.presentation_button_action);
		dialog.setItems(options, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: press((byte) 62, (byte) 0); //F5
							break;
					case 1: press((byte) 19, (byte) 12); //GUI + Alt + P
							break;
					case 2: press((byte) 62, (byte) 1); //Ctrl + F5
							break;
					case 3: press((byte) 41, (byte) 0); //Esc
							break;
					case 4: press((byte) 40, (byte) 0); //enter
							break;
				}
			}
		});
		dialog.show();	
	}

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        SystemKeyboardSupport.canAutoEnableFullScreen = true;
        
        RaldeFenHID.addStateListener(this);
        // Applies the current connection state right away so the buttons are correct before any
        // state callback arrives.
        manageUI(RaldeFenHID.getState());
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
        typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
        
        showMouse = sharedPref.getBoolean("settings_presentation_show_mousepad", true);
        if (showMouse) {
        	relativeLayoutPresentationMouse.setVisibility(View.VISIBLE);
 
        	// The mouse helper is built on the first resume with the pad visible and reused after
        	// that. It does not exist during the earlier manageUI call, so the call is repeated
        	// below.
        	if (mMouse == null) {
        		mMouse = new MouseSupport(this, getWindowManager(), 
						buttonKeyboardMouseL, buttonKeyboardMouseM, buttonKeyboardMouseR, 
						viewKeyboardMousePad, viewKeyboardMouseScroll, viewKeyboardMouseConfigure);
        	}
        	
        	manageUI(RaldeFenHID.getState());
        	if (mMouse != null) {
        		mMouse.onResume(this, getWindowManager());
        	}
        } else {
        	relativeLayoutPresentationMouse.setVisibility(View.GONE);
        }
        
        // Setting -1 first makes setTimerState see a change and redraw the stopped state. The
        // display stays that way until the next service broadcast, because updates sent while the
        // activity was paused were missed.
        timerState = -1;
    	setTimerState(PresentationTimerService.TIMER_STOPPED);
    	
    	IntentFilter intentFilter = new IntentFilter();    	
    	intentFilter.addAction(PresentationTimerService.ACTION_UPDATE);
    	// Must be matched by the unregister in onPause. Registering twice without unregistering
    	// would deliver the same update to this receiver more than once.
    	registerReceiver(presentationTimerUpdateBroadcastReceiver, intentFilter);
    }
	
    @Override
    protected void onPause() {
    	// Stops state callbacks and timer broadcasts from touching views while the activity is not
    	// in the foreground.
    	RaldeFenHID.removeStateListener(this);
    	if (mMouse != null) {
    		mMouse.removeModifiers();
    		mMouse.onPause();
    	}
    	unregisterReceiver(presentationTimerUpdateBroadcastReceiver);
        super.onPause();
    }
    
    /**
     * Sends one press and release with the given modifiers at the configured typing speed, and
     * records the same action so macros can replay it.
     */
    private void press(byte key, byte modifiers) {
    	RaldeFenKeyboard.pressAndRelease(modifiers, key, typingSpeed);
    	MacroRecorder.keyboardPressReleaseAction(modifiers, key);	
    }
    
	private void manageUI(int state) {
		if (mMouse != null) {
			mMouse.manageUI(state);
		}		
		// Only this one state counts as connected. The four presentation buttons are enabled only
		// in it, and the mouse helper gets the raw state to decide for itself.
		boolean connected = (state == 4); //connected and ready
		buttonPresentationAction.setEnabled(connected);
		buttonPresentationJumpTo.setEnabled(connected);
		buttonPrevSlide.setEnabled(connected);
		buttonNextSlide.setEnabled(connected);
	}
	
	/**
	 * Slide changes made while the timer is stopped are not sent, so the service's slide count
	 * starts at whatever it sets on start.
	 */
	private void serviceNextSlide() {
		if (timerState != PresentationTimerService.TIMER_STOPPED) {
			Intent intent = new Intent(this, PresentationTimerService.class);
			intent.setAction(PresentationTimerService.ACTION_SLIDE_NEXT);
			startService(intent);
		}
	}
	
	private void servicePrevSlide() {
		if (timerState != PresentationTimerService.TIMER_STOPPED) {
			Intent intent = new Intent(this, PresentationTimerService.class);
			intent.setAction(PresentationTimerService.ACTION_SLIDE_PREV);
			startService(intent);
		}
	}
	
	private void serviceSetSlide(int slide) {
		if (timerState != PresentationTimerService.TIMER_STOPPED) {
			Intent intent = new Intent(this, PresentationTimerService.class);
			intent.setAction(PresentationTimerService.ACTION_SLIDE_SET);
			intent.putExtra(KEY_SET_SLIDE, slide);
			startService(intent);
		}
	}
	
	/**
	 * Pause, resume and stop send their intents in every state. The start and reset button
	 * handlers are what limit when these are called.
	 */
	private void servicePause() {
		Intent intent = new Intent(this, PresentationTimerService.class);
		intent.setAction(PresentationTimerService.ACTION_PAUSE);
		startService(intent);
	}
	
	private void serviceResume() {
		Intent intent = new Intent(this, PresentationTimerService.class);
		intent.setAction(PresentationTimerService.ACTION_RESUME);
		startService(intent);
	}
	
	private void serviceStart(Bundle bundle) {
		Intent intent = new Intent(this, PresentationTimerService.class);
		intent.setAction(PresentationTimerService.ACTION_START);
		intent.putExtras(bundle);
		startService(intent);
	}
	
	private void serviceStop() {
		Intent intent = new Intent(this, PresentationTimerService.class);
		intent.setAction(PresentationTimerService.ACTION_STOP);
		startService(intent);
	}
	
	private class PresentationTimerUpdateBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (PresentationTimerService.ACTION_UPDATE.equals(action)) {
	            	textViewTimerTotal.setText(intent.getStringExtra(PresentationTimerService.KEY_TEXT_TOTAL));
	            	textViewTimerSlide.setText(intent.getStringExtra(PresentationTimerService.KEY_TEXT_SLIDE));
	            	boolean showWarning = intent.getBooleanExtra(PresentationTimerService.KEY_WARNING, false);
	            	if (showWarning) {
	            		textViewTimerTotal.setTextColor(Color.RED);
	            	} else {
	            		textViewTimerTotal.setTextColor(Color.BLACK);
	            	}
	            	// A broadcast with no state extra gives -1, which setTimerState stores without
	            	// changing the buttons.
	            	setTimerState(intent.getIntExtra(PresentationTimerService.KEY_STATE, -1));
	            }
	    }
	}
		
}
