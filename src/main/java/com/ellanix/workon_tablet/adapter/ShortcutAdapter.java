/*
 * Shows services as rows with a checkbox: the constructor wraps each ServiceItem in a
 * ShortcutItem, and getView shows the service name and the item's isChecked value. The row layout
 * is passed in by the caller and must contain chkbox_list and tv_list. The checkbox is made
 * non-clickable, so taps go to the list row, and its state is read again on each bind. Toggling a
 * row therefore means changing isChecked and redrawing the list.
 */
package com.ellanix.workon_tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.model.ShortcutItem;

import java.util.ArrayList;

public class ShortcutAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ShortcutItem> arItems;
    private LayoutInflater mInflater;
    /**
     * Layout resource id passed in by the caller and inflated for every new row.
     */
    private int layout;
 
    /**
     * items must not be null. Its elements are copied into a new list, so later changes to items
     * do not show here.
     */
    public ShortcutAdapter(Context c, int layoutResId, ArrayList<ServiceItem> items){
        arItems = new ArrayList<ShortcutItem>();
        mContext = c;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layoutResId;
        for (ServiceItem i : items) {
           arItems.add(new ShortcutItem(i));
        }
    }
	 
    @Override
    public int getCount() {
        return arItems.size();
    }
 
    @Override
    public ShortcutItem getItem(int position) {
        return arItems.get(position);
    }
 
    @Override
    public long getItemId(int i) {
        return i;
    }
 
    class ViewHolder {
        public CheckBox chkBox = null;
        public TextView txt = null;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = mInflater.inflate(layout, parent, false);
            holder = new ViewHolder();
			holder.chkBox = (CheckBox)v.findViewById(R.id.chkbox_list); 
			holder.txt = (TextView)v.findViewById(R.id.tv_list);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }
 
        ShortcutItem item = arItems.get(position);
 
        // A left padding of 30 pixels is set on every bind, so a recycled view cannot keep other
        // padding.
        holder.txt.setPadding(30, 0, 0, 0);
        holder.txt.setText(item.serviceName(mContext));
        // A clickable CheckBox would take the touch itself; turning that off lets the row's click
        // reach the list.
        holder.chkBox.setClickable(false);
        holder.chkBox.setChecked(item.isChecked);
        return v;
 
    }
 
}
