package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference whose dialog lets several entries be checked. The checked entry values are
 * stored as one String joined by "|", e.g. "Keyboard|Mouse", which readers test with contains().
 */
public class MultiSelectListPreference extends ListPreference {

	/**
	 * The separator is a regex metacharacter, so split() below must escape it.
	 */
	private static final String SEPARATOR = "|";

	private boolean[] checked;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Marks each entry value that is one of the "|"-separated items of the stored value.
	 */
	private boolean[] getCheckedValues() {
		CharSequence[] values = getEntryValues();
		boolean[] result = new boolean[values.length];
		String value = getValue();
		if (value != null) {
			// split() takes a regex, and a bare "|" would split between every character.
			String[] items = value.split("\\" + SEPARATOR);
			for (int i = 0; i < values.length; i++) {
				for (String item : items) {
					// An entry value that itself contains "|" is split apart here, so it never
					// shows as checked again once stored.
					if (item.equals(values[i].toString())) {
						result[i] = true;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The positive button set by DialogPreference stays; the single-choice list of
		// ListPreference is replaced by a multi-choice one.
		checked = getCheckedValues();
		// checked is the array the dialog shows, so each click updates it in place for
		// onDialogClosed to read.
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// checked is null until the dialog has been prepared once.
		if (positiveResult && checked != null) {
			CharSequence[] values = getEntryValues();
			StringBuilder sb = new StringBuilder();
			// Values are joined in entry order, not click order, e.g. "Keyboard|Mouse"; with
			// nothing checked the stored value is "".
			for (int i = 0; i < values.length; i++) {
				if (checked[i]) {
					if (sb.length() > 0) {
						sb.append(SEPARATOR);
					}
					sb.append(values[i]);
				}
			}
			String value = sb.toString();
			// The listener may veto the change, and then the stored value stays as it was.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	/**
	 * The checked entries joined by ", ".
	 */
	@Override
	public String getSummary() {
		CharSequence[] entries = getEntries();
		boolean[] values = getCheckedValues();
		StringBuilder sb = new StringBuilder();
		// entries[i] labels values[i], so both arrays must have the same length.
		for (int i = 0; i < values.length; i++) {
			if (values[i]) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(entries[i]);
			}
		}
		return sb.toString();
	}
}
