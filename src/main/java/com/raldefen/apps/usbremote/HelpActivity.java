/*
 * Shows the help screen and wires four buttons. One opens the full changelog dialog from the
 * ChangeLog library; each of the other three calls a USBRemoteUtils helper that loads a web page.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import sheetrock.panda.changelog.ChangeLog;

public class HelpActivity extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help);
		
		Button buttonChangelog = (Button) findViewById(R.id.buttonHelpChangelog);
		buttonChangelog.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// A new ChangeLog is built on each tap, so every tap shows a freshly created
				// full-log dialog.
				ChangeLog cl = new ChangeLog(HelpActivity.this);
				cl.getFullLogDialog().show();
			}
		});
		
		Button buttonUSBRemote = (Button) findViewById(R.id.buttonHelpUSBRemote);
		buttonUSBRemote.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Each page button only hands this activity to a USBRemoteUtils helper, which
				// chooses and opens the page.
				USBRemoteUtils.loadWebpageUSBRemote(HelpActivity.this);
			}
		});
		
		Button buttonRaldeFen = (Button) findViewById(R.id.buttonHelpRaldeFen);
		buttonRaldeFen.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				USBRemoteUtils.loadWebpageMain(HelpActivity.this);
			}
		});
		
		Button buttonGettingStarted = (Button) findViewById(R.id.buttonHelpGettingStarted);
		buttonGettingStarted.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				USBRemoteUtils.loadWebpageHelp(HelpActivity.this);
			}
		});		
				
	}

}
