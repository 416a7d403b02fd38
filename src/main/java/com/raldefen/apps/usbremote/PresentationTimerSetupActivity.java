/*
 * Lets the user configure the presentation timer and hands the choices back to the caller as an
 * activity result. On creation it wires the views, then on a fresh start restores the last choices
 * from default SharedPreferences and matches widget visibility to them. The start button reads the
 * mode radio buttons, both hour/minute pickers and the check boxes, converts picker values to
 * whole seconds, returns them as extras under PresentationActivity keys, saves the same values
 * under the same keys, and finishes. A time of 0 marks count-down or warning as unused.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

public class PresentationTimerSetupActivity extends Activity {
	
	private TextView textViewTimerSetupCountDownTimeInfo;
	private TextView textViewTimerSetupWarningTimeColorInfo;
	private TextView textViewTimerSetupWarningTimeTriggerInfo;
	
	private CheckBox checkBoxTimerSetupSoundVibrate;
	private CheckBox checkBoxTimerSetupWarningTime;
	
	private RadioButton radioButtonTimerSetupCountUp;
	private RadioButton radioButtonTimerSetupCountDown;
	
	private TimePicker timePickerTimerSetupCountDownTime;
	private TimePicker timePickerTimerSetupWarningTime;
	
	private Button buttonTimerSetupStart;
	
	private SharedPreferences sharedPref;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
		setContentView(R.layout.activity_presentation_timer_setup);
		
		buttonTimerSetupStart = (Button)findViewById(R.id.buttonTimerSetupStart);
		buttonTimerSetupStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Options left unselected are sent as 0 or false, so a warning time of 0 tells
				// both the service and the restore code below that no warning is set.
				Bundle b = new Bundle();
				boolean countDown = radioButtonTimerSetupCountDown.isChecked();
				int countDownTime = 0;
				int warningTime = 0;
				boolean notify = false;
				if (countDown) {
					countDownTime = getTime(timePickerTimerSetupCountDownTime);
				}
				if (checkBoxTimerSetupWarningTime.isChecked()) {
					warningTime = getTime(timePickerTimerSetupWarningTime);
					notify = checkBoxTimerSetupSoundVibrate.isChecked();
				}
				b.putBoolean(PresentationActivity.KEY_COUNTDOWN_MODE, countDown);
				b.putInt(PresentationActivity.KEY_COUNTDOWN_TIME, countDownTime);
				b.putInt(PresentationActivity.KEY_WARNING_TIME, warningTime);
				b.putBoolean(PresentationActivity.KEY_NOTIFY, notify);
				Intent resultIntent = new Intent();
				resultIntent.putExtras(b);
				// The result is set before finish so the caller receives it.
				setResult(RESULT_OK, resultIntent);
				//save state
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(PresentationActivity.KEY_COUNTDOWN_MODE, countDown);
				editor.putInt(PresentationActivity.KEY_COUNTDOWN_TIME, countDownTime);
				editor.putInt(PresentationActivity.KEY_WARNING_TIME, warningTime);
				editor.putBoolean(PresentationActivity.KEY_NOTIFY, notify);
				// apply writes in the background, so finish does not wait for the disk.
				editor.apply();
				
				finish(); 
			}
		});
		
		
		timePickerTimerSetupCountDownTime = (TimePicker)findViewById(R.id.timePickerTimerSetupCountDownTime);
		timePickerTimerSetupWarningTime = (TimePicker)findViewById(R.id.timePickerTimerSetupWarningTime);
		
		textViewTimerSetupCountDownTimeInfo = (TextView)findViewById(R.id.textViewTimerSetupCountDownTimeInfo);
		textViewTimerSetupWarningTimeColorInfo = (TextView)findViewById(R.id.textViewTimerSetupWarningTimeColorInfo);
		textViewTimerSetupWarningTimeTriggerInfo = (TextView)findViewById(R.id.textViewTimerSetupWarningTimeTriggerInfo);
		
		checkBoxTimerSetupSoundVibrate = (CheckBox)findViewById(R.id.checkBoxTimerSetupSoundVibrate);
		checkBoxTimerSetupWarningTime = (CheckBox)findViewById(R.id.checkBoxTimerSetupWarningTime);
		// These listeners keep section visibility in step with what the user checks.
		checkBoxTimerSetupWarningTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTimeWarning(isChecked);			
			}
		});
		radioButtonTimerSetupCountUp = (RadioButton)findViewById(R.id.radioButtonTimerSetupCountUp);
		radioButtonTimerSetupCountUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setCountDown(false);
				}
			}
		});
		radioButtonTimerSetupCountDown = (RadioButton)findViewById(R.id.radioButtonTimerSetupCountDown);
		radioButtonTimerSetupCountDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setCountDown(true);
				}
			}
		});
		
		// The 24-hour view lets the pickers read as hours and minutes of a duration, hours 0 to
		// 23, with no AM/PM.
		timePickerTimerSetupWarningTime.setIs24HourView(true);
		timePickerTimerSetupCountDownTime.setIs24HourView(true);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Restoring from preferences runs only on a fresh start, not when the activity is
		// recreated with saved state.
		if (savedInstanceState == null) {
			boolean countDown = sharedPref.getBoolean(PresentationActivity.KEY_COUNTDOWN_MODE, false);
			// The 60 s default appears as 0:01 in the picker.
			int countDownTime = sharedPref.getInt(PresentationActivity.KEY_COUNTDOWN_TIME, 60);
			int warningTime = sharedPref.getInt(PresentationActivity.KEY_WARNING_TIME, 0);
			boolean notify = sharedPref.getBoolean(PresentationActivity.KEY_NOTIFY, false);
			
			if (countDown) {
				// setChecked fires no listener when the button is already in that state, so
				// setCountDown is called directly to get visibility right either way.
				radioButtonTimerSetupCountDown.setChecked(true);
				setCountDown(true);
				setTimePickerTime(timePickerTimerSetupCountDownTime, countDownTime);
			} else {
				radioButtonTimerSetupCountUp.setChecked(true);
				setCountDown(false);
				// Count-up still presets the hidden count-down picker to one minute.
				setTimePickerTime(timePickerTimerSetupCountDownTime, 60);
			}
			
			if (warningTime > 0) {
				checkBoxTimerSetupWarningTime.setChecked(true);
				setTimeWarning(true);
				setTimePickerTime(timePickerTimerSetupWarningTime, warningTime);
				checkBoxTimerSetupSoundVibrate.setChecked(notify);
			} else {
				checkBoxTimerSetupWarningTime.setChecked(false);
				setTimeWarning(false);
				setTimePickerTime(timePickerTimerSetupWarningTime, 60);
				checkBoxTimerSetupSoundVibrate.setChecked(false);
			}
		}
    }
    
	@SuppressLint("NewApi")
	private int getTime(TimePicker picker) {
		int seconds;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { 
			seconds = picker.getCurrentHour() * 60 * 60;
			seconds += picker.getCurrentMinute() * 60;
		} else {
			seconds = picker.getHour() * 60 * 60;
			seconds += picker.getMinute() * 60;			
		}
		return seconds;
	}
	
	@SuppressLint("NewApi")
	private void setTimePickerTime(TimePicker picker, int seconds) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			int tmp = seconds / (60 * 60);
			picker.setCurrentHour(tmp);
			tmp = (seconds - (tmp * 60 * 60)) / 60;
			picker.setCurrentMinute(tmp);
		} else {
			int tmp = seconds / (60 * 60);
			picker.setHour(tmp);
			tmp = (seconds - (tmp * 60 * 60)) / 60;
			picker.setMinute(tmp);
		}
	}
	
	/**
	 * Besides showing or hiding the count-down picker, this swaps the warning trigger explanation,
	 * since a warning means remaining time in one mode and elapsed time in the other.
	 */
	private void setCountDown(boolean countDown) {
		if (countDown) {
			timePickerTimerSetupCountDownTime.setVisibility(View.VISIBLE);
			textViewTimerSetupCountDownTimeInfo.setVisibility(View.VISIBLE);
			textViewTimerSetupWarningTimeTriggerInfo.setText(R.string.timer_setup_trigger_count_down_mode_info);
		} else {
			timePickerTimerSetupCountDownTime.setVisibility(View.GONE);
			textViewTimerSetupCountDownTimeInfo.setVisibility(View.GONE);
			textViewTimerSetupWarningTimeTriggerInfo.setText(R.string.timer_setup_trigger_count_up_mode_info);
		}
	}
	/**
	 * Shows or hides every warning widget together, including the sound and vibrate box.
	 */
	private void setTimeWarning(boolean enable) {
		if (enable) {
			textViewTimerSetupWarningTimeColorInfo.setVisibility(View.VISIBLE);
			textViewTimerSetupWarningTimeTriggerInfo.setVisibility(View.VISIBLE);
			timePickerTimerSetupWarningTime.setVisibility(View.VISIBLE);
			checkBoxTimerSetupSoundVibrate.setVisibility(View.VISIBLE);
		} else {
			textViewTimerSetupWarningTimeColorInfo.setVisibility(View.GONE);
			textViewTimerSetupWarningTimeTriggerInfo.setVisibility(View.GONE);
			timePickerTimerSetupWarningTime.setVisibility(View.GONE);
			checkBoxTimerSetupSoundVibrate.setVisibility(View.GONE);
		}
	}
		

    
}
