/*
 * Shows notice records as one-line titles. Each row reads the "title" value of its Record and
 * decodes HTML to plain text; a null list passed in gives an empty list.
 */
package com.ellanix.workon_tablet.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.model.Record;

import java.util.ArrayList;

public class NoticeAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Record> arItems;
	private LayoutInflater mInflater;
	
	public NoticeAdapter(Context c, ArrayList<Record> items){
		// Starts empty, so a null items argument leads to zero rows instead of a crash in
		// getCount.
		arItems = new ArrayList<Record>();
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (items != null) {
			// A non-null list is kept by reference, so later changes to it appear on the next
			// redraw.
			arItems = items;
		}
	}
	
	@Override
	public int getCount() {
		return arItems.size();
	}

	@Override
	public Record getItem(int position) {
		return arItems.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
    class ViewHolder {
        public TextView tvTitle;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item_notice, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView)v.findViewById(R.id.tv_title);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		final Record notice = arItems.get(position);
		
		// The raw "title" value goes straight into Html.fromHtml; markup is removed and entities
		// are decoded before display.
		holder.tvTitle.setText(Html.fromHtml(notice.get("title")).toString(), TextView.BufferType.SPANNABLE);
		return v;
    	
    }
}
