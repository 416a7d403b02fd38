/*
 * Shows a text editor filled from the TEXT intent extra and returns the edited text to the caller.
 * onCreate sets the result to cancelled by default. Pressing back replaces it with RESULT_OK and
 * the current text under the same TEXT key.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

public class EditTextActivity extends Activity {

	public static final String TEXT = "TEXT";
	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);
		
		String text = getIntent().getStringExtra(TEXT);
		
		editText = (EditText) findViewById(R.id.editText1);
		editText.setText(text);
		
	    setResult(RESULT_CANCELED, getIntent());
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		USBRemoteUtils.keepScreenOn(sharedPref, getWindow());
		
	}
	
	/**
	 * The result must be set before super.onBackPressed finishes the activity, or the caller keeps
	 * the cancelled default.
	 */
	@Override
	public void onBackPressed() {
	    Intent returnIntent = new Intent();
	    returnIntent.putExtra(TEXT, editText.getText().toString());
	    setResult(RESULT_OK, returnIntent);
	    super.onBackPressed();
	}

}
