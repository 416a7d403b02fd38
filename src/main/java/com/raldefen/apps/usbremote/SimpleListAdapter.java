/*
 * Fills list rows with a name and an icon resource taken by position from two parallel lists. The
 * row count comes from the names list, so the icons list needs at least as many entries. Recycled
 * rows reuse views cached in their tag.
 */
package com.raldefen.apps.usbremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SimpleListAdapter extends BaseAdapter {

	/**
	 * Holds a row's two views in its tag so a recycled row skips findViewById.
	 */
	private class ViewHolderPattern {
		TextView textView;
		ImageView imageView;
	}
	List<String> mNames;
	List<Integer> mIcons;
	private Context mCtx;
	
	public SimpleListAdapter(Context context, List<String> names, List<Integer> icons) {
		mCtx = context;
		mNames = names;
		mIcons = icons;
	}
	public int getCount() {
		return mNames.size();
	}
	/**
	 * No item objects or ids are exposed: getItem gives null and every id is 0.
	 */
	public Object getItem(int i) {
		return null;
	}
	public long getItemId(int i) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolderPattern viewHolder;
		// A null convertView means a new row is inflated and its holder stored; otherwise the
		// holder is read back from the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simple_list_item, parent, false);
			viewHolder = new ViewHolderPattern();
			viewHolder.textView = (TextView) rowView.findViewById(R.id.textViewText);
			viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imageViewIcon);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderPattern) rowView.getTag();
		}		
		viewHolder.textView.setText(mNames.get(position));
		viewHolder.imageView.setImageResource(mIcons.get(position));
		return rowView;
	}
}
