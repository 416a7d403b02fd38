/*
 * Feeds an Android list widget one row per string in a list the caller owns, showing each string
 * as a parameter name. The list is kept by reference, so getCount and getView always read its
 * current contents. Rows are inflated from param_item once and then reused through a holder cached
 * in the view's tag.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.apps.usbremote.R;

import java.util.List;

public class ParamsListAdapter extends BaseAdapter {
	List<String> mRows;
	private Context context; 

	public ParamsListAdapter(Context context, List<String> rows) {
		super();
		this.context = context;
		mRows = rows;
    }	
	
	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns no item and id 0 for every row, so callers cannot look rows up through the
		// adapter itself.
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderPattern viewHolder;		
		
		if ((convertView == null)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.param_item, parent, false);
			
			viewHolder = new ViewHolderPattern();
			viewHolder.toolbarLayout = (LinearLayout)convertView.findViewById(R.id.paramsToolbarLayout);
			viewHolder.textView = (TextView)convertView.findViewById(R.id.textViewParamName);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderPattern)convertView.getTag();
		}		
		
		// The row's toolbar is hidden on every bind, including for recycled views, so each row
		// shows only its text.
		viewHolder.toolbarLayout.setVisibility(View.GONE);
		viewHolder.textView.setText(mRows.get(position).toString());
		return convertView;
	}
	
	private class ViewHolderPattern {
		LinearLayout toolbarLayout;				
		TextView textView;
	}
	
}
