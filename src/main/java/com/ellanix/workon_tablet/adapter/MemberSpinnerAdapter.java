/*
 * Supplies member rows to a spinner: getView draws the closed selection from spinner_item_member,
 * and getDropDownView draws each row of the open list from dropdown_item_member. Both fill the
 * same four text fields from the MemberItem at the given position. Each method keeps its lookups
 * in a ViewHolder stored in the view's tag, so findViewById runs only when a view is first
 * inflated. The list passed in is kept by reference, so later changes to it appear on the next
 * redraw.
 */
package com.ellanix.workon_tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.model.MemberItem;

import java.util.ArrayList;

public class MemberSpinnerAdapter  extends BaseAdapter implements SpinnerAdapter{
	
	Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Stored by reference from the constructor; a null list makes getCount throw.
	 */
	private ArrayList<MemberItem> mItems;
	
	public MemberSpinnerAdapter(Context c, ArrayList<MemberItem> items){
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Both layouts must contain tv_username, tv_memberid, tv_deptname and tv_usertype, or the
	 * setText calls below fail on null.
	 */
	public class ViewHolder {
		public TextView tvUserName;
		public TextView tvMemberId;
		public TextView tvDeptName;
		public TextView tvUserType;		
	}
	
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			// The view is inflated against the parent for layout params but not attached (false);
			// the spinner adds it itself.
			v = mInflater.inflate(R.layout.dropdown_item_member, parent, false);
			holder = new ViewHolder();
			holder.tvUserName = (TextView)v.findViewById(R.id.tv_username);
			holder.tvMemberId = (TextView)v.findViewById(R.id.tv_memberid);
			holder.tvDeptName = (TextView)v.findViewById(R.id.tv_deptname);
			holder.tvUserType = (TextView)v.findViewById(R.id.tv_usertype);
			v.setTag(holder);
		}
		else {
			// A recycled view is assumed to come from this same method, so its tag is already a
			// ViewHolder.
			holder = (ViewHolder) v.getTag();
		}
		
		MemberItem item = mItems.get(position);
		holder.tvUserName.setText(item.userName());
		holder.tvMemberId.setText(item.memberId());
		holder.tvDeptName.setText(item.deptName());
		holder.tvUserType.setText(item.userTypeName());
		return v;

    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			// Same binding as the drop-down row, but with the layout used for the closed
			// selection.
			v = mInflater.inflate(R.layout.spinner_item_member, parent, false);
			holder = new ViewHolder();
			holder.tvUserName = (TextView)v.findViewById(R.id.tv_username);
			holder.tvMemberId = (TextView)v.findViewById(R.id.tv_memberid);
			holder.tvDeptName = (TextView)v.findViewById(R.id.tv_deptname);
			holder.tvUserType = (TextView)v.findViewById(R.id.tv_usertype);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		MemberItem item = mItems.get(position);
		holder.tvUserName.setText(item.userName());
		holder.tvMemberId.setText(item.memberId());
		holder.tvDeptName.setText(item.deptName());
		holder.tvUserType.setText(item.userTypeName());
		return v;
    }
}
