/*
 * Builds the editor dialogs for flow-control actions: defining a label, adding a jump, and setting
 * a loop action with a target label and a count. Each factory returns an unshown AlertDialog built
 * from a scroll view around a vertical layout, and the caller shows it. Results go back only
 * through the MacroEditorListener: addAction for a new action, modifiedAction after the passed
 * action is edited, and getMacro to read the defined labels. The label and loop editors attach
 * their own OK handler in onShow so that a failed check keeps the dialog open, while the jump
 * dialog closes on any OK.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.JumpMacroAction;
import com.raldefen.apps.usbremote.macro.LabelMacroAction;
import com.raldefen.apps.usbremote.macro.LoopMacroAction;
import com.raldefen.apps.usbremote.macro.Macro;
import com.raldefen.apps.usbremote.utils.DialogUtils;

import java.util.List;

public abstract class MacroEditorFlowDialogs {
	
	
	/**
	 * Label editor; ma is null to create a new label, otherwise ma is edited and name is its
	 * current name, which also prefills the text field.
	 */
	protected static AlertDialog getDefineLabelActionEditor(final Context ctx, final MacroEditorListener listener, final LabelMacroAction ma, final String name) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		final ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		//content:
		dialog.setTitle(R.string.macro_editor_action_define_label_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_define_label_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_define_label_param_name);
		final EditText editText = DialogUtils.addEditText(ctx, lin, name);
		
		sl.addView(lin);
		dialog.setView(sl);
		// The null listener still creates the OK button; its real handler is attached in onShow,
		// because a builder listener always dismisses the dialog after running.
		dialog.setPositiveButton(R.string.ok, null);
		dialog.setNegativeButton(R.string.cancel, null);
		
		final AlertDialog alertDialog = dialog.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// getButton returns the button only once the dialog is shown, which is why the
				// handler is set here.
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Trimmed, so a name of only spaces counts as empty, is rejected with a
						// toast and leaves the dialog open.
						String nameValue = editText.getText().toString().trim();
						if (nameValue.length() < 1) {
							Toast.makeText(ctx, R.string.macro_editor_error_value_must_be_provided, Toast.LENGTH_SHORT).show();
						} else {
							if (ma != null) { //edit mode
								// An unchanged name is skipped, otherwise it would collide with
								// its own entry in the defined label list; names are kept in lower
								// case, so a change of case alone is no change.
								if (!nameValue.equalsIgnoreCase(name)) { //only when the name was changed
									boolean canSet = true;
									// The loop does not stop at the first match; canSet only ever
									// flips to false, so the outcome is the same.
									List<String> definedLabels = listener.getMacro().getDefinedLabels();
									for (String p : definedLabels) {
										if (p.equalsIgnoreCase(nameValue)) {
											canSet = false;
										}
									}
									if (canSet) {
										// Any exception from setName or modifiedAction is caught
										// and ignored, and execution goes on to dismiss the
										// dialog.
										try {
											ma.setName(nameValue);
											listener.modifiedAction();										
										} catch (Exception e) {}
									} else {
										// The error dialog is shown and the editor stays open with
										// the typed name.
										DialogUtils.getErrorDialog(ctx, R.string.macro_editor_error_already_defined).show();
										return;
									}
								}
							} else { //create new instance
								// A new label gets the same duplicate check as edit mode.
								for (String p : listener.getMacro().getDefinedLabels()) {
									if (p.equalsIgnoreCase(nameValue)) {
										DialogUtils.getErrorDialog(ctx, R.string.macro_editor_error_already_defined).show();
										return;
									}
								}
								// An exception from the constructor or addAction is likewise
								// ignored and the dialog still closes.
								try {
									listener.addAction(new LabelMacroAction(nameValue));
								} catch (Exception e) {}
							}	
							
							// Reached after a valid new label, an accepted rename, or an edit
							// whose name is unchanged ignoring case, which closes without calling
							// the listener.
							alertDialog.dismiss();
						}
					}
				});

			}
		});
		
		return alertDialog;

	}
	
	
	/**
	 * The jump dialog has no fields and no edit mode; OK always appends a fresh JumpMacroAction
	 * through the listener.
	 */
	protected static AlertDialog getJumpActionEditor(final Context ctx, final MacroEditorListener listener) {
		
		final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		final ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		//content:
		dialog.setTitle(R.string.macro_editor_action_jump_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_jump_info);
		
		sl.addView(lin);
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				listener.addAction(new JumpMacroAction());				
			}
        });
		dialog.setNegativeButton(R.string.cancel, null);

		return dialog.create();
		
	}	
	
	
	/**
	 * Loop editor; ma is null to create a new loop, and label and count are the current values
	 * used to preselect the spinner and fill the count field. With no labels defined an error
	 * dialog is returned in place of the editor, so a loop can't be made without a target.
	 */
	protected static AlertDialog getLoopActionEditor(final Context ctx, final MacroEditorListener listener, final LoopMacroAction ma, final String label, final int count) {
		AlertDialog alertDialog;
		final Macro m = listener.getMacro();
		// Read once when the dialog is built; the spinner adapter and the OK handler both index
		// this same list, so spinner positions map straight to label names.
		final List<String> list = m.getDefinedLabels();
		
		if (list.size() == 0) {
			alertDialog = DialogUtils.getErrorDialog(ctx, R.string.macro_editor_error_no_labels_defined);
		} else {
			//editor:
			final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
			final ScrollView sl = new ScrollView(ctx);
			final LinearLayout lin = new LinearLayout(ctx);
			lin.setOrientation(LinearLayout.VERTICAL);
			//content:
			dialog.setTitle(R.string.macro_editor_action_loop_title);
			DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_loop_info);
			DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_loop_param_label);
			final Spinner spinner = new Spinner(ctx);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);			
			// Falls back to the first label when label is null or not in the list; this match is
			// case-sensitive, unlike the duplicate check in the label editor.
			int position = 0;
			if (label != null) {
				for (int i = 0; i < list.size(); i++) {
					String s = list.get(i);
					if (s.equals(label)) {
						position = i;
						break;
					}
				}
			}
			// The false argument turns off the selection animation.
			spinner.setSelection(position, false);			
			lin.addView(spinner);
			
			DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_loop_param_count);
			final EditText editText = DialogUtils.addNumberEditText(ctx, lin, count, false);
			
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

							String labelValue = list.get(spinner.getSelectedItemPosition());
							// An empty or non-numeric field gives -100000, which is out of range.
							int countValue = DialogUtils.parseInt(editText, -100000);
							// Accepted range is 0 to 1000 inclusive: 1000 passes, while 1001 or -1
							// shows the toast and keeps the dialog open.
							if ((countValue < 0) || (countValue > 1000)) {
								Toast.makeText(ctx, R.string.macro_editor_error_out_of_range, Toast.LENGTH_SHORT).show();
							} else {
								
								if (ma != null) { //edit mode
									// A change of label or count alone is enough; both are then
									// written together, and an unchanged pair closes without
									// notifying the listener.
									if (!labelValue.equals(label) || (countValue != count) ) { //only when something was changed
										ma.setLabel(labelValue);
										ma.setTargetCount(countValue);
										listener.modifiedAction();										
									}
								} else { //create new instance
									listener.addAction(new LoopMacroAction(labelValue, countValue));
								}
								
								alertDialog.dismiss();			
							}
						}
					});
					
				}
			});
		
		}
        
        // Either the error dialog or the editor, for the caller to show.
        return alertDialog;

	}
	
	

	
	
}
