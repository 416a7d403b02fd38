/*
 * Builds the editor dialogs for three simple macro actions: comment text, keyboard layout and
 * speed. Each static method fills a scrolling vertical form with one input, preselects it from the
 * current value passed in, and returns the created dialog without showing it. On OK, a non-null
 * action is edited in place, and the listener is told through modifiedAction only when the value
 * changed. A null action instead means a new one is built and handed to listener.addAction, while
 * Cancel just closes the dialog.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.CommentMacroAction;
import com.raldefen.apps.usbremote.macro.SetLayoutMacroAction;
import com.raldefen.apps.usbremote.macro.SetSpeedMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MacroEditorOtherDialogs {

	/**
	 * ma is the action being edited, or null to add a new one; text is the value used both to
	 * prefill the field and to decide on OK whether anything changed.
	 */
	protected static AlertDialog getCommentActionEditor(final Context ctx, final MacroEditorListener listener, final CommentMacroAction ma, final String text) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		ScrollView sl = new ScrollView(ctx);
		LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		dialog.setTitle(R.string.macro_editor_action_comment_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_comment_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_comment_param_text);
		final EditText editText = DialogUtils.addEditText(ctx, lin, text);
		sl.addView(lin);
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Whitespace is trimmed before the comparison, so with text "abc" an entry of "
				// abc " counts as unchanged and nothing is reported; an empty entry is still
				// accepted and applied.
				String textValue = editText.getText().toString().trim();
				if (ma != null) {
					if (!(textValue.equals(text))) {
						ma.setText(textValue);
						listener.modifiedAction();
					}
				} else {
					listener.addAction(new CommentMacroAction(textValue));
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		return dialog.create();
	}
	
	protected static AlertDialog getSetLayoutActionEditor(final Context ctx, final MacroEditorListener listener, final SetLayoutMacroAction ma, final String layoutCode) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		ScrollView sl = new ScrollView(ctx);
		LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		dialog.setTitle(R.string.macro_editor_action_set_layout_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_set_layout_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_set_layout_param_layout);
        final Spinner spinner = new Spinner(ctx);
        List<String> list = new ArrayList<String>();
        // The spinner shows layout names, while the chosen value is later read from getLayoutCodes
        // at the same position, so the two arrays are used as parallel lists.
        CharSequence[] layouts = KeyboardLayout.getLayoutNames(true);
        for (CharSequence item: layouts) {
            list.add(item.toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        String layoutToSet = "en-US";
        if (layoutCode != null) {
        	layoutToSet = layoutCode;
        }
        // Searches the codes for layoutToSet, ignoring case, and keeps the first entry selected
        // when nothing matches; a null layoutCode makes this search for en-US.
        int position = 0;
        layouts = KeyboardLayout.getLayoutCodes();
        for (int i = 0; i < layouts.length; i++) {
        	if (layouts[i].toString().equalsIgnoreCase(layoutToSet)) {
        		position = i;
        		break;
        	}
        }
        spinner.setSelection(position);
        
        lin.addView(spinner);
        
		sl.addView(lin);
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
		        CharSequence[] codes = KeyboardLayout.getLayoutCodes();
		        // The spinner position indexes the codes array directly, and the comparison with
		        // layoutCode is case-sensitive, so a stored code matched above only by ignoring
		        // case is treated as a change.
		        String layoutCodeValue = codes[spinner.getSelectedItemPosition()].toString();
				if (ma != null) {
					if (!(layoutCodeValue.equals(layoutCode))) {
						ma.setLayoutCode(layoutCodeValue);
						listener.modifiedAction();
					}
				} else {
					listener.addAction(new SetLayoutMacroAction(layoutCodeValue));
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		return dialog.create();
	}
	
	protected static AlertDialog getSetSpeedActionEditor(final Context ctx, final MacroEditorListener listener, final SetSpeedMacroAction ma, final int speed) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		ScrollView sl = new ScrollView(ctx);
		LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		dialog.setTitle(R.string.macro_editor_action_set_speed_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_set_speed_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_set_speed_param_speed);
        final Spinner spinner = new Spinner(ctx);
        // Values and labels are parallel by index: 0 is shown as >200%, 1 as 100%, 2 as 50%, 5 as
        // 20% and 10 as 10%.
        final int[] speedValues = { 0, 1, 2, 5, 10 };
        List<String> list = new ArrayList<String>();
        list.add(">200%");
        list.add("100%");
        list.add("50%");
        list.add("20%");
        list.add("10%");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Defaults to index 1 (value 1, shown as 100%) when speed is not in the list; for example
        // speed 5 selects index 3 (20%), while speed 3 falls back to 100%.
        int position = 1;
        for (int i = 0; i < speedValues.length; i++) {
        	if (speedValues[i] == speed) {
        		position = i;
        		break;
        	}
        }
        spinner.setSelection(position);
        
        lin.addView(spinner);
        
		sl.addView(lin);
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
		        // Maps the selected position back to its numeric value, so speed 3 left at the
		        // default becomes 1 and is reported as a modification.
		        int speedValue = speedValues[spinner.getSelectedItemPosition()];
				if (ma != null) {
					if (speedValue != speed) {
						ma.setSpeed(speedValue);
						listener.modifiedAction();
					}
				} else {
					listener.addAction(new SetSpeedMacroAction(speedValue));
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		return dialog.create();
	}	
}
