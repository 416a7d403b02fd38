/*
 * Builds dialogs for keyboard actions: one that adds a release-all-keys action, and a shared
 * editor for key-press and keyboard-report actions. Both editor entry points delegate to
 * getKeyAction, whose flag picks the title, the info text and which action type is created or
 * edited. Modifier keys appear as eight checkboxes mapped to the bits of one byte, and the key is
 * chosen with a group spinner that refills a key spinner from the KeyShortcutUtils tables. On OK
 * the modifier byte and key code are rebuilt from the widgets and handed to the listener as a new
 * action or as an edit.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.KeyPressMacroAction;
import com.raldefen.apps.usbremote.macro.KeyboardMacroAction;
import com.raldefen.apps.usbremote.macro.MacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;
import com.raldefen.apps.usbremote.utils.KeyLabel;
import com.raldefen.apps.usbremote.utils.KeyShortcutUtils;

import java.util.List;

public abstract class MacroEditorKeyDialogs {
	
	
	
	/**
	 * No fields; OK appends a KeyboardMacroAction with modifiers and key both zero, which the
	 * dialog's title and info present as releasing all keys.
	 */
	protected static AlertDialog getReleaseAllKeysAction(final Context ctx, final MacroEditorListener listener) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		final ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		//content:
		dialog.setTitle(R.string.macro_editor_action_keyboard_release_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_keyboard_release_info);
		
		sl.addView(lin);
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				listener.addAction(new KeyboardMacroAction((byte)0, (byte)0));
			}
        });
		dialog.setNegativeButton(R.string.cancel, null);

		return dialog.create();
	}
	
	



	
	/**
	 * Key-press variant, public unlike the other factories; ma is null for a new action, and
	 * modifiers and key prefill the widgets in both modes.
	 */
	public static AlertDialog getKeyPressActionEditor(final Context ctx, final MacroEditorListener listener, final KeyPressMacroAction ma, final byte modifiers, final byte key) {
		return getKeyAction(false, ctx, listener, ma, modifiers, key);
	}
	
	
	/**
	 * Keyboard-report variant with the same parameters as the key-press editor.
	 */
	protected static AlertDialog getKeyboardActionEditor(final Context ctx, final MacroEditorListener listener, final KeyboardMacroAction ma, final byte modifiers, final byte key) {
		return getKeyAction(true, ctx, listener, ma, modifiers, key);
	}
	
			
	
	/**
	 * reportMode true creates or edits a KeyboardMacroAction, false a KeyPressMacroAction; a
	 * non-null ma must be of the matching type because it is cast on OK.
	 */
	private static AlertDialog getKeyAction(final boolean reportMode, final Context ctx, final MacroEditorListener listener, final MacroAction ma, final byte modifiers, final byte key) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		final ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		//content:
		if (reportMode) {
			dialog.setTitle(R.string.macro_editor_action_keyboard_report_title);
			DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_keyboard_report_info);
		} else {
			dialog.setTitle(R.string.macro_editor_action_key_press_title);
			DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_key_press_info);
		}
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_key_layout_info);
		
		// One params object shared by the four columns: width 0 with weight 1 splits each
		// two-column row into equal halves.
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_keyboard_param_modifiers);
		
		
		// The left column holds the left-side modifiers and the right column the right-side ones,
		// paired row by row.
		LinearLayout modifiersLeft = new LinearLayout(ctx);
		modifiersLeft.setOrientation(LinearLayout.VERTICAL);
		modifiersLeft.setLayoutParams(llp);
		LinearLayout modifiersRight = new LinearLayout(ctx);
		modifiersRight.setOrientation(LinearLayout.VERTICAL);
		modifiersRight.setLayoutParams(llp);
		
		final CheckBox cbShiftLeft = new CheckBox(ctx);
		cbShiftLeft.setText("Shift (left)");
		final CheckBox cbShiftRight = new CheckBox(ctx);
		cbShiftRight.setText("Shift (right)");
		modifiersLeft.addView(cbShiftLeft);
		modifiersRight.addView(cbShiftRight);
		
		
		final CheckBox cbCtrlLeft = new CheckBox(ctx);
		cbCtrlLeft.setText("Ctrl (left)");
		final CheckBox cbCtrlRight = new CheckBox(ctx);
		cbCtrlRight.setText("Ctrl (right)");
		modifiersLeft.addView(cbCtrlLeft);
		modifiersRight.addView(cbCtrlRight);
		
		final CheckBox cbAltLeft = new CheckBox(ctx);
		cbAltLeft.setText("Alt (left)");
		final CheckBox cbAltRight = new CheckBox(ctx);
		cbAltRight.setText("AltGr (right)");
		modifiersLeft.addView(cbAltLeft);
		modifiersRight.addView(cbAltRight);

		final CheckBox cbGuiLeft = new CheckBox(ctx);
		cbGuiLeft.setText("GUI/Win (left)");
		final CheckBox cbGuiRight = new CheckBox(ctx);
		cbGuiRight.setText("GUI/Win (right)");
		modifiersLeft.addView(cbGuiLeft);
		modifiersRight.addView(cbGuiRight);
		
		LinearLayout modifiersRow = new LinearLayout(ctx);
		modifiersRow.setOrientation(LinearLayout.HORIZONTAL);
		modifiersRow.addView(modifiersLeft);
		modifiersRow.addView(modifiersRight);
		
		lin.addView(modifiersRow);
		
		
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_keyboard_param_key);
		
		LinearLayout groupColumn = new LinearLayout(ctx);
		groupColumn.setOrientation(LinearLayout.VERTICAL);
		groupColumn.setLayoutParams(llp);
		LinearLayout keyColumn = new LinearLayout(ctx);
		keyColumn.setOrientation(LinearLayout.VERTICAL);
		keyColumn.setLayoutParams(llp);
		
		final Spinner spinnerKey = new Spinner(ctx);
		DialogUtils.addTextView(ctx, groupColumn, R.string.macro_editor_action_keyboard_group);
		final Spinner spinnerGroup = new Spinner(ctx);
		List<String> list = KeyShortcutUtils.getKeyGroupsList();
		ArrayAdapter<String> dataAdapterKey = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, list);
		dataAdapterKey.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGroup.setAdapter(dataAdapterKey);
		
		
		// Group holding the initial key; used both to preselect the group spinner and, in the
		// spinner listener, to tell whether the initial key should be reselected.
		final int group = KeyShortcutUtils.getGroupIndexForKey(key);
		
		// Bit layout shared with the OK handler: the low nibble is left Ctrl 0x01, Shift 0x02, Alt
		// 0x04, GUI 0x08, and the high nibble repeats that order for the right side. For example
		// 0x22 checks both Shift boxes.
		cbShiftLeft.setChecked((modifiers & 0x02) != 0);
		cbShiftRight.setChecked((modifiers & 0x20) != 0);
		cbCtrlLeft.setChecked((modifiers & 0x01) != 0);
		cbCtrlRight.setChecked((modifiers & 0x10) != 0);
		cbAltLeft.setChecked((modifiers & 0x04) != 0);
		cbAltRight.setChecked((modifiers & 0x40) != 0);
		cbGuiLeft.setChecked((modifiers & 0x08) != 0);
		cbGuiRight.setChecked((modifiers & 0x80) != 0);
		
		
		spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { // group selected

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// A new adapter is set on every group change, so any key chosen before in another
			// group is dropped.
			final List<String> list = KeyShortcutUtils.getKeyList(position);
			final ArrayAdapter<String> dataAdapterKey = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, list);
			dataAdapterKey.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerKey.setAdapter(dataAdapterKey);
			
			// Only on the initial group is the original key searched for, by scanning that group's
			// table; row i of the table must match row i of getKeyList for this to select the
			// right entry. If nothing matches, the new adapter's first row stays selected.
			if (position == group) {
				//same group as before
				KeyLabel[] lut = KeyShortcutUtils.getKeyLUTForIndex(group);
				for (int i = 0; i < lut.length; i++) {
					if (lut[i].getKeyCode() == key) {
						spinnerKey.setSelection(i);
						break;
					}
				}
				
			} else {
				spinnerKey.setSelection(0);
			}
				
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		});
		
		groupColumn.addView(spinnerGroup);
		DialogUtils.addTextView(ctx, keyColumn, R.string.macro_editor_action_keyboard_key);
		keyColumn.addView(spinnerKey);
		spinnerGroup.setSelection(group); //this will also trigger filling spinnerKey guts
		
		LinearLayout keyRow = new LinearLayout(ctx);
		keyRow.setOrientation(LinearLayout.HORIZONTAL);
		keyRow.addView(groupColumn);
		keyRow.addView(keyColumn);
		
		lin.addView(keyRow);

		
		sl.addView(lin);
		dialog.setView(sl);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Rebuilt from zero on each OK, so the first bit can be assigned with = and the
				// rest are OR-ed in; for example left Ctrl with right Alt gives 0x01 | 0x40 =
				// 0x41.
				byte modifiersValue = 0;
				if (cbShiftLeft.isChecked()) {
					modifiersValue = 0x02;
				}
				if (cbShiftRight.isChecked()) {
					modifiersValue |= 0x20;
				}
				if (cbCtrlLeft.isChecked()) {
					modifiersValue |= 0x01;
				}
				if (cbCtrlRight.isChecked()) {
					modifiersValue |= 0x10;
				}
				if (cbAltLeft.isChecked()) {
					modifiersValue |= 0x04;
				}
				if (cbAltRight.isChecked()) {
					modifiersValue |= 0x40;
				}
				if (cbGuiLeft.isChecked()) {
					modifiersValue |= 0x08;
				}
				if (cbGuiRight.isChecked()) {
					modifiersValue |= 0x80;
				}
				
				// The key code is taken from the table of the group selected now, indexed by the
				// key spinner row, relying on the same ordering as the spinner listener.
				int group = spinnerGroup.getSelectedItemPosition();
				KeyLabel[] lut = KeyShortcutUtils.getKeyLUTForIndex(group);
				byte keyValue = lut[spinnerKey.getSelectedItemPosition()].getKeyCode();	
				
				// In either mode an edit compares both bytes with the initial values and writes
				// nothing, nor notifies the listener, when both match.
				if (reportMode) {
					if (ma != null) { //edit mode
						if ((modifiersValue != modifiers) || (keyValue != key)) { //only when something was changed
							((KeyboardMacroAction)ma).setModifiers(modifiersValue);
							((KeyboardMacroAction)ma).setKey(keyValue);
							listener.modifiedAction();										
						}
					} else { //create new instance
						listener.addAction(new KeyboardMacroAction(modifiersValue, keyValue));
					}					
				} else {
					if (ma != null) { //edit mode
						if ((modifiersValue != modifiers) || (keyValue != key)) { //only when something was changed
							((KeyPressMacroAction)ma).setModifiers(modifiersValue);
							((KeyPressMacroAction)ma).setKey(keyValue);
							listener.modifiedAction();										
						}
					} else { //create new instance						
						listener.addAction(new KeyPressMacroAction(modifiersValue, keyValue));
					}					
				}	
			}
        });
		// The builder's listeners are used here, so OK closes the dialog at once; no input can be
		// invalid since every widget always holds a value.
		dialog.setNegativeButton(R.string.cancel, null);

		return dialog.create();
		
	}
	
	

	
	
}
