/*
 * Builds the dialog used both to add a new touch macro action and to edit an existing one, taking
 * X, Y and a pressed flag. The OK handler is attached after the dialog is shown, so invalid input
 * keeps the dialog open with a short error toast. Valid input either updates the passed action or
 * hands a new one to the listener, and then the dialog closes.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.TouchMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

public abstract class MacroEditorTouchScreenDialogs {
	
	/**
	 * Passing a null ma selects add mode; otherwise x, y and tipSwitch are the action's current
	 * values, used both to prefill the fields and to detect changes.
	 */
	protected static AlertDialog getTouchActionEditor(final Context ctx, final MacroEditorListener listener, final TouchMacroAction ma, final boolean tipSwitch, final int x, final int y) {
		AlertDialog.Builder dialog;
		final AlertDialog alertDialog;
		ScrollView sl;
		LinearLayout lin;
		final CheckBox tipSwitchCheckBox;
		final EditText editTextX;
		final EditText editTextY;
		
		dialog = new AlertDialog.Builder(ctx);
		sl = new ScrollView(ctx);
		lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_touch_title);

		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_touch_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_touch_param_x);
		editTextX = DialogUtils.addNumberEditText(ctx, lin, x, false);
		
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_touch_param_y);
		editTextY = DialogUtils.addNumberEditText(ctx, lin, y, false);
		
		tipSwitchCheckBox = new CheckBox(ctx);
		tipSwitchCheckBox.setText(R.string.macro_editor_action_touch_param_pressed);
		tipSwitchCheckBox.setChecked(tipSwitch);
		lin.addView(tipSwitchCheckBox);
		
		sl.addView(lin);
		dialog.setView(sl);

		// The null listener is replaced in onShow, because a listener set through the builder
		// would close the dialog even on invalid input.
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
                    	int xValue = DialogUtils.parseInt(editTextX, -100000);
                    	int yValue = DialogUtils.parseInt(editTextY, -100000);
                    	boolean tipSwitchValue = tipSwitchCheckBox.isChecked();
                		// Both coordinates must lie in 0..10000 inclusive; for example x=10001
                		// fails and shows the toast, as does a field that comes back as the
                		// -100000 second argument passed above.
                		if ((xValue >= 0) && (xValue <= 10000) && (yValue >= 0) && (yValue <= 10000)) {
                			if (ma != null) { //editing
                				// Only a real change calls the setters and modifiedAction;
                				// pressing OK with untouched fields just closes the dialog.
                				if ((xValue != x) || (yValue != y) || (tipSwitchValue != tipSwitch)) { //value modified
                					ma.setTipSwitch(tipSwitchValue);
                					ma.setX(xValue);
                					ma.setY(yValue);
                					listener.modifiedAction();
                				}
                			} else { //adding new
                				listener.addAction(new TouchMacroAction(tipSwitchValue, xValue, yValue));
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
	
	
	

}
