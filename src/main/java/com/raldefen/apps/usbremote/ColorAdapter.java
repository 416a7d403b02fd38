/*
 * Spinner adapter that shows each color name beside a swatch of its color. A position indexes both
 * the colorNamesList string resource and colorValues, so the two must stay the same length and
 * order. getColorIndex maps a stored color back to a position so that it can be selected.
 */
package com.raldefen.apps.usbremote;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ColorAdapter extends ArrayAdapter<String>{
	
	private List<String> colorNames;
	
	/**
	 * Index 0 is 0x0, meaning no color; Color.BLACK is opaque black, a distinct nonzero value.
	 */
	public static final int colorValues[] = {0x0, Color.BLACK, Color.BLUE, Color.CYAN, Color.GRAY, Color.GREEN, Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW};

	private LayoutInflater inflater;
	
public ColorAdapter(Context ctx){
		super(ctx, R.layout.color_item, R.id.textViewColorItem, Arrays.asList(ctx.getResources().getStringArray(R.array.colorNamesList)));
		colorNames = Arrays.asList(ctx.getResources().getStringArray(R.array.colorNamesList));
		inflater= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}

	/**
	 * Linear search that returns the first matching position, e.g. Color.RED gives 7; any color
	 * not in the list also returns 0, the no-color entry.
	 */
	public static int getColorIndex(int color) {

		for (int i=0;i < colorValues.length; i++) {
			if (colorValues[i] == color) {
				return i;
			}
		}
		
		return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
	      return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		    		  
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) { 
		
		// A fresh row is inflated on every call, for both the closed spinner and its drop-down.
		View mySpinner = inflater.inflate(R.layout.color_item, parent, false);
		TextView main_text = (TextView) mySpinner .findViewById(R.id.textViewColorItem);
		View view = mySpinner.findViewById(R.id.viewColorItem);
		main_text.setText(colorNames.get(position));
		// color value 0 means no color: show the clear icon instead
		if (colorValues[position] != 0x0) {
			view.setBackgroundColor(colorValues[position]);
		} else {
			view.setBackgroundResource(R.drawable.ic_clear);
		}

		return mySpinner;
	
	}
	

}
