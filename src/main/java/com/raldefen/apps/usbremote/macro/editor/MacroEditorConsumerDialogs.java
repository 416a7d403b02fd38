/*
 * Builds the dialog that creates or edits a consumer-control macro action, letting the user either
 * pick one of fifteen preset usage codes or type a decimal code by hand. The incoming code decides
 * which mode and which preset start selected. Two mode buttons sit in separate columns, and their
 * listeners keep them exclusive while enabling only the active mode's inputs. When OK is pressed,
 * the chosen code is read back, checked to fit 0 to 0xFFFF, and passed to the listener.
 * Out-of-range input shows a toast and leaves the dialog open.
 */
package com.raldefen.apps.usbremote.macro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.macro.ConsumerMacroAction;
import com.raldefen.apps.usbremote.utils.DialogUtils;

/**
 * Has no instance state; its one method is a static factory used from subclasses or the same
 * package.
 */
public abstract class MacroEditorConsumerDialogs {

	
	/**
	 * When ma is null the result is added as a new action; otherwise ma is updated in place.
	 * actionCode is the code to preselect.
	 */
	protected static AlertDialog getConsumerActionEditor(final Context ctx, final MacroEditorListener listener, final ConsumerMacroAction ma, final int actionCode) {		
		final int selectedIndex;
		boolean isCustomCode = false;
		
		// map known consumer usage IDs to their radio button index
		switch (actionCode) {
		case 233: 	selectedIndex = 0;	break; // volume up
		case 234: 	selectedIndex = 1;	break; // volume down
		case 226: 	selectedIndex = 2;	break; // mute
		case 181: 	selectedIndex = 3;	break; // next track
		case 182: 	selectedIndex = 4;	break; // previous track
		case 205: 	selectedIndex = 5;	break; // play / pause
		case 183: 	selectedIndex = 6;	break; // stop
		case 406: 	selectedIndex = 7;	break; // browser
		case 394: 	selectedIndex = 8; 	break; // e-mail
		case 402: 	selectedIndex = 9; 	break; // calculator
		case 547: 	selectedIndex = 10; break; // home
		case 548: 	selectedIndex = 11; break; // back
		case 549: 	selectedIndex = 12; break; // forward
		case 551: 	selectedIndex = 13; break; // refresh
		case 545: 	selectedIndex = 14; break; // search
		// Any code without a preset leaves every preset unselected and opens the dialog in
		// advanced mode with the code in the text field.
		default:
			selectedIndex = -1;
			isCustomCode = true;
		}	

		final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		final ScrollView sl = new ScrollView(ctx);
		final LinearLayout lin = new LinearLayout(ctx);
		lin.setOrientation(LinearLayout.VERTICAL);
		
		final AlertDialog alertDialog;
		final RadioButton rbSimple, rbAdvanced;
		
		final RadioButton rbVolUp, rbVolDown, rbMute, rbTrackNext, rbTrackPrev, rbPlayPause, rbStop, rbWww, rbEmail, rbCalculator;
		final RadioButton rbHome, rbBack, rbForward, rbRefresh, rbSearch;
		final RadioButton [] rbs;
		final EditText actionEditTxt;
		
		final LinearLayout columnsRow, simpleColumn, advancedColumn;
		final LinearLayout.LayoutParams llp;
		
		dialog.setTitle(R.string.macro_editor_action_consumer_title);
		DialogUtils.addTextView(ctx, lin, R.string.macro_editor_action_consumer_info);
		DialogUtils.addTextViewWithNewLine(ctx, lin, R.string.macro_editor_action_consumer_param_usage);
		
		// One params object is shared by both columns. Zero width with weight 1 splits the
		// horizontal row into two equal halves.
		llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		simpleColumn = new LinearLayout(ctx);
		simpleColumn.setOrientation(LinearLayout.VERTICAL);
		simpleColumn.setLayoutParams(llp);
		advancedColumn = new LinearLayout(ctx);
		advancedColumn.setOrientation(LinearLayout.VERTICAL);
		advancedColumn.setLayoutParams(llp);
		
		rbSimple = new RadioButton(ctx);
		rbSimple.setText(R.string.macro_editor_action_consumer_simple);
		rbVolUp = new RadioButton(ctx);
		rbVolUp.setText(RaldeFenConsumer.actionToString(233));
		rbVolDown = new RadioButton(ctx);
		rbVolDown.setText(RaldeFenConsumer.actionToString(234));
		rbMute = new RadioButton(ctx);
		rbMute.setText(RaldeFenConsumer.actionToString(226));
		rbTrackNext = new RadioButton(ctx);
		rbTrackNext.setText(RaldeFenConsumer.actionToString(181));
		rbTrackPrev = new RadioButton(ctx);
		rbTrackPrev.setText(RaldeFenConsumer.actionToString(182));
		rbPlayPause = new RadioButton(ctx);
		rbPlayPause.setText(RaldeFenConsumer.actionToString(205));
		rbStop = new RadioButton(ctx);
		rbStop.setText(RaldeFenConsumer.actionToString(183));
		rbWww = new RadioButton(ctx);
		rbWww.setText(RaldeFenConsumer.actionToString(406));
		rbEmail = new RadioButton(ctx);
		rbEmail.setText(RaldeFenConsumer.actionToString(394));
		rbCalculator = new RadioButton(ctx);
		rbCalculator.setText(RaldeFenConsumer.actionToString(402));
		rbHome = new RadioButton(ctx);
		rbHome.setText(RaldeFenConsumer.actionToString(547));
		rbBack = new RadioButton(ctx);
		rbBack.setText(RaldeFenConsumer.actionToString(548));
		rbForward = new RadioButton(ctx);
		rbForward.setText(RaldeFenConsumer.actionToString(549));
		rbRefresh = new RadioButton(ctx);
		rbRefresh.setText(RaldeFenConsumer.actionToString(551));
		rbSearch = new RadioButton(ctx);
		rbSearch.setText(RaldeFenConsumer.actionToString(545));		
		
		// The array order must match the indices in the switch above, because selectedIndex is
		// passed as a position in this array. For example, 226 maps to index 2, which is rbMute.
		rbs = new RadioButton[15];
		rbs[0] = rbVolUp;
		rbs[1] = rbVolDown;
		rbs[2] = rbMute;
		rbs[3] = rbTrackNext;
		rbs[4] = rbTrackPrev;
		rbs[5] = rbPlayPause;
		rbs[6] = rbStop;
		rbs[7] = rbWww;
		rbs[8] = rbEmail;
		rbs[9] = rbCalculator;
		
		rbs[10] = rbHome;
		rbs[11] = rbBack;
		rbs[12] = rbForward;
		rbs[13] = rbRefresh;
		rbs[14] = rbSearch;	
		
		rbAdvanced = new RadioButton(ctx);
		rbAdvanced.setText(R.string.macro_editor_action_consumer_advanced);
		advancedColumn.addView(rbAdvanced);
		
		DialogUtils.addTextView(ctx, advancedColumn, R.string.macro_editor_action_consumer_usage_id_dec);
		actionEditTxt = DialogUtils.addNumberEditText(ctx, advancedColumn, actionCode, false);
		// The field was prefilled with actionCode. It is emptied for a known preset, so advanced
		// mode starts blank, and only custom codes stay visible.
		if (selectedIndex >= 0) {
			actionEditTxt.setText("");
		}
		
		// rbSimple and rbAdvanced have different parent columns, so this listener and the one
		// below uncheck each other by hand. Entering simple mode disables the text field and
		// re-enables the presets.
		rbSimple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rbAdvanced.setChecked(false);
					actionEditTxt.setEnabled(false);
					for (RadioButton rb : rbs) {
						rb.setEnabled(true);
					}
				}
			}
		});			
		
		simpleColumn.addView(rbSimple);
		DialogUtils.addTextView(ctx, simpleColumn, R.string.macro_editor_action_consumer_action);
		DialogUtils.addRadioButtonGroup(simpleColumn, rbs, selectedIndex);
		
		// Unchecking every preset here matters at OK time. Without it, a preset checked earlier
		// could still read as checked.
		rbAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rbSimple.setChecked(false);
					actionEditTxt.setEnabled(true);
					for (RadioButton rb : rbs) {
						rb.setEnabled(false);
						rb.setChecked(false);
					}
				}
			}
		});
		
		columnsRow = new LinearLayout(ctx);
		columnsRow.setOrientation(LinearLayout.HORIZONTAL);
		columnsRow.addView(simpleColumn);
		columnsRow.addView(advancedColumn);
		
		lin.addView(columnsRow);		
		
		// This runs after both listeners are attached, so the matching listener fires and sets the
		// enabled states. For example, actionCode 300 gives advanced mode with 300 in the field
		// and all presets disabled.
		if (isCustomCode) {
			rbAdvanced.setChecked(true);
		} else {
			rbSimple.setChecked(true);
		}
		
		sl.addView(lin);
		dialog.setView(sl);

		// The click handler is attached in onShow, on the button view itself. A listener set
		// through the builder would dismiss the dialog even when the input is rejected.
		dialog.setPositiveButton(R.string.ok, null); //set later
		dialog.setNegativeButton(R.string.cancel, null);	 
		
		alertDialog = dialog.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The value stays -1 if simple mode is on but no preset is checked. The
						// range check then rejects it.
						int actionCodeValue = -1;
						
						if (rbSimple.isChecked()) {
							if (rbVolUp.isChecked()) {
								actionCodeValue = 233;
							} else if (rbVolDown.isChecked()) {
								actionCodeValue = 234;
							} else if (rbMute.isChecked()) {
								actionCodeValue = 226;
							} else if (rbTrackNext.isChecked()) {
								actionCodeValue = 181;
							} else if (rbTrackPrev.isChecked()) {
								actionCodeValue = 182;
							} else if (rbPlayPause.isChecked()) {
								actionCodeValue = 205;
							} else if (rbStop.isChecked()) {
								actionCodeValue = 183;
							} else if (rbWww.isChecked()) {
								actionCodeValue = 406;
							} else if (rbEmail.isChecked()) {
								actionCodeValue = 394;
							} else if (rbCalculator.isChecked()) {
								actionCodeValue = 402;
							} else if (rbHome.isChecked()) {
								actionCodeValue = 547;
							} else if (rbBack.isChecked()) {
								actionCodeValue = 548;							
							} else if (rbForward.isChecked()) {
								actionCodeValue = 549;								
							} else if (rbRefresh.isChecked()) {
								actionCodeValue = 551;								
							} else if (rbSearch.isChecked()) {
								actionCodeValue = 545;
							}
						}
						// Only one mode is checked at a time, so this branch and the simple one do
						// not both apply.
						if (rbAdvanced.isChecked()) {
							// The -100000 fallback lies below zero, so input that cannot be used
							// as a number fails the range check below.
							actionCodeValue = DialogUtils.parseInt(actionEditTxt, -100000);
						}
						
						// Codes must fit in 16 bits, from 0 to 65535. For example, 70000 shows the
						// out-of-range toast and keeps the dialog open for correction.
						if ((actionCodeValue >= 0) && (actionCodeValue <= 0xFFFF)) {
							if (ma != null) {
								// When editing, the listener is notified only if the code actually
								// changed. Pressing OK on an unchanged action just closes the
								// dialog.
								if (actionCode != actionCodeValue) {
									ma.setAction(actionCodeValue);
									listener.modifiedAction();
								}
							} else {
								listener.addAction(new ConsumerMacroAction(actionCodeValue));
							}
							alertDialog.dismiss();
						} else {
							Toast.makeText(ctx, R.string.macro_editor_error_out_of_range, Toast.LENGTH_SHORT).show();
						}							
					}
				});
			}
		});

		// The dialog is returned unshown, and the caller must call show().
		return alertDialog;
	}	
	
}
