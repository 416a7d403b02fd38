/*
 * Builds the add and edit dialogs for the beep, vibrate and toast macro actions. The beep dialog
 * has no fields, so its OK button uses the builder's own listener and closes on every press. The
 * vibrate and toast dialogs instead rebind OK inside onShow so they can validate input and stay
 * open with a toast when it is bad. On good input they either update the passed action, when it is
 * non-null, or give the listener a new action, and then dismiss.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.BeepMacroAction;
import com.raldefen.apps.usbremote.macro.ToastMacroAction;
import com.raldefen.apps.usbremote.macro.VibrateMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

public abstract class MacroEditorUserDialogs {
	
	/**
	 * Always creates a new BeepMacroAction on OK; there is no edit mode, and the action's
	 * constructor takes no arguments.
	 */
	protected static AlertDialog getBeepActionEditor(final Context ctx, final MacroEditorListener listener) {
		AlertDialog.Builder dialog;
		ScrollView sl;
		LinearLayout lin;

		dialog = new AlertDialog.Builder(ctx);
		sl = new ScrollView(ctx);
		lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_beep_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_beep_info);
		sl.addView(lin);
		dialog.setView(sl);
		
		
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				listener.addAction(new BeepMacroAction());
			}
		});
		
		dialog.setNegativeButton(R.string.cancel, null);
		
		return dialog.create();
	}
	
	
	
	
	

	/**
	 * A null ma means add mode; duration is the current value, shown in the field and compared
	 * against to decide whether anything changed.
	 */
	protected static AlertDialog getVibrateActionEditor(final Context ctx, final MacroEditorListener listener, final VibrateMacroAction ma, final int duration) {
		AlertDialog.Builder dialog;
		final AlertDialog alertDialog;
		ScrollView sl;
		LinearLayout lin;
		final EditText editText;
		
		dialog = new AlertDialog.Builder(ctx);
		sl = new ScrollView(ctx);
		lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_vibrate_title);

		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_vibrate_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_vibrate_param_duration);
		editText = DialogUtils.addNumberEditText(ctx, lin, duration, false);

		sl.addView(lin);
		dialog.setView(sl);

		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);

		alertDialog = dialog.create();
		// Rebinding the positive button's click here, after creation, replaces the auto-dismissing
		// default, so the dialog only closes through the explicit dismiss below.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	int durationValue = DialogUtils.parseInt(editText, -100000);
                		// Accepted durations run from 100 to 10000 inclusive; 99, 10001, or the
                		// -100000 second argument if it comes back, all show the out-of-range
                		// toast.
                		if ((durationValue >= 100) && (durationValue <= 10000)) {
                			if (ma != null) { //editing
                				// An unchanged duration skips the setter and modifiedAction but
                				// still closes the dialog.
                				if (durationValue != duration) { //value modified
                					ma.setDuration(durationValue);
                					listener.modifiedAction();
                				}
                			} else { //adding new
                				listener.addAction(new VibrateMacroAction(durationValue));
                			}
                			alertDialog.dismiss();
                		} else {
                			Toast.makeText(ctx, R.string.macro_editor_error_out_of_range, Toast.LENGTH_SHORT).show();
                		}
                    }
                });
            }
        });	
		return alertDialog;
	}
	
	
	/**
	 * Same add/edit pattern as the vibrate editor, with text as the current message that prefills
	 * the field and is used to detect edits.
	 */
	protected static AlertDialog getToastActionEditor(final Context ctx, final MacroEditorListener listener, final ToastMacroAction ma, final String text) {
		AlertDialog.Builder dialog;
		final AlertDialog alertDialog;
		ScrollView sl;
		LinearLayout lin;
		final EditText editText;
		
		dialog = new AlertDialog.Builder(ctx);
		sl = new ScrollView(ctx);
		lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_toast_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_toast_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_toast_param_message);
		editText = DialogUtils.addEditText(ctx, lin, text);
		sl.addView(lin);
		dialog.setView(sl);

		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);

		alertDialog = dialog.create();		
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	// Leading and trailing spaces are trimmed, so a whitespace-only entry
                    	// counts as empty and is rejected; the trimmed string is what gets stored.
                    	String textValue = editText.getText().toString().trim();
                		if (textValue.length() == 0) {
                			Toast.makeText(ctx, R.string.macro_editor_error_value_must_be_provided, Toast.LENGTH_SHORT).show();
                		} else {
                			if (ma != null) { //editing
                				// Compared against the original text after trimming, so entering
                				// "hi " when text was "hi" counts as unchanged.
                				if (!textValue.equals(text)) { //value modified
                					ma.setText(textValue);
                					listener.modifiedAction();
                				}
                			} else { //adding new
                				listener.addAction(new ToastMacroAction(textValue));
                			}
                			// Dismissal happens only on this valid path; the empty branch above
                			// leaves the dialog open for correction.
                			alertDialog.dismiss();
                		}
                    }
                });
            }
        });
        return alertDialog;
	}
}
