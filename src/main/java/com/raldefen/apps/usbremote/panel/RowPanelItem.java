/*
 * Builds one horizontal row of buttons for the screen and for the file. setupView makes a Button
 * view for each ButtonPanelItem and stores it on the item before the item sets itself up.
 * getButtonItem(View) then finds a button by that same view. The row takes no attributes of its
 * own, so any attribute line parsed while it is current is rejected.
 */
package com.raldefen.apps.usbremote.panel;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class RowPanelItem extends PanelItem {

	Vector<ButtonPanelItem> buttons;
	
	public static final int MAX_BUTTONS_COUNT = 10;
	
	public RowPanelItem() {
		buttons = new Vector<ButtonPanelItem>();
	}
	
	
	public void setupView(Context ctx, LinearLayout mainLayout, View.OnClickListener listener, View.OnLongClickListener listenerLong) {
		// Converts a 10 dp margin to pixels; at density 2.0 it is 20 px.
		float scale = ctx.getResources().getDisplayMetrics().density;
		int margin = (int)(10 * scale);
		Button buttonView;
		
		// Weight 1 gives every row an equal share of the main layout.
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(llparams);
		// Padding on the left, right and bottom only; the top gap comes from the row above.
		ll.setPadding(margin, 0, margin, margin);
		
		// Zero width with weight 1 makes all buttons in a row the same width.
		LinearLayout.LayoutParams tvparams0 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		tvparams0.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams tvparams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// Only buttons after the first get a left margin, so gaps appear between buttons but not
		// before the first one.
		tvparams1.setMargins(margin, 0, 0, 0);
		
		int i=0;
		for (ButtonPanelItem b : buttons) {
			buttonView = new Button(ctx);
			// Set before the item's setupView, which can then use the view, and later matched by
			// getButtonItem(View).
			b.buttonView = buttonView;
			b.setupView(ctx, mainLayout, listener, listenerLong);
			
			if (i == 0) {
				buttonView.setLayoutParams(tvparams0);
			} else {
				buttonView.setLayoutParams(tvparams1);
			}
			i++;
			
			ll.addView(buttonView);
		}
		
		mainLayout.addView(ll);
	}
	
	public void setEditing(boolean isEditing) {
		for (ButtonPanelItem b : buttons) {
			b.setEditing(isEditing);
		}
	}
	
	public void setEnabled(boolean enabled) {
		for (ButtonPanelItem b : buttons) {
			b.setEnabled(enabled);
		}
	}
	
	public ButtonPanelItem getButtonItem(View view) {
		ButtonPanelItem result = null;
		for (ButtonPanelItem b : buttons) {
			// Compared by identity, so only the exact view created in setupView matches.
			if (b.buttonView == view) {
				result = b;
				break;
			}
		}
		return result;
	}

	public ButtonPanelItem getButtonItem(int id) {
		ButtonPanelItem result = null;
		for (ButtonPanelItem b : buttons) {
			if (b.buttonId == id) {
				result = b;
				break;
			}
		}
		return result;
	}
	
	public void addButton(final ButtonPanelItem item) {
		buttons.add(item);	
	}

	@Override
	public void parseLine(String tag, String data)  throws Exception {
		// A row has no attributes, so any tag sent to it fails and is logged by the loader.
		throw new Exception();
	}

	@Override
	public void saveToFile(OutputStreamWriter osw) throws IOException {
		// Only a <row> marker is written; the buttons that follow it in the file belong to this
		// row when read back.
		osw.append("<row>");
		osw.append("\r\n");
		for (ButtonPanelItem button : buttons) {
			button.saveToFile(osw);
		}
	}

}
