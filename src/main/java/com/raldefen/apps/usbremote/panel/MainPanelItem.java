/*
 * Forms the root of a panel tree: the panel's name, background color and an ordered list of rows,
 * each holding buttons. Parsing adds rows and buttons in file order through addRow and addButton;
 * buttons always go into the row added last. setupView, setEditing, setEnabled, button lookup and
 * saving walk the rows in order and pass the call on to each. The color is kept as an int, where 0
 * means no custom color.
 */
package com.raldefen.apps.usbremote.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.apps.usbremote.R;
import com.raldefen.apps.usbremote.utils.FileHelper;
import com.raldefen.apps.usbremote.utils.FileParser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class MainPanelItem extends PanelItem {

	private String name;
	private Vector<RowPanelItem> rows;
	/**
	 * Last row added, the target of addButton; null until the first addRow.
	 */
	private RowPanelItem currentRow;
	/**
	 * Kept from setupView so a later color change can repaint it.
	 */
	private LinearLayout mainLayout;
	
	int backgroundColor;
	
	public static final int MAX_ROWS_COUNT = 10;
	
	public MainPanelItem() {
		name = "";
		rows = new Vector<RowPanelItem>();
		
		// Runs on every new root, including the one made for each <panel> line, before any of its
		// buttons are built.
		ButtonPanelItem.resetIdCounter();
	}
	
	public void setupView(Context ctx, boolean isDefault, LinearLayout mainLayout, TextView title, View.OnClickListener listener, View.OnLongClickListener listenerLong) {
		title.setText(name);
		if (isDefault) {
			title.append(ctx.getString(R.string.panel_text_default_panel_indicator));
		}
		this.mainLayout = mainLayout;
		applyBackgroundColor();
		
		for (RowPanelItem r : rows) {
			r.setupView(ctx, mainLayout, listener, listenerLong);
		}
	}
	
	private void applyBackgroundColor() {
		if (mainLayout != null) {
			// A color of 0 counts as unset and gives a transparent background.
			if (backgroundColor != 0) {
				mainLayout.setBackgroundColor(backgroundColor);
			} else {
				//reset color to default//theme color
				mainLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	public void setEditing(boolean isEditing) {
		for (RowPanelItem r : rows) {
			r.setEditing(isEditing);
		}
	}
	
	public void setEnabled(boolean enabled) {
		for (RowPanelItem r : rows) {
			r.setEnabled(enabled);
		}
	}
	
	
	/**
	 * Returns the first button, searching row by row, whose view is the given view; null if none
	 * matches.
	 */
	public ButtonPanelItem getButtonItem(View view) {
		ButtonPanelItem result = null;

		for (RowPanelItem r : rows) {
			result = r.getButtonItem(view);
			if (result != null) {
				return result;
			}
		}

		return result;
	}
	
	public ButtonPanelItem getButtonItem(int id) {
		ButtonPanelItem result = null;
		
		for (RowPanelItem r : rows) {
			result = r.getButtonItem(id);
			if (result != null) {
				return result;
			}
		}
		
		return result;
	}
	
	@Override
	public void parseLine(String tag, String data) throws Exception {
		if ("name".equals(tag)) {
			name = data;
		} else if ("color".equals(tag)) {
			// Only name and color are valid panel attributes; any other tag throws, and the loader
			// logs it.
			backgroundColor = FileParser.parseColor(data);
		} else {
			throw new Exception();
		}
	}
	
	@Override
	public void saveToFile(OutputStreamWriter osw) throws IOException {
		osw.append("<panel>");
		osw.append("\r\n");
		osw.append("<name>" + FileHelper.getString(name));
		osw.append("\r\n");
		
		// The color line is written only for a nonzero color, matching how 0 is read back as
		// unset.
		if (backgroundColor != 0) {
			osw.append("<color>" + FileParser.encodeColor(backgroundColor));
			osw.append("\r\n");
		}
		
		for (RowPanelItem row : rows) {
			row.saveToFile(osw);
		}
	}
	
	public void addRow() {
		currentRow = new RowPanelItem();
		rows.add(currentRow);
	}
	
	public void addButton(final ButtonPanelItem item) {
		// A button added before any row is dropped without error.
		if (currentRow != null) {
			currentRow.addButton(item);
		}	
	}

	public void setName(String name) {
		this.name = name;
		// Null is stored as "", so getName never returns null.
		if (name == null) {
			this.name = "";
		}
	}
	
	public String getName(boolean unnamedIfEmpty) {
		if (unnamedIfEmpty) {
			if (name == null || name.length() == 0) {
				// Replaces an empty name with "Unnamed" only when the caller asks for it.
				return "Unnamed";
			}
		}
		return name;
	}
	
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		applyBackgroundColor();
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}

}
