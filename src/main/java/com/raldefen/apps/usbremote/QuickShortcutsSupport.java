/*
 * Connects a row of quick-action buttons in a host Activity to HID keyboard and consumer actions.
 * Three buttons run stored quick macros, and five image buttons open dialogs for macros, key
 * shortcuts, media keys, clipboard typing, and connect or settings. Each keyboard, consumer or
 * text action sent from here is also passed to MacroRecorder. The host must call resume before
 * anything is typed, because layout and typingSpeed are only set there. It must also register
 * getBroadcastReceiver with getIntentFilter so the macros icon changes back when a macro finishes,
 * and call manageUI with the HID state to enable or disable the buttons.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.KeyPressMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.macro.MacroExec;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorKeyDialogs;
import com.raldefen.apps.usbremote.macro.editor.MacroEditorListener;
import com.raldefen.apps.usbremote.settings.SettingsActivity;
import com.raldefen.apps.usbremote.settings.SettingsEditMacrosActivity;
import com.raldefen.apps.usbremote.settings.SettingsEditShortcutsActivity;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;
import com.raldefen.apps.usbremote.utils.MacroLoadingException;
import com.raldefen.apps.usbremote.utils.QuickShortcutUtils;

public class QuickShortcutsSupport implements MacroEditorListener{
	/**
	 * Keyboard layout used to type clipboard text and handed to MacroExec; it stays null until
	 * resume has run.
	 */
	private KeyboardLayout layout;
	/**
	 * Typing speed passed to every press-and-release and to macro execution; it is zero until
	 * resume reads the preference.
	 */
	private int typingSpeed;
	private SharedPreferences prefs;
	/**
	 * When true, a short click only shows a hint toast and a long click performs the action; it is
	 * refreshed from preferences on each resume.
	 */
	private boolean longPressMode;
	
	private LinearLayout linearLayout;
	/**
	 * Matches only the DONE action that the receiver below checks for; the host registers both
	 * together.
	 */
	private IntentFilter filter;
	
	private Button buttonQuickMacro1, buttonQuickMacro2, buttonQuickMacro3;
	private ImageButton imageButtonMacros, imageButtonShortcuts, imageButtonMedia, imageButtonClipboard, imageButtonMore;
	private MacroBroadcastReceiver mMacroBroadcastReceiver;
	private MacroKeyOnClickListener mMacroKeyOnClickListener;
	private MacroKeyOnLongClickListener mMacroKeyOnLongClickListener;
	
	private Activity activity;
	
	/**
	 * buttonsIDs must hold at least eight view IDs in this order: quick macro 1, 2, 3, then the
	 * macros, shortcuts, media, clipboard and more image buttons. The three macro buttons share
	 * one click listener and one long-click listener, and quickMacroClick tells them apart by view
	 * identity.
	 */
	public QuickShortcutsSupport(int layoutID, int[] buttonsIDs, final Activity activity) {
		this.activity = activity;
		
		mMacroKeyOnClickListener = new MacroKeyOnClickListener();
		mMacroKeyOnLongClickListener = new MacroKeyOnLongClickListener();
		mMacroBroadcastReceiver = new MacroBroadcastReceiver();
		// Preferences are kept and read again each time a dialog is built, so edits made in the
		// settings screens show up without rebuilding this object.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    
		linearLayout = (LinearLayout) activity.findViewById(layoutID);
		
		filter = new IntentFilter();
		filter.addAction("com.raldefen.apps.usbremote.macro.MacroExec.DONE");
		
		buttonQuickMacro1 = (Button) activity.findViewById(buttonsIDs[0]);
		buttonQuickMacro1.setOnClickListener(mMacroKeyOnClickListener);
		buttonQuickMacro1.setOnLongClickListener(mMacroKeyOnLongClickListener);
		
		buttonQuickMacro2 = (Button) activity.findViewById(buttonsIDs[1]);
		buttonQuickMacro2.setOnClickListener(mMacroKeyOnClickListener);
		buttonQuickMacro2.setOnLongClickListener(mMacroKeyOnLongClickListener);
		
		buttonQuickMacro3 = (Button) activity.findViewById(buttonsIDs[2]);
		buttonQuickMacro3.setOnClickListener(mMacroKeyOnClickListener);
		buttonQuickMacro3.setOnLongClickListener(mMacroKeyOnLongClickListener);
		
		imageButtonMacros = (ImageButton) activity.findViewById(buttonsIDs[3]);
		// Each image button is made non-focusable, which keeps it out of focus navigation.
		imageButtonMacros.setFocusable(false);
		imageButtonMacros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a macro runs, this button acts as a stop button: a tap cancels even in
				// long-press mode, and the menu only opens when nothing is executing.
				if (MacroExec.isExecuting()) {
					MacroExec.cancel();
				} else {
					if (longPressMode) {
						Toast.makeText(activity, R.string.quickshortcuts_long_press_required, Toast.LENGTH_SHORT).show();
					} else {
						getMacrosMenuDialog(activity).show();
					}
				}
			}
		});
		imageButtonMacros.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
        	public boolean onLongClick(View v) {
        		// The long press follows the same cancel-or-menu rule, minus the long-press-mode
        		// check, because a long press always counts as intended.
        		if (MacroExec.isExecuting()) {
					MacroExec.cancel();
				} else {
					getMacrosMenuDialog(activity).show();
				}
		        return true;
            }
        });
		
		imageButtonShortcuts = (ImageButton) activity.findViewById(buttonsIDs[4]);
		imageButtonShortcuts.setFocusable(false);
		imageButtonShortcuts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (longPressMode) {
					Toast.makeText(activity, R.string.quickshortcuts_long_press_required, Toast.LENGTH_SHORT).show();
				} else {
					getShortcutsMenuDialog(activity).show();
				}
			}
		});
		imageButtonShortcuts.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
        	public boolean onLongClick(View v) {
        		getShortcutsMenuDialog(activity).show();
		        return true;
            }
        });
		
		imageButtonMedia = (ImageButton) activity.findViewById(buttonsIDs[5]);
		imageButtonMedia.setFocusable(false);
		imageButtonMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (longPressMode) {
					Toast.makeText(activity, R.string.quickshortcuts_long_press_required, Toast.LENGTH_SHORT).show();
				} else {
					getMediaMenuDialog(activity).show();
				}
			}
		});
		imageButtonMedia.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
        	public boolean onLongClick(View v) {
        		getMediaMenuDialog(activity).show();
		        return true;
            }
        });
		
		imageButtonClipboard = (ImageButton) activity.findViewById(buttonsIDs[6]);
		imageButtonClipboard.setFocusable(false);
		imageButtonClipboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (longPressMode) {
					Toast.makeText(activity, R.string.quickshortcuts_long_press_required, Toast.LENGTH_SHORT).show();
				} else {
					// Passing true shows the clipboard text in a confirmation dialog before
					// anything is typed.
					typeFromClipboard(activity, true);					}
				}
		});
		imageButtonClipboard.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
        	public boolean onLongClick(View v) {
        		typeFromClipboard(activity, true);
		        return true;
            }
        });
		
		imageButtonMore = (ImageButton) activity.findViewById(buttonsIDs[7]);
		imageButtonMore.setFocusable(false);
		imageButtonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (longPressMode) {
					Toast.makeText(activity, R.string.quickshortcuts_long_press_required, Toast.LENGTH_SHORT).show();
				} else {
					getMoreMenuDialog(activity).show();
				}
			}
		});
		imageButtonMore.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
        	public boolean onLongClick(View v) {
        		getMoreMenuDialog(activity).show();
		        return true;
            }
        });
	}
	
	
	private AlertDialog getShortcutsMenuDialog(final Context ctx) {
	    final String[] options = new String[QuickShortcutUtils.getCount()+1];
	    for (int i=0; i < options.length; i++) {
	    	String value = QuickShortcutUtils.getQuickShortcutValue(prefs, i);
	    	options[i] = "(" + (i+1) + ") ";
	    	if (QuickShortcutUtils.isDefined(value)) {
	    		options[i] += KeyShortcutUtils.trimDescription(value);
	    	} else {
	    		options[i] += ctx.getString(R.string.quickshortcuts_not_defined);
	    	}
	    }
	    options[QuickShortcutUtils.getCount()] = ctx.getString(R.string.quickshortcuts_custom_shortcut); 

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(R.string.quickshortcuts_shortcut_title);
	    ListView list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, options));
		builder.setView(list);

		builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ctx, SettingsEditShortcutsActivity.class);
				ctx.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		// The last position opens the key press editor and closes this menu. Any other position
		// sends the stored shortcut, and the menu stays open when that slot is undefined, so
		// another entry can be picked.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		    	if (pos == QuickShortcutUtils.getCount()) {
		    		//custom key command
		    		MacroEditorKeyDialogs.getKeyPressActionEditor(ctx, QuickShortcutsSupport.this, null, (byte)0x00, (byte)0x00).show();
		    		dialog.dismiss();
		    	} else {
		        	boolean result = executeQuickShortcut(ctx, pos);
		        	if (result) {
		        		dialog.dismiss();
		        	}
		    	}
		    }
		});
		return dialog;
	}
	
	/**
	 * Returns true only when a defined shortcut was sent. The stored string is compared
	 * case-insensitively with NOT_DEFINED. Otherwise the key and the modifier byte are parsed from
	 * that same string, pressed and released at typingSpeed, and then passed to MacroRecorder.
	 */
	private boolean executeQuickShortcut(Context ctx, int index) {
    	boolean result = false;
    	String value = QuickShortcutUtils.getQuickShortcutValue(prefs, index);
    	if (value.equalsIgnoreCase(QuickShortcutUtils.NOT_DEFINED)) {
    		String msg = ctx.getString(R.string.quickshortcuts_not_defined);
    		msg += "\n" + ctx.getString(R.string.quickshortcuts_open_settings);
    		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    	} else {
    		byte key = KeyShortcutUtils.getKey(value);
    		byte modifiers = KeyShortcutUtils.getModifiers(value);
    		RaldeFenKeyboard.pressAndRelease(modifiers, key, typingSpeed);
            MacroRecorder.keyboardPressReleaseAction(modifiers, key);
            result = true;
    	}
    	return result;
    }
	
	/**
	 * One entry per stored macro slot. The first three are tagged M1 to M3 because quickMacroClick
	 * maps the three quick buttons to indices 0, 1 and 2, so the tag names the button that runs
	 * the same macro.
	 */
	private AlertDialog getMacrosMenuDialog(final Context ctx) {
	    final String[] options = new String[QuickShortcutUtils.getCount()];
	    for (int i=0; i < options.length; i++) {
	    	String value = QuickShortcutUtils.getQuickMacroValue(prefs, i);
	    	options[i] = "(" + (i+1) + ") ";
	    	if (QuickShortcutUtils.isDefined(value)) {
	    		options[i] += QuickShortcutUtils.getQuickMacroName(prefs, i);
	    	} else {
	    		options[i] += ctx.getString(R.string.quickshortcuts_not_defined);
	    	}
	    	if (i == 0) options[i] += " (M1)";
	    	if (i == 1) options[i] += " (M2)";
	    	if (i == 2) options[i] += " (M3)";
	    }
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(R.string.quickshortcuts_macro_title);
	    final ListView list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, options));
		builder.setView(list);

		builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ctx, SettingsEditMacrosActivity.class);
				ctx.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        	// The menu closes only when the macro actually started; busy, undefined or failed
	        	// loads leave it open behind the toast or error dialog.
	        	boolean result = executeQuickMacro(ctx, pos);
	        	if (result) {
	        		dialog.dismiss();
	        	}
		    }
		});
		return dialog;
	}
	
	/**
	 * Returns true only when a macro was started. A running macro blocks a new one with a busy
	 * toast. An undefined slot gives a toast pointing to settings. A loading failure gives an
	 * error dialog or a permission request, depending on its error code.
	 */
	private boolean executeQuickMacro(final Context ctx, int index) {
    	boolean result = false;
    	if (MacroExec.isExecuting()) {
    		Toast.makeText(ctx, R.string.quickshortcuts_macro_busy, Toast.LENGTH_SHORT).show();
    	} else {
	    	String value = QuickShortcutUtils.getQuickMacroValue(prefs, index);
	    	if (value.equalsIgnoreCase(QuickShortcutUtils.NOT_DEFINED)) {
	    		String msg = ctx.getString(R.string.quickshortcuts_not_defined);
	    		msg += "\n" + ctx.getString(R.string.quickshortcuts_open_settings);
	    		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	    	} else {
	    		try {
	    			Macro macro = QuickShortcutUtils.getQuickMacro(ctx, prefs, index);
		    		// A non-null log means loading found problems, so the log is shown and the
		    		// macro is not run.
		    		if (macro.getLog() == null) { //no errors
						if (!MacroExec.isExecuting()) {
							MacroExec.execute(activity, macro, layout, typingSpeed, false);
							// Switches the macros icon to the stop image right after starting; the
							// DONE broadcast later switches it back.
							manageMacroButtons();
							result = true;
						}
					} else {
						macro.showErrorLog();
					}
	    		} catch (MacroLoadingException e) {
	    			// -1 means "no dialog"; only ERROR_STORAGE_ACCESS leaves it so, because that case asks
	    			// for a permission instead of showing an error.
	    			int messageID = -1;
	    			switch (e.getErrorCode()) {
						case MacroLoadingException.ERROR_DB_LOADING:
							messageID = R.string.quickshortcuts_macro_error_db;
							break;
						case MacroLoadingException.ERROR_MISSING_FILE:
							messageID = R.string.quickshortcuts_macro_error_path;
							break;
						case MacroLoadingException.ERROR_STORAGE_ACCESS:
							USBRemoteUtils.requestPermission(activity);
							break;
						default:
							messageID = R.string.quickshortcuts_macro_error_general;
							break;
	    			}
	    			// Only the storage-access case skips this dialog, since it requests a
	    			// permission instead.
	    			if (messageID >= 0) {
		    			//AlertDialog
	    				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    			builder.setTitle(R.string.error);
		    			builder.setMessage(messageID);
		    			builder.setNeutralButton(R.string.ok, null);
		    			// The positive button leads straight to the macro settings, where the
		    			// failing slot can be repointed or removed.
		    			builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					Intent intent = new Intent(ctx, SettingsEditMacrosActivity.class);
		    					ctx.startActivity(intent);
		    				}
		    			});
		    			builder.create().show();
	    			}
	    		}
	    	}
    	}
    	return result;
    }
	
	
    /**
     * The first entry depends on the HID state read while the dialog is built: states 0 and 1
     * offer Connect, and any other state offers Disconnect.
     */
    private AlertDialog getMoreMenuDialog(final Context ctx) {
    	String[] options = new String[2];
    	
    	int state = RaldeFenHID.getState();
		switch(state) {
    	case 0: 
    	case 1:
    		// not connected: offer to connect
    		options[0] = ctx.getString(R.string.connect);
        	break;
    	default:
    		options[0] = ctx.getString(R.string.disconnect);
    	}
		
		options[1] = ctx.getString(R.string.settings);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(R.string.quickshortcuts_select_action_title);
	    final ListView list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, options));
		builder.setView(list);
		
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		    	switch(pos) {
		    	    case 0:
		    	    	// The state is read again on click rather than reusing the label's state,
		    	    	// so the action matches the connection as it is now, even if it changed
		    	    	// while the dialog was open.
		    	    	int state = RaldeFenHID.getState();
		    			switch(state) {
		    	    	case 0: 
		    	    	case 1:
		    	    		// Connect receives the application context rather than the activity.
		    	    		RaldeFenHID.connect(activity.getApplication());
		    	        	break;
		    	    	default:
		    	    		RaldeFenHID.disconnect();
		    	    	}
		    	    	dialog.dismiss();
	    	    		break;
		    	    case 1:
	    	    		Intent intent = new Intent(ctx, SettingsActivity.class);
	    				ctx.startActivity(intent);
	    	    		dialog.dismiss();
		    	    	break;
		    	}
		    }
		});
		return dialog;
	}
	
    /**
     * The seven consumer codes appear here and again in the click switch, in the same order. The
     * two lists must stay aligned, or a label would trigger a different action.
     */
    private AlertDialog getMediaMenuDialog(final Context ctx) {
        // HID consumer usage codes
        final String[] options = new String[] {
        		RaldeFenConsumer.actionToString(233), 
        		RaldeFenConsumer.actionToString(234),
        		RaldeFenConsumer.actionToString(226),
        		RaldeFenConsumer.actionToString(181),
        		RaldeFenConsumer.actionToString(182),
        		RaldeFenConsumer.actionToString(205),
        		RaldeFenConsumer.actionToString(183) };
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(R.string.quickshortcuts_select_action_title);
		final ListView list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, options));
		builder.setView(list);
		
		builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            	// 0 is the "nothing chosen" value. A position outside 0 to 6 keeps it, and nothing
            	// is sent. For example, position 2 yields 226, which is sent and then recorded.
            	int action = 0; 
            	switch(pos) {
            		// Each case must return the code used for the label at the same index in
            		// options.
            		case 0: action = 233; break;
            		case 1: action = 234; break;
            		case 2: action = 226; break;
            		case 3: action = 181; break;
            		case 4: action = 182; break;
            		case 5: action = 205; break;
            		case 6: action = 183; break;
	            }
            	if (action > 0) {
            		RaldeFenConsumer.consumerAction(action);
            		MacroRecorder.consumerAction(action);
            	}
            }
        });
        return dialog;
    }
    
    /**
     * A null clipboard text gives a toast and types nothing; otherwise the text is either
     * confirmed through a dialog or typed immediately, depending on showDialog.
     */
    private void typeFromClipboard(Context ctx, boolean showDialog) {
    	String text = USBRemoteUtils.getClipboardText(ctx);
		if (text == null) {
			// The toast uses the stored activity rather than ctx, so it works whichever context
			// the caller passes.
			Toast.makeText(activity, R.string.text_text_clipboard_empty, Toast.LENGTH_SHORT).show();
		} else {
			if (showDialog) {
				getClipboardDialog(ctx, text).show();
			} else {
				executeTypeFromClipboard(text);
			}
		}
    }
    
    /**
     * Types the whole text through the current layout at typingSpeed, then passes the same text to
     * MacroRecorder with a zero second argument.
     */
    private void executeTypeFromClipboard(String text) {
        layout.type(text, typingSpeed);
        MacroRecorder.stringAction(text, (byte) 0x00);
    }
    
    
    private AlertDialog getClipboardDialog(Context ctx, final String text) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.quickshortcuts_clipboard_title);
        // The full clipboard text is shown under the prompt, so the user sees exactly what will be
        // typed.
        String message = ctx.getString(R.string.quickshortcuts_clipboard_text) + "\n" + text;
        builder.setMessage(message);
        builder.setPositiveButton(R.string.type, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Typing happens only when the positive button is pressed; cancel dismisses
				// without sending anything.
				executeTypeFromClipboard(text);
			}
		});
        builder.setNegativeButton(R.string.cancel, null);
    	return builder.create();
    }
	
	
	/**
	 * Reacts only to the DONE action. It refreshes the macros icon and then calls
	 * MacroExec.cleanUp.
	 */
	private class MacroBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.raldefen.apps.usbremote.macro.MacroExec.DONE".equals(action)) {
            	manageMacroButtons();
            	MacroExec.cleanUp();
            }
        }
    }
	
	/**
	 * Returns the single receiver created in the constructor, so the host can register and
	 * unregister the same instance.
	 */
	public BroadcastReceiver getBroadcastReceiver() {
		return mMacroBroadcastReceiver; 
	}
	
	public IntentFilter getIntentFilter() {
		return filter;
	}
	
	/**
	 * Static pass-through so the host can prepare MacroExec when its activity is created, before
	 * any instance exists.
	 */
	public static void onActivityCreated(Context ctx) {
		MacroExec.onActivityCreated(ctx); 
	}
	
	/**
	 * Reloads the layout, typing speed and press mode on every call, so settings changes take
	 * effect when the host resumes. Visibility of the whole row is changed only when
	 * autoManageVisibility is true, and it defaults to shown.
	 */
	public void resume(boolean autoManageVisibility, SharedPreferences sharedPref) {
		layout = USBRemoteUtils.getKeyboardLayout(sharedPref); 
    	typingSpeed = USBRemoteUtils.getTypingSpeed(sharedPref);
    	longPressMode = sharedPref.getBoolean("settings_quickshortcuts_press_mode", false);
    	
    	if (autoManageVisibility) {
	    	boolean showButtons = sharedPref.getBoolean("settings_keyboard_show_macro_buttons", true);
	        if (showButtons) {
	        	linearLayout.setVisibility(View.VISIBLE);
	        } else {
	        	linearLayout.setVisibility(View.GONE);
	        }
    	}
	}
	

	/**
	 * Maps each quick button to macro slot 0, 1 or 2 by identity; any other view does nothing.
	 */
	private void quickMacroClick(View v) {
		if (v.equals(buttonQuickMacro1)) {
			executeQuickMacro(activity, 0);
		} else if (v.equals(buttonQuickMacro2)) {
			executeQuickMacro(activity, 1);
		} else if (v.equals(buttonQuickMacro3)) {
			executeQuickMacro(activity, 2);
		}
	}

	/**
	 * Buttons are enabled only when the state equals 4. The More button is left out of
	 * setButtonsEnabled, so connect and settings stay reachable in every state. The macros icon is
	 * refreshed on each call as well.
	 */
	public void manageUI(int state) {
		boolean enabled = false;
		if (state == 4) {
			enabled = true;
		}
		setButtonsEnabled(enabled);
		manageMacroButtons();
	}
	
	private void setButtonsEnabled(boolean enabled) {
		buttonQuickMacro1.setEnabled(enabled);
		buttonQuickMacro2.setEnabled(enabled);
		buttonQuickMacro3.setEnabled(enabled);
		
		// The image buttons change state through USBRemoteUtils.manageButtonState, while the text
		// buttons use setEnabled directly.
		USBRemoteUtils.manageButtonState(imageButtonMacros, enabled);
		USBRemoteUtils.manageButtonState(imageButtonShortcuts, enabled);
		USBRemoteUtils.manageButtonState(imageButtonMedia, enabled);
		USBRemoteUtils.manageButtonState(imageButtonClipboard, enabled);
	}
	
	/**
	 * Shows the stop image while a macro executes and the normal macros image otherwise. It is
	 * called after starting a macro, on the DONE broadcast and from manageUI.
	 */
	private void manageMacroButtons() {
		if (MacroExec.isExecuting()) {
			imageButtonMacros.setImageResource(R.drawable.ic_macro_stop);
		} else {
			imageButtonMacros.setImageResource(R.drawable.ic_macros_hot);
		}
	}

	/**
	 * Nothing to do here, because the editor is only used to pick a one-off key press; no macro is
	 * being edited.
	 */
	@Override
	public void modifiedAction() {
	}

	/**
	 * Only KEYPRESS actions are handled, and they are sent at once instead of being stored. Any
	 * other action type is ignored.
	 */
	@Override
	public void addAction(MacroAction ma) {
		// key press action
		if (ma.getType() == MacroAction.KEYPRESS) {
			byte modifiers = ((KeyPressMacroAction)ma).getModifiers();
			byte key = ((KeyPressMacroAction)ma).getKey();
			RaldeFenKeyboard.pressAndRelease(modifiers, key, typingSpeed);
	        MacroRecorder.keyboardPressReleaseAction(modifiers, key);
		}
	}

	@Override
	public Macro getMacro() {
		// No macro backs this editor listener, so null is returned.
		return null;
	}
	
	
	/**
	 * Shared by the three quick macro buttons. In long-press mode a tap only shows the hint toast.
	 */
	private class MacroKeyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (longPressMode) {
				Toast.makeText(activity, R.string.quickshortcuts_long_press_required, Toast.LENGTH_SHORT).show();
			} else {
				quickMacroClick(v);
			}
		}
	}
	
	/**
	 * A long press always runs the button's macro, whatever the press mode, and returns true to
	 * consume the event so no click follows.
	 */
	private class MacroKeyOnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			quickMacroClick(v);
			return true;
		}
	}

}
