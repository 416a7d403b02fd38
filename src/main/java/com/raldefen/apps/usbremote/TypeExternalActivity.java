/*
 * Takes text handed over by another app, shows it, and types it into the host through the RaldeFen
 * keyboard. onCreate wires three buttons and calls loadData, which fills content from the intent.
 * onResume registers for connection state, rereads typing preferences and may start connecting or
 * typing. manageUI and manageTypeButton redraw the controls from the state number, with 4 treated
 * as ready. typeContent queues the text and registers for buffer-empty callbacks;
 * onRemoteBufferEmpty ends typing and may close the activity, and onPause unregisters both
 * listeners and drops queued text.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.OnEmptyBufferListener;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity that receives shared or opened text (ACTION_SEND extra or stream, ACTION_VIEW data) and
 * types it through the RaldeFen keyboard; it listens for connection state and for the device
 * buffer draining.
 */
public class TypeExternalActivity extends Activity implements RaldeFenStateListener, OnEmptyBufferListener {

	/**
	 * Limit applied by load while reading and by autoType before typing; it is compared against
	 * character counts, not bytes.
	 */
	public final static int MAX_LENGTH = 20480; //20kB

	private static final int REQUEST_CODE_EDIT_TEXT = 2;

	private TextView textViewExternalContent;
	private Button buttonExternalConnect;
	private Button buttonExternalType;
	private Button buttonExternalEdit;
	
	/**
	 * Text to type; null when loading failed or no text arrived, which keeps the type button
	 * disabled.
	 */
	private String content;
	
	/**
	 * Set only when onResume starts a connection itself, so manageUI types automatically on the
	 * first ready state after that and not on later ones.
	 */
	private boolean isConnecting;
	private boolean autoType;
	private boolean autoConnect;
	private boolean autoClose;
	private int typingSpeed;
	private KeyboardLayout layout;
	
	/**
	 * True from typeContent until the remote buffer drains or the user cancels; it lets
	 * onRemoteBufferEmpty close the activity only after a real typing run.
	 */
	private boolean isTyping;

	private AnimationDrawable frameAnimationConnect;
	private AnimationDrawable frameAnimationType;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			super.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		setContentView(R.layout.activity_type_external);
		setTitle(R.string.type_external_title_main);
		
		textViewExternalContent = (TextView) findViewById(R.id.textViewExternalContent);
		
