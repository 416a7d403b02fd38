/*
 * Adapts a list of MacroListItem to macro_list_item rows, each an icon and a label, and reuses
 * recycled rows through a view holder kept in the row's tag. The kind of item decides the icon and
 * the text. Kinds are checked in a fixed order: the ".." entry, the app memory link, a folder,
 * then a macro. Macros stored in app memory get the same icon as the link.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.apps.usbremote.R;

import java.util.List;

public class MacroListAdapter extends BaseAdapter {
	/**
	 * Kept as the given reference, so the caller's later changes appear after
	 * notifyDataSetChanged.
	 */
	List<MacroListItem> mItems;
	private Context context;

	public MacroListAdapter(Context context, List<MacroListItem> items) {
		super();
		this.context = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return mItems.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderPattern viewHolder;

		if ((convertView == null)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with attachToRoot false, so the ListView can add the row itself.
			convertView = inflater.inflate(R.layout.macro_list_item, parent, false);

			viewHolder = new ViewHolderPattern();
			viewHolder.toolbarLayout = (LinearLayout)convertView.findViewById(R.id.macroToolbarLayout);
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageViewMacroItem);
			viewHolder.textView = (TextView)convertView.findViewById(R.id.textViewMacroItem);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderPattern)convertView.getTag();
		}

		// Reset on every bind, because a recycled row may still show a toolbar that was opened for
		// another item.
		viewHolder.toolbarLayout.setVisibility(View.GONE);
		MacroListItem item = mItems.get(position);
		// Checked before isDirectory, because the ".." entry and the app memory link have no macro
		// and would otherwise show as ordinary folders.
		if (item.isUpOneLevelDirectory()) {
			viewHolder.imageView.setImageResource(R.drawable.ic_up_one_level);
			viewHolder.textView.setText("..");
		} else if (item.isAppMemoryLink()) {
			viewHolder.imageView.setImageResource(R.drawable.ic_macros_hot);
			viewHolder.textView.setText(R.string.macro_location_app_memory);
		} else if (item.isDirectory()) {
			viewHolder.imageView.setImageResource(R.drawable.ic_folder);
			viewHolder.textView.setText(item.getDirName());
		} else {
			viewHolder.imageView.setImageResource(item.isStoredInInternalMemory() ? R.drawable.ic_macros_hot : R.drawable.ic_file);
			viewHolder.textView.setText(item.getMacro().getName());
		}
		return convertView;
	}

	/**
	 * Caches the three child views so that rebinding a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolderPattern {
		LinearLayout toolbarLayout;
		ImageView imageView;
		TextView textView;
	}

}
