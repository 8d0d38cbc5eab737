/*
 * Shows the service menu as a list whose rows each hold three service items. onCreateView picks a
 * horizontal or default layout from preferences, and onActivityCreated then fills the list from
 * the locally stored service items. refreshFullMenu fetches a fresh list in the background, stores
 * it and redraws the rows.
 */
package com.ellanix.workon_tablet.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.adapter.MenuAdapter;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.helper.ServiceMenuHelper;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.util.PrefUtil;

import java.util.ArrayList;

public class FullMenuFragment extends FragmentBase implements MenuAdapter.OnMenuClickListener {

	public FullMenuFragment() {

	}

	private static final String LOG_TAG = "FullMenu";

	protected View mFooterView;
	private ListView mMenuListView;
	private boolean mCurrentTheme = false;
	private String mCurrentBG = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		if (activity != null) {
			renderMenuItems();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = null;
		mCurrentTheme = PrefUtil.get(getContext(), "IS_HORIZION_MODE", false);
		if(mCurrentTheme)
		{
			rootView = inflater.inflate(R.layout.fragment_fullmenu_horizon, container, false);
			// The bg drawable is applied only when the stored background type is trans and the
			// device runs Jelly Bean or later, because setBackground needs API 16.
			mCurrentBG = PrefUtil.get(getContext(), "BG_TYPE", "");
			if(mCurrentBG.equals("trans"))
			{
				final Drawable d = getResources().getDrawable(R.drawable.bg);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					rootView.setBackground(d);
				}
			}
		}
		else
		{
			rootView = inflater.inflate(R.layout.fragment_fullmenu, container, false);
		}
		mMenuListView = (ListView)rootView.findViewById(R.id.menulist);

		/* set footer view to listview */
		if(mFooterView == null) {
			mFooterView = inflater.inflate(R.layout.list_footer_menu, null);
		}
		mMenuListView.addFooterView(mFooterView);

		return rootView;
	}

	/* groups the service items into rows of three menus */
	private ArrayList<SparseArray<ServiceItem>> serviceItemsToMenuList (ArrayList<ServiceItem> serviceItems) {
		ArrayList<SparseArray<ServiceItem>> menuItems = new ArrayList<SparseArray<ServiceItem>>();
		int maxMenuCount = 3;
		int menuCount = serviceItems.size();

		// The inner loop advances i for the first two slots, and the outer loop's i++ steps past
		// the third. With five items the rows are [0,1,2] and [3,4,null], and an empty list gives
		// no rows.
		for(int i=0; i<menuCount; i++) {
			SparseArray<ServiceItem> items = new SparseArray<ServiceItem>();
			for(int j=0; j<maxMenuCount; j++) {
				ServiceItem item = null;
				if(i<menuCount) {
					item = serviceItems.get(i);
					if(j<(maxMenuCount-1)) { i++; }
				}
				items.put(j, item);
			}
			menuItems.add( items );
		}
		return menuItems;
	}

	private void renderMenuItems() {
		// Needs mMenuListView, which onCreateView sets before onActivityCreated runs.
		ArrayList<SparseArray<ServiceItem>> menuItems = serviceItemsToMenuList( LoginInfo.Service.getItems(mContext, true) );
		MenuAdapter adapter = new MenuAdapter(mContext, menuItems);
		adapter.setOnMenuClickListener(this);
		mMenuListView.setAdapter(adapter);
	}

	public void refreshFullMenu() {
		if(mContext==null) {
			mContext = getActivity();
			// Without an attached activity the refresh is skipped.
			if(mContext==null) return;
		}
		new RefreshServiceMenuTask().execute();
	}

	public class RefreshServiceMenuTask extends AsyncTask<Void, Void, ArrayList<Record>> {
		@Override
		protected ArrayList<Record> doInBackground(Void... params) {
			return getLauncherApplication().getServiceList(mContext);
		}
		@Override
		protected void onPostExecute(ArrayList<Record> serviceItems) {
			ArrayList<ServiceItem> items = ServiceMenuHelper.convertToServiceList(serviceItems);
			// When conversion yields null, the stored items and the shown menu stay as they were.
			if(items!=null) {
				LoginInfo.Service.setItems( mContext, items );
				renderMenuItems();
			}
		}
	}

}
