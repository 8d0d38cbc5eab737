/*
 * Lays out service menu entries as rows of three buttons: each list element is a SparseArray whose
 * keys 0, 1 and 2 map to the three slots, and getView fills a slot or hides it when its key is
 * absent. The horizontal or standard row layout is chosen from a preference when a row view is
 * first inflated. Icons of available apps load from a URL and are tinted with the launcher's
 * "fullmenu_icon_color" option, or dark gray; unavailable apps show a download icon and a badge. A
 * tap on a slot reaches onClick, which passes that slot's ServiceItem to the registered listener.
 */
package com.ellanix.workon_tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.activity.ActivityBase;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.util.PrefUtil;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter implements View.OnClickListener {
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * One element per row; only keys 0 to 2 are read, any other keys are ignored.
	 */
	private ArrayList<SparseArray<ServiceItem>> mItems;
	
	private OnMenuClickListener mOnMenuClickListener;
	
	/**
	 * Holds the layout-mode preference as read at the most recent inflation.
	 */
	private boolean mCurrentTheme = false;
	private String mCurrentBG = null;


	public interface OnMenuClickListener {
		void onMenuClick(ServiceItem item);
	}
	
	/**
	 * With no listener set, or null, taps on buttons are ignored.
	 */
	public void setOnMenuClickListener(OnMenuClickListener listener){
		mOnMenuClickListener = listener;
 	}
	
	public MenuAdapter(Context c, ArrayList<SparseArray<ServiceItem>> items){
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items; 		
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public SparseArray<ServiceItem> getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// view holder class
	class ViewHolder {

		/**
		 * View references for one button slot: container, frame holding icon and badge, and text
		 * label.
		 */
		class MenuButton {
			public LinearLayout container;
			public FrameLayout frame;
			public ImageView image;
			public ImageView badge;
			public TextView label;			
		}

		public ArrayList<MenuButton> btn;
				
		/**
		 * Always three slots, matching the fixed loop of three in getView.
		 */
		public ViewHolder(){
			btn = new ArrayList<MenuButton>();
			MenuButton btn1 = new MenuButton();
			MenuButton btn2 = new MenuButton();
			MenuButton btn3 = new MenuButton();
			
			btn.add(btn1);
			btn.add(btn2);
			btn.add(btn3);
		}
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			// The preference is read and stored in mCurrentTheme in the same step; true picks the
			// horizontal layout. A recycled view keeps whatever layout it was inflated with.
			if (mCurrentTheme = PrefUtil.get(mContext, "IS_HORIZION_MODE", false)) {
				v = mInflater.inflate(R.layout.list_item_menu_horizon, parent, false);
			}
			else {
				v = mInflater.inflate(R.layout.list_item_menu, parent, false);
			}
			holder = new ViewHolder();
			ViewHolder.MenuButton btn1 = holder.btn.get(0);
			// Children are found by position, not id: the container's child 0 is a FrameLayout
			// whose child 0 is the icon and child 1 the badge, and its child 1 is the label. Both
			// layouts must keep this order or the casts fail.
			btn1.container = (LinearLayout)v.findViewById(R.id.container1);			
			btn1.frame = (FrameLayout)btn1.container.getChildAt(0);
			btn1.image = (ImageView)btn1.frame.getChildAt(0);
			btn1.badge = (ImageView)btn1.frame.getChildAt(1);
			btn1.label = (TextView)btn1.container.getChildAt(1);
			
			ViewHolder.MenuButton btn2 = holder.btn.get(1);
			btn2.container = (LinearLayout)v.findViewById(R.id.container2);			
			btn2.frame = (FrameLayout)btn2.container.getChildAt(0);
			btn2.image = (ImageView)btn2.frame.getChildAt(0);
			btn2.badge = (ImageView)btn2.frame.getChildAt(1);
			btn2.label = (TextView)btn2.container.getChildAt(1);
			
			ViewHolder.MenuButton btn3 = holder.btn.get(2);
			btn3.container = (LinearLayout)v.findViewById(R.id.container3);			
			btn3.frame = (FrameLayout)btn3.container.getChildAt(0);
			btn3.image = (ImageView)btn3.frame.getChildAt(0);
			btn3.badge = (ImageView)btn3.frame.getChildAt(1);
			btn3.label = (TextView)btn3.container.getChildAt(1);
			
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		SparseArray<ServiceItem> sArray = mItems.get(position);
		// The context must be an ActivityBase or this cast throws. A set option goes through
		// Color.parseColor, so a value like "#FF0000" works and an unparsable one throws
		// IllegalArgumentException.
		String option = ((ActivityBase)mContext).getLauncherApplication().getOption("fullmenu_icon_color");
		int iconColor = Color.DKGRAY;
		if (!TextUtils.isEmpty(option))
			iconColor = Color.parseColor(option);
		
		for (int i = 0; i < 3; i++){
			final ViewHolder.MenuButton btn = holder.btn.get(i);
			// SparseArray.get returns null for a missing key, which makes this slot invisible
			// below.
			final ServiceItem item = sArray.get(i);
			// A final copy, because iconColor is reassigned and so cannot be captured by the
			// anonymous callback.
			final int buttonIconColor = iconColor;
			
			if (item != null){
				
				btn.container.setVisibility(View.VISIBLE);
				btn.container.setOnClickListener(this);
				// The tag carries the item to onClick; because views are recycled it is rewritten
				// on every bind.
				btn.container.setTag(item);
				
				if (!item.isAvailableApp(mContext)) {
					btn.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_app_download));
					btn.badge.setVisibility(View.VISIBLE);
				}
				else {
					btn.badge.setVisibility(View.GONE);

					// 0 means no placeholder resource while the icon loads.
					UrlImageViewHelper.setUrlDrawable(btn.image, item.iconUrl2(), 0, new UrlImageViewCallback() {
		
						@Override
						public void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache) {
							// A failed load leaves nothing to tint.
							if (loadedDrawable == null)
								return;
							
							final LightingColorFilter cf = new LightingColorFilter(buttonIconColor, buttonIconColor);
							// mutate() gives this drawable its own state, so the tint does not
							// spread to other drawables sharing the cached image. Using the same
							// color as multiply and add tints the icon toward that color.
							loadedDrawable.mutate().setColorFilter(cf);
							imageView.setImageDrawable(loadedDrawable);
							
						}
		
						@Override
						public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
						}}							
					);
				}
				btn.label.setText(item.serviceName(mContext));
				
			}
			else {
				// INVISIBLE, not GONE, keeps the empty slot's space so the remaining buttons stay
				// in their columns.
				btn.container.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		if (mOnMenuClickListener != null) {
			// The tag was set to the slot's ServiceItem in getView.
			ServiceItem item = (ServiceItem)v.getTag();
			mOnMenuClickListener.onMenuClick(item);
		}

	}

}
