/*
 * Shows the mouse settings screen and lets the user pick a mousepad aspect ratio through a dialog
 * built in code instead of a stock preference. The dialog's radio buttons and text field are
 * created anew on each click inside an anonymous click listener, which keeps them as fields so its
 * helper methods can read and update them. A chosen ratio is checked against RATIO_MIN and
 * RATIO_MAX, saved as a float under settings_mouse_ratio, and read back through
 * getMousepadAspectRatio, which returns 0 whenever the mouse mode is not touchscreen. While the
 * activity is resumed, a mode change enables or disables the ratio entry and refreshes its
 * summary.
 */
package com.raldefen.apps.usbremote.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.TipsManager;

public class SettingsMouseActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Inclusive bounds for any ratio other than 0; 0 stands for the default and is accepted by
	 * itself.
	 */
	private final static float RATIO_MIN = 0.3f;
	private final static float RATIO_MAX = 3.0f;	
	
	private Preference prefMousePadRatio;
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_settings_mouse);
		
		SettingsHelper.setSummary(this, "settings_mouse_mode");
		SettingsHelper.setSummary(this, "settings_sensitivity_mouse");
		SettingsHelper.setSummary(this, "settings_sensitivity_scroll");
		SettingsHelper.setSummary(this, "settings_mouse_click_speed");		
		SettingsHelper.setSummary(this, "settings_mouse_accuracy");
		
		

		prefMousePadRatio = findPreference("settings_mouse_ratio");
		prefMousePadRatio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// radioButtons and ratioValues are parallel arrays of this length, and the last slot
			// is always the custom option.
			private final int RADIO_BUTTON_COUNT = 5;
			RadioButton[] radioButtons;		
			float[] ratioValues;
			EditText editTextRatio;
			
			// Checks the first button whose preset equals the ratio exactly and empties the field;
			// with no match it falls back to custom, e.g. 2.5 checks custom and shows "2.5".
			// setChecked fires onCheckedListener, which writes "" or "1" into the field, so the
			// field text has to be set after setChecked.
			private void setRadioButton(float ratio) {				
				for (int i=0; i<RADIO_BUTTON_COUNT; i++) {
					if (ratioValues[i] == ratio) {
						radioButtons[i].setChecked(true);
						editTextRatio.setText("");
						editTextRatio.setEnabled(false);
						return;
					}
				}
				//no match
				radioButtons[RADIO_BUTTON_COUNT-1].setChecked(true);
				editTextRatio.setText(String.valueOf(ratio));			
				editTextRatio.setEnabled(true);			
			}
			
			// Returns the preset of the checked preset button, or the parsed field value when
			// custom is checked; text that does not parse, such as an empty field, leaves -1,
			// which the OK handler rejects.
			private float getSelectedRatio() {
				float ratio = -1.0f;
				if (!radioButtons[RADIO_BUTTON_COUNT-1].isChecked()) { // not "custom"					
					for (int i=0; i < RADIO_BUTTON_COUNT-1; i++) {
						if (radioButtons[i].isChecked()) {
							ratio = ratioValues[i];
							break;
						}
					}
				} else { //custom
					try {
						ratio = Float.parseFloat(editTextRatio.getText().toString());
					} catch (Exception ignore) {					
					}
				}
				return ratio;				
			}

			// Makes the separately created buttons act as one group by unchecking all the others
			// when one is checked; those unchecks fire this listener again with isChecked false,
			// which does nothing. Picking custom enables the field and seeds it with "1".
			private CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						for (int i=0; i<RADIO_BUTTON_COUNT; i++) {
							if (!buttonView.equals(radioButtons[i])) {
								radioButtons[i].setChecked(false);
							}
						}
						boolean customRatio = buttonView.equals(radioButtons[RADIO_BUTTON_COUNT-1]);
						editTextRatio.setEnabled(customRatio);
						if (!customRatio) {
							editTextRatio.setText("");
						} else {
							editTextRatio.setText("1");
						}
					}																										
				}
			};
			
			private void addRadioButton(int index, String name, float ratio) {
				RadioButton rb = new RadioButton(SettingsMouseActivity.this);
				rb.setText(name);
				rb.setOnCheckedChangeListener(onCheckedListener);			
				radioButtons[index] = rb;
				ratioValues[index] = ratio;
			}
			
			
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SettingsMouseActivity.this);
				alert.setTitle(R.string.settings_mouse_ratio_title);
				
				Context ctx = SettingsMouseActivity.this;
				
				LinearLayout lin = new LinearLayout(SettingsMouseActivity.this);
				lin.setOrientation(LinearLayout.VERTICAL);
				
				TextView tvInfo = new TextView(SettingsMouseActivity.this);
				tvInfo.setText(R.string.settings_mouse_ratio_info);				
			
				editTextRatio = new EditText(SettingsMouseActivity.this);
				editTextRatio.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);								
								
				radioButtons = new RadioButton[RADIO_BUTTON_COUNT];
				ratioValues = new float[RADIO_BUTTON_COUNT];
				
				// Index 0 holds 0.0, the same value saved for the default, so setRadioButton
				// matches it when no ratio is set.
				addRadioButton(0, ctx.getString(R.string.settings_mouse_ratio_default), 0.0f);				
				addRadioButton(1, "4:3 (1.33)", 1.33f);				
				addRadioButton(2, "16:9 (1.78)", 1.78f);				
				addRadioButton(3, "16:10 (1.60)", 1.60f);				
				addRadioButton(4, ctx.getString(R.string.settings_mouse_ratio_custom) + " (0.30 - 3.00)", -1);	
								
				// Must run after all five buttons exist, since it walks every index.
				setRadioButton(getMousepadAspectRatio(SettingsMouseActivity.this));
				
				lin.addView(tvInfo);
				for (int i=0; i<RADIO_BUTTON_COUNT; i++) {
					lin.addView(radioButtons[i]);
				}
				lin.addView(editTextRatio);						

				alert.setView(lin);

				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						float ratio = getSelectedRatio();

						// 0 from the default button passes; e.g. custom 5 or unparsable text (-1)
						// only shows the toast and saves nothing, while 1.5 is saved.
						if ((ratio < RATIO_MIN || ratio > RATIO_MAX) && (ratio != 0)){
							Toast.makeText(SettingsMouseActivity.this, R.string.settings_mouse_ratio_invalid, Toast.LENGTH_LONG).show();
						} else {							
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingsMouseActivity.this);					
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putFloat("settings_mouse_ratio", ratio);
							editor.apply();
			
							setRatioSummary(ratio);
						}						
					}
				});
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();
				return true;
			}
		});
		
		// In mouse mode getMousepadAspectRatio returns 0, so the summary shows the default label.
		setRatioSummary(getMousepadAspectRatio(this));
		
		//disable aspect ratio if not in touchscreen mode		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the exact value mouse disables the entry here, while onSharedPreferenceChanged
		// enables it only for touchscreen.
		String mode = sharedPref.getString("settings_mouse_mode", "mouse");
		if (mode.equals("mouse")) {
			prefMousePadRatio.setEnabled(false);
		}
		
		TipsManager.showTip(TipsManager.TIP_MOUSE_CLICK_SETTINGS, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is active only between onResume and onPause, so changes made while the
		// screen is hidden are not handled here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A mode change recomputes the ratio summary because getMousepadAspectRatio depends on the
	 * mode; every changed key, the mode included, is then passed to SettingsHelper.setSummary.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("settings_mouse_mode")) {						
			String mode = sharedPreferences.getString("settings_mouse_mode", "mouse");
			if (mode.equals("touchscreen")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.important);				
				alert.setMessage(R.string.settings_mouse_mode_fw_warning);
				alert.setNeutralButton(R.string.ok, null);
				alert.show();
				
				prefMousePadRatio.setEnabled(true);
			} else {
				prefMousePadRatio.setEnabled(false);
			}			
			setRatioSummary(getMousepadAspectRatio(this));
		}
		SettingsHelper.setSummary(this, key);
	}
	
	/**
	 * A negative argument such as -1 rereads the stored ratio; a positive value is shown as a
	 * number and 0 shows the default label.
	 */
	private void setRatioSummary(float ratio) {
		if (ratio < 0) {
			ratio = getMousepadAspectRatio(this);
		}
		if (ratio > 0) {
			prefMousePadRatio.setSummary(String.valueOf(ratio));
		} else {
			prefMousePadRatio.setSummary(getString(R.string.settings_mouse_ratio_default));
		}
	}
	
	/**
	 * Yields 0 unless the mode is touchscreen and the stored float lies in [0.3, 3.0]; e.g. a
	 * stored 4.0 gives 0. getFloat throws ClassCastException when the key holds a non-float value,
	 * which is caught so the result stays 0.
	 */
	public static float getMousepadAspectRatio(Context ctx) {
		float ratio = 0;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String mode = sharedPref.getString("settings_mouse_mode", "mouse");
		if (mode.equals("touchscreen")) {
			try {
				ratio = sharedPref.getFloat("settings_mouse_ratio", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if ((ratio < RATIO_MIN) || (ratio > RATIO_MAX)) {
			ratio = 0;
		}	
		return ratio;
	}
	
}
