/*
 * Builds the Android alert dialogs that create or edit mouse macro actions: a click, a scroll, a
 * relative move, a full report combining buttons, movement and scroll, and a fixed report with
 * every field zero. The four editors lay out labels and inputs with DialogUtils in a vertical
 * layout inside a scroll view, seeding them from the values passed in. When an action object is
 * passed, OK writes the new values into it and calls modifiedAction only if something changed.
 * When it is null, OK hands a new action to addAction. Out-of-range input shows a toast and keeps
 * the dialog open.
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
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.MouseClickMacroAction;
import com.raldefen.apps.usbremote.macro.MouseMacroAction;
import com.raldefen.apps.usbremote.macro.MouseMoveMacroAction;
import com.raldefen.apps.usbremote.macro.MouseScrollMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

/**
 * Holds only static builders; being abstract, it cannot be instantiated directly, and the
 * protected methods are reachable from this package and from subclasses.
 */
public abstract class MacroEditorMouseDialogs {

	
	
	/**
	 * Editor for a click action; buttons and count seed the inputs and are also the baseline
	 * compared on OK to decide whether ma changed. Pass ma as null to create a new action instead.
	 */
	protected static AlertDialog getMouseClickActionEditor(final Context ctx, final MacroEditorListener listener, 
			final MouseClickMacroAction ma, final byte buttons, final int count) {
		
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

		ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_mouse_click_title);
		
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_click_info);
		
		//buttons (bits: 1 = left, 2 = right, 4 = middle)
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_param_buttons);
		final RadioButton rbLeft = new RadioButton(ctx);
		rbLeft.setText(R.string.macro_editor_action_mouse_button_left);
		final RadioButton rbMiddle = new RadioButton(ctx);
		rbMiddle.setText(R.string.macro_editor_action_mouse_button_middle);
		final RadioButton rbRight = new RadioButton(ctx);
		rbRight.setText(R.string.macro_editor_action_mouse_button_right);
		
		// The radio index follows the order left, middle, right, and the middle bit is tested
		// first, so a mask holding several buttons shows only one. For example, 6 (right and
		// middle) selects index 1, middle, while 0 or 1 selects left.
		int index = 0;
		if ((buttons & 4) != 0) {
			index = 1;
		} else if ((buttons & 2) != 0) {
			index = 2;
		}
		DialogUtils.addRadioButtonGroup(lin, new RadioButton[] {rbLeft, rbMiddle, rbRight}, index);
		
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_param_count);
		// The count field starts at the current count; OK accepts only values from 0 to 100.
		final EditText editText = DialogUtils.addNumberEditText(ctx, lin, count, false);
		
		sl.addView(lin);		
		dialog.setView(sl);
		// The listeners are null here because the positive button's click handler is replaced once
		// the dialog is shown. A listener given to the builder would close the dialog even on
		// invalid input.
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);		

    	final AlertDialog alertDialog = dialog.create();
    	// The positive button can only be fetched after the dialog is shown, so the handler is
    	// attached in onShow.
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	// Rebuilds the mask from the radio choice using the same bit values as the
		            	// seeding code, so with one radio checked the result is 1, 4 or 2.
		            	byte buttonsValue = 0;
		            	if (rbLeft.isChecked()) {
		            		buttonsValue = 1;
		            	}
		            	if (rbMiddle.isChecked()) {
		            		buttonsValue |= 4;
		            	}
		            	if (rbRight.isChecked()) {
		            		buttonsValue |= 2;
		            	}
		            	// If parseInt yields the -100000 passed to it, that value fails the range
		            	// check below and the toast is shown.
		            	int countValue = DialogUtils.parseInt(editText, -100000);
		            	if ((countValue >= 0) && (countValue <= 100)) {
		            		if (ma != null) {
		            			// Editing an existing action notifies the listener only when the
		            			// mask or count differs from the values the dialog opened with;
		            			// pressing OK with nothing changed just closes the dialog.
		            			if ((buttons != buttonsValue) || (count != countValue)) {
		            				ma.setButtons(buttonsValue);
		            				ma.setCount(countValue);
		            				listener.modifiedAction();
		            			}		            			
		            		} else {
		            			listener.addAction(new MouseClickMacroAction(buttonsValue, countValue));		            					
		            		}
		            		// The dialog is dismissed by hand because the replaced click handler
		            		// bypasses the automatic dismissal. On invalid input this line is
		            		// skipped, so the user can correct the field.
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
	 * Editor for a scroll action; the signed scroll value is split into a magnitude field and an
	 * up/down choice.
	 */
	protected static AlertDialog getMouseScrollActionEditor(final Context ctx, final MacroEditorListener listener, 
			final MouseScrollMacroAction ma, final byte scroll) {
		
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

		ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_mouse_scroll_title);
		
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_scroll_info);
		
		//scroll
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_param_scroll);
		// The field shows only the magnitude and the sign goes to the radio group below, so -3
		// shows 3 with Down selected.
		final EditText editTextScroll = DialogUtils.addNumberEditText(ctx, lin, Math.abs(scroll), false);
		
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_text_scroll_direction);
		final RadioButton rbUp = new RadioButton(ctx);
		rbUp.setText(R.string.macro_editor_action_mouse_text_scroll_direction_up);
		final RadioButton rbDown = new RadioButton(ctx);
		rbDown.setText(R.string.macro_editor_action_mouse_text_scroll_direction_down);
		
		// Zero and positive values select Up.
		int index = 0;
		if (scroll < 0) {
			index = 1;
		} 
		DialogUtils.addRadioButtonGroup(lin, new RadioButton[] {rbUp, rbDown}, index);
		
		
		sl.addView(lin);		
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);		

    	final AlertDialog alertDialog = dialog.create();
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	
		            	int scrollTmp = DialogUtils.parseInt(editTextScroll, -100000);
		            	
		            	byte scrollValue;
		            	// Down negates the typed magnitude: 5 with Down becomes -5, and 5 with Up
		            	// stays 5.
		            	if (rbDown.isChecked()) {
		            		scrollValue = (byte) -scrollTmp;
		            	} else {
		            		scrollValue = (byte) scrollTmp;
		            	}
		            	
		            	// The check is made on the typed number, not the cast byte. A value such
		            	// as 300, which the cast would wrap to 44, is therefore rejected before
		            	// scrollValue is used.
		            	if ((scrollTmp >= -127) && (scrollTmp <= 127)) {
		            		
		            		if (ma != null) {
		            			// The comparison is against the opening value, so switching 3 Up
		            			// to 3 Down counts as a change (3 versus -3).
		            			if (scrollValue != scroll) {
		            				ma.setScroll(scrollValue);
		            				listener.modifiedAction();
		            			}		            			
		            		} else {
		            			listener.addAction(new MouseScrollMacroAction(scrollValue));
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
	 * Editor for a relative move; dx and dy are edited directly as signed numbers in two fields,
	 * with no separate direction control.
	 */
	protected static AlertDialog getMouseMoveActionEditor(final Context ctx, final MacroEditorListener listener, 
			final MouseMoveMacroAction ma, final byte dx, final byte dy) {
		
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);

		ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_mouse_move_title);
		
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_move_info);
		//dx
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_param_dx);
		final EditText editTextX = DialogUtils.addNumberEditText(ctx, lin, dx, true);
		
		//dy
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_param_dy);
		final EditText editTextY = DialogUtils.addNumberEditText(ctx, lin, dy, true);
		
		sl.addView(lin);		
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);		

    	final AlertDialog alertDialog = dialog.create();
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	// An unparsed field returning -100000 falls outside -127..127 and is
		            	// rejected by the check below.
		            	int dxTmp = DialogUtils.parseInt(editTextX, -100000);
		            	int dyTmp = DialogUtils.parseInt(editTextY, -100000);
		            	byte dxValue = (byte) dxTmp;
		            	byte dyValue = (byte) dyTmp;
		            	
		            	// Both axes must lie within -127..127. If either fails, the whole input is
		            	// rejected and nothing is written to ma.
		            	if ((dxTmp >= -127) && (dxTmp <= 127) && (dyTmp >= -127) && (dyTmp <= 127)) {
		            		
		            		if (ma != null) {
		            			// Both setters run even if only one axis changed, so the action
		            			// always matches both fields after OK.
		            			if ((dxValue != dx) || (dyValue != dy)) {
		            				ma.setDx(dxValue);
		            				ma.setDy(dyValue);
		            				listener.modifiedAction();
		            			}		            			
		            		} else {
		            			listener.addAction(new MouseMoveMacroAction(dxValue, dyValue));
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
	 * Editor for a full report that sets buttons, dx, dy and scroll at once; a null ma creates a
	 * new MouseMacroAction.
	 */
	protected static AlertDialog getMouseReportActionEditor(final Context ctx, final MacroEditorListener listener, 
			final MouseMacroAction ma, final byte buttons, final byte dx, final byte dy, final byte scroll) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_mouse_report_title);
		
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_report_info);
		
		//buttons (bits: 1 = left, 2 = right, 4 = middle)
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_mouse_param_buttons);
		// Check boxes are used here instead of the click editor's radios, so any combination of
		// buttons can be held in one report; left and right together give mask 3.
		final CheckBox cbLeft = new CheckBox(ctx);
		cbLeft.setText(R.string.macro_editor_action_mouse_button_left);
		final CheckBox cbMiddle = new CheckBox(ctx);
		cbMiddle.setText(R.string.macro_editor_action_mouse_button_middle);
		final CheckBox cbRight = new CheckBox(ctx);
		cbRight.setText(R.string.macro_editor_action_mouse_button_right);
		cbLeft.setChecked((buttons & 1) != 0);
		cbMiddle.setChecked((buttons & 4) != 0);
		cbRight.setChecked((buttons & 2) != 0);
		lin.addView(cbLeft);
		lin.addView(cbMiddle);
		lin.addView(cbRight);
		
		//dx
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_mouse_param_dx);
		final EditText editTextX = DialogUtils.addNumberEditText(ctx, lin, dx, true);
		
		//dy
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_mouse_param_dy);
		final EditText editTextY = DialogUtils.addNumberEditText(ctx, lin, dy, true);
		
		//scroll
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_mouse_param_scroll);
		// Scroll is again split into a magnitude and a direction, exactly as in the scroll editor.
		final EditText editTextScroll = DialogUtils.addNumberEditText(ctx, lin, Math.abs(scroll), false);

		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_text_scroll_direction);
		final RadioButton rbUp = new RadioButton(ctx);
		rbUp.setText(R.string.macro_editor_action_mouse_text_scroll_direction_up);
		final RadioButton rbDown = new RadioButton(ctx);
		rbDown.setText(R.string.macro_editor_action_mouse_text_scroll_direction_down);
		
		int index = 0;
		if (scroll < 0) {
			index = 1;
		} 
		DialogUtils.addRadioButtonGroup(lin, new RadioButton[] {rbUp, rbDown}, index);
		
		sl.addView(lin);		
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);		

    	final AlertDialog alertDialog = dialog.create();
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	
		            	// The mask is built from the check boxes. Left, middle and right all
		            	// checked give 1|4|2 = 7, and none checked gives 0, a report with no
		            	// button held.
		            	byte buttonsValue = 0;
		            	if (cbLeft.isChecked()) {
		            		buttonsValue = 1;
		            	}
		            	if (cbMiddle.isChecked()) {
		            		buttonsValue |= 4;
		            	}
		            	if (cbRight.isChecked()) {
		            		buttonsValue |= 2;
		            	}
		            	int dxTmp = DialogUtils.parseInt(editTextX, -100000);
		            	int dyTmp = DialogUtils.parseInt(editTextY, -100000);
		            	byte dxValue = (byte) dxTmp;
		            	byte dyValue = (byte) dyTmp;
		            	
		            	int scrollTmp = DialogUtils.parseInt(editTextScroll, -100000);
		            	
		            	byte scrollValue;
		            	if (rbDown.isChecked()) {
		            		scrollValue = (byte) -scrollTmp;
		            	} else {
		            		scrollValue = (byte) scrollTmp;
		            	}

		            	// All three numbers must be in range. Otherwise the toast is shown, the
		            	// dialog stays open and ma is untouched.
		            	if ((dxTmp >= -127) && (dxTmp <= 127) && (dyTmp >= -127) && (dyTmp <= 127) 
		            			&& (scrollTmp >= -127) && (scrollTmp <= 127)) {
		            		if (ma != null) {
		            			// A change in any one of the four fields rewrites all four values
		            			// and notifies the listener once.
		            			if ((buttonsValue != buttons) || (dxValue != dx) || (dyValue != dy) || (scrollValue != scroll)) {
		            				ma.setButtons(buttonsValue);
		            				ma.setX(dxValue);
		            				ma.setY(dyValue);
		            				ma.setScroll(scrollValue);
		            				listener.modifiedAction();
		            			}			            			
		            		} else {
		            			listener.addAction(new MouseMacroAction(buttonsValue, dxValue, dyValue, scrollValue));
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
	 * Dialog with no inputs; confirming adds a report whose buttons, movement and scroll are all
	 * zero, so its mask holds no button.
	 */
	protected static AlertDialog getReleaseAllButtonsAction(Context ctx, final MacroEditorListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		dialog.setTitle(R.string.macro_editor_action_mouse_release_title);
    	DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_mouse_release_info);
    	
		sl.addView(lin);		
		dialog.setView(sl);
		// The builder's listener is used here because there is nothing to validate, so the dialog
		// closes on OK in the usual way.
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   byte dx = 0;
	        	   byte dy = 0;
	        	   byte buttons = 0;
	        	   byte scroll = 0;
           		   // A new action is always added; unlike the other editors, there is no existing
           		   // action to modify.
           		   listener.addAction(new MouseMacroAction(buttons, dx, dy, scroll));
	           }
	    });
		dialog.setNegativeButton(R.string.cancel, null);
		
		return dialog.create();
	}

}