		buttonExternalConnect = (Button) findViewById(R.id.buttonExternalConnect);
		buttonExternalConnect.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// States 0 and 1 start a connection and 2 through 4 disconnect, so one button
				// serves as connect, cancel and disconnect depending on manageUI's label.
				int state = RaldeFenHID.getState();
				switch (state) {
				case 0:
				case 1: RaldeFenHID.connect(getApplication()); break;
				case 2: 
				case 3: 
				case 4: RaldeFenHID.disconnect(); break;
				default: break;
				}

			}
		});
		
		buttonExternalType = (Button) findViewById(R.id.buttonExternalType);
		buttonExternalType.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queued text means typing is running, so the button acts as cancel, the same
				// clear-and-release sequence as onPause; clearing isTyping keeps the later
				// buffer-empty callback from closing the activity.
				if (!RaldeFenHID.isKeyboardLocalBufferEmpty()) { //cancel
					isTyping = false;
					RaldeFenHID.clearKeyboardBuffer();
					RaldeFenKeyboard.customReport((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
				} else {
					if (RaldeFenHID.getState() == 4) { //ready
						typeContent();
					}
				}
				manageTypeButton();
			}
		});
		
		buttonExternalEdit = (Button) findViewById(R.id.buttonExternalEdit);
		buttonExternalEdit.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TypeExternalActivity.this, EditTextActivity.class);
				// The editor receives the current text; the edited version comes back in
				// onActivityResult.
				intent.putExtra(EditTextActivity.TEXT, content);
				startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
			}
		});
		
		
		
		// Refreshes the cached storage permission flag before loadData, because load decides from
		// that flag whether it may read the stream.
		USBRemoteUtils.checkPermissions(this);
		loadData();
		
		isTyping = false;
	}
	
	
	private void loadData() {
		// Starts as an error, so an intent without action or type, or with an action other than
		// SEND or VIEW, shows the load-error text.
		boolean error = true;
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		Uri uri = null;
		if ((action != null) && (type != null)) {
			if (action.equals(Intent.ACTION_SEND)) {
		        try {
		        	// Any failure here, such as missing extras, leaves uri null and falls through
		        	// to EXTRA_TEXT.
		        	uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
				} catch (Exception e) {}
		        if (uri != null) {
		        	error = load(uri);
		        } else {
		        	//no extra.stream -> try to get extra.text
		        	content = intent.getStringExtra(Intent.EXTRA_TEXT);
		        	// EXTRA_TEXT may be absent, leaving content null without the error text; the
		        	// type button then stays disabled.
		        	error = false;
		        }
		        
			} else if (action.equals(Intent.ACTION_VIEW)) {
		        uri = intent.getData();
		        error = load(uri);
			} 
		}
		
		if (error) {
			textViewExternalContent.setText(R.string.type_external_text_load_error);
			content = null;
		} else {
			textViewExternalContent.setText(content);
		}		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        switch (requestCode) {
	            case USBRemoteUtils.REQUEST_CODE_ASK_PERMISSIONS: {
	                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    USBRemoteUtils.onReadWritePermissionGranted(this);
	                    // Loads again now that access is granted; the first attempt failed inside
	                    // load because the cached flag was false.
	                    loadData();
	                } else {
	                    USBRemoteUtils.showPermissionError(this);
	                }
	                break;
	            }
	            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
	        }
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_CODE_EDIT_TEXT:
            // A cancelled edit or missing result keeps the previous text.
            if (resultCode == RESULT_OK && data != null) {
                content = data.getStringExtra(EditTextActivity.TEXT);
                textViewExternalContent.setText(content);
            }
            break;
        default:
            break;
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		RaldeFenHID.addStateListener(this);
		
		int state = RaldeFenHID.getState();
		// A connection started before a pause that is ready by now is typed by autoType below, once.
		if (state == 4) {
			isConnecting = false;
		}
		manageUI(state);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are reread on every resume so changes made in settings apply on return.
		this.layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		this.typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
		this.autoConnect = sharedPref.getBoolean("settings_typewith_autoconnect", true);
		this.autoType = sharedPref.getBoolean("settings_typewith_autotype", false);	
		this.autoClose = sharedPref.getBoolean("settings_typewith_autoclose", true);	
		
		// Connects automatically only from state 0; any other state is left as it is.
		if (autoConnect && (state == 0)) {
			RaldeFenHID.connect(getApplication());
			isConnecting = true;			
		}
		// Covers a connection that is already ready on resume; the manageUI call above skipped
		// typing because isConnecting was cleared first.
		autoType(state);
	}
	
	private void autoType(int state) {
		// Text over the limit is never typed automatically: 20481 characters are skipped here,
		// though the type button still works.
		if ((state == 4) && autoType && (content != null) && 
			content.length() <= TypeExternalActivity.MAX_LENGTH) {
			typeContent();
			manageTypeButton();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		RaldeFenHID.removeStateListener(this);
		RaldeFenHID.removeBufferEmptyListener(this);
		// Clears the queued text, so leaving the activity stops typing in progress; the all-zero
		// report then releases a key or modifier left pressed mid-keystroke.
		boolean typing = !RaldeFenHID.isKeyboardLocalBufferEmpty();
		RaldeFenHID.clearKeyboardBuffer();
		if (typing) {
			RaldeFenKeyboard.customReport((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		}
		
		if (frameAnimationConnect != null) {
			frameAnimationConnect.stop();
			frameAnimationConnect = null;
		}
		if (frameAnimationType != null) {
			frameAnimationType.stop();
			frameAnimationType = null;
		}
	}
	
	private void typeContent() {
		if ((content != null) && (RaldeFenHID.getState() == 4)) {
			// Registered before queuing so the drain callback is not missed; onPause removes it
			// again.
			RaldeFenHID.addBufferEmptyListener(this);
			
			layout.type(content, typingSpeed);
			isTyping = true;
		}
	}
	
	
	

	@Override
	public void onStateChanged(int state) {
		manageUI(state);
	}
	
	/**
	 * Any running spinner is stopped before the drawable is replaced, so an animation detached
	 * from the button does not keep running.
	 */
	private void setConnectDrawable(int state) {
		if (frameAnimationConnect != null) {
			frameAnimationConnect.stop();
			frameAnimationConnect = null;
		}
		switch (state) {
		case 0:
		case 1:
			buttonExternalConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_connect), null);
			break;
		case 2:
		case 3:
			buttonExternalConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.spin_animation), null);
			// Index 2 is the right-hand drawable just set; it must be started explicitly for the
			// spinner to animate.
			frameAnimationConnect = (AnimationDrawable) buttonExternalConnect.getCompoundDrawables()[2];
			frameAnimationConnect.start();
			break;
		case 4:
			buttonExternalConnect.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_clear), null);
			break;
		default: break;
		}
	}

	private void enableUI(boolean on) {
		buttonExternalType.setEnabled(on);
	}
	
	/**
	 * Decides the type button's final look: no content disables it; state 4 with an empty buffer
	 * offers Type; state 4 with queued text shows a spinner and Cancel; any other state disables
	 * it with the Type label.
	 */
	private void manageTypeButton() {
		if (content == null) {
			USBRemoteUtils.manageButtonState(buttonExternalType, false);
		} else {
			if (RaldeFenHID.getState() == 4) {
				if (RaldeFenHID.isKeyboardLocalBufferEmpty()) {
					//ready
					buttonExternalType.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_keyb_hot), null);
					USBRemoteUtils.manageButtonState(buttonExternalType, true);
					buttonExternalType.setText(R.string.type);
				} else {
					//cancel
					if (frameAnimationType != null) {
						frameAnimationType.stop();
						frameAnimationType = null;
					}
					buttonExternalType.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.spin_animation), null);
					frameAnimationType = (AnimationDrawable) buttonExternalType.getCompoundDrawables()[2];
					frameAnimationType.start();
					
					USBRemoteUtils.manageButtonState(buttonExternalType, true);
					buttonExternalType.setText(R.string.cancel);
				}
			} else {
				buttonExternalType.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_keyb_hot), null);
				USBRemoteUtils.manageButtonState(buttonExternalType, false);
				//disable
				buttonExternalType.setText(R.string.type);
			}
		}
	}

	private void manageUI(int state) {
		setConnectDrawable(state);
		switch (state) {
		case 0:
			buttonExternalConnect.setText(R.string.connect);
			enableUI(false);
			break;
		case 1:
			buttonExternalConnect.setText(R.string.connect);
			// The dialog is shown only when RaldeFenHID returns one.
			AlertDialog ad = RaldeFenHID.getDownloadDialog(this);
			if (ad != null) {
				ad.show();
			}
			enableUI(false);
			break;
		case 2:
			buttonExternalConnect.setText(R.string.cancel);
			enableUI(false);
			break;
		case 3:
			buttonExternalConnect.setText(R.string.disconnect);
			enableUI(false);
			break;
		case 4:
			buttonExternalConnect.setText(R.string.disconnect);
			enableUI(true);
			// Types only when this activity started the connection in onResume, then clears the
			// flag so later ready states do not type again.
			if (isConnecting) {
				autoType(state);
			}
			isConnecting = false;
			break;

		default:
			break;

		}
		// Runs after enableUI, so its own enabled decision for the type button is the one that
		// sticks.
		manageTypeButton();

	}
	
	/**
	 * Returns true on failure. Without the cached permission it asks the user and reports failure;
	 * onRequestPermissionsResult then calls loadData again.
	 */
	private boolean load(Uri uri) {
		boolean wasError = false;
		if (!USBRemoteUtils.hasReadWritePermission()) {
			wasError = true;
			USBRemoteUtils.requestPermission(this);
		} else {
			InputStream is = null;
			BufferedReader br = null;
			String line;
			boolean first = true;
			try {
				is = getContentResolver().openInputStream(uri);
				br = new BufferedReader(new InputStreamReader(is));
				content = "";
				
				int size = 0;
				while ((line = br.readLine()) != null) {     
					// Newlines are not counted. Example: lines of 20000 and 600 characters give
					// 20600, above 20480, so both lines are kept and reading stops after the
					// second.
					size += line.length();
					if (first) {
						first = false;
						content += line;
					} else {
						content += "\n" + line;
					}
					if (size > MAX_LENGTH) {
						Toast.makeText(this, "Max length ("+MAX_LENGTH+"B) exceeded!", Toast.LENGTH_LONG).show();
						break;
					}
				}

			} catch (Exception e) {
				wasError = true;
			} finally {
				try {
					// Each close has its own catch, so a failure or missing stream in the first
					// still lets the second run.
					br.close();
				} catch (Exception e) { }
				try {
					is.close();
				} catch (Exception e) { }

			}
		}
		return wasError;

	}

	@Override
	public void onLocalBufferEmpty(int interfaceId) {
	}

	@Override
	public void onRemoteBufferEmpty(int interfaceId) {
		// Only interface 0 is handled; callbacks for other interfaces are ignored.
		if (interfaceId == 0) {
			manageTypeButton();
			if (isTyping && autoClose) {
				// Closes only after a typing run; a cancelled run already cleared isTyping, so the
				// activity stays open.
				finish();
			}
			isTyping = false;
		}		
	}

}
