package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.raldefen.apps.usbremote.R;

/**
 * Preference that stores an int from 0 to 100, chosen with a SeekBar in a dialog.
 */
public class SeekBarPreference extends Preference {

	/**
	 * The seek bar's range is 0 to MAX, so every value stored here is within 0..100.
	 */
	private static final int MAX = 100;

	/**
	 * android:defaultValue, or 0 without one. Set from the super constructor, so it has no
	 * initializer that would overwrite it.
	 */
	private int defaultValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		defaultValue = a.getInt(index, 0);
		return defaultValue;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	@Override
	protected void onClick() {
		final SeekBar seekBar = new SeekBar(getContext());
		seekBar.setMax(MAX);
		// With nothing persisted yet, the bar starts at android:defaultValue, or 0 without one.
		seekBar.setProgress(getPersistedInt(defaultValue));

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(getTitle());
		alert.setView(seekBar);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int value = seekBar.getProgress();
				if (callChangeListener(value)) {
					persistInt(value);
					// The preference is redrawn with the new value; without this its shown state
					// stays stale.
					notifyChanged();
				}
			}
		});
		// Cancel only dismisses the dialog; nothing is persisted.
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
}
