/*
 * Lists push messages as title and date rows. One constructor loads them from the local database
 * through CodeUtil.getMessageList, passing 0 and LIMITMESSAGE; the other wraps each server Record
 * in a PushRecord. refreshData reloads from the database in either case. Title and date pass
 * through HTML decoding and are shown as plain text.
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
import com.ellanix.workon_tablet.database.CodeUtil;
import com.ellanix.workon_tablet.model.PushRecord;
import com.ellanix.workon_tablet.model.Record;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<PushRecord> mItems;
	/**
	 * Set to 3; used as the second argument of getMessageList in both the constructor and
	 * refreshData.
	 */
	private final int LIMITMESSAGE = 3;
	
	public MessageAdapter(Context c){
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = new CodeUtil(mContext).getMessageList(0, LIMITMESSAGE);
	}

	public MessageAdapter(Context c, ArrayList<Record> fromServer){
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mItems = new ArrayList<PushRecord>();
		// fromServer must not be null, or the loop throws.
		for (Record r : fromServer){
			PushRecord p = new PushRecord(r);
			mItems.add(p);
		}
	}
	
	/**
	 * Replaces the list even if it came from the server. It does not call notifyDataSetChanged, so
	 * the caller must do that before the list redraws.
	 */
	public void refreshData(){
		mItems = new CodeUtil(mContext).getMessageList(0, LIMITMESSAGE);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public PushRecord getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public class ViewHolder {
		public TextView tvTitle;
		public TextView tvDate;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item_message, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView)v.findViewById(R.id.tv_title);
			holder.tvDate = (TextView)v.findViewById(R.id.tv_date);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		PushRecord message = mItems.get(position);

		// fromHtml then toString drops markup and decodes entities, so "A &amp; B" shows as "A &
		// B".
		holder.tvTitle.setText(Html.fromHtml(message.getTitle()).toString(), TextView.BufferType.SPANNABLE);
		holder.tvDate.setText(Html.fromHtml(message.getDate()).toString(), TextView.BufferType.SPANNABLE);

		return v;
    	
    }
}
