/*
 * Builds a launcher screen of tiles: a message tile, a notice tile and up to ten configurable
 * shortcut slots, each found in the inflated layout by a tag equal to the lowercase Shortcut name.
 * onCreateView picks one of two layouts from a stored preference, keeps it in mView and wires the
 * two list views. onActivityCreated then binds every tagged tile, paints it from the stored
 * shortcut config, and starts background loads of the message and notice lists when launcher
 * options enable them. Clicks open web views or run a configured service, while long clicks and
 * clicks on empty slots open ShortcutSetActivity. onActivityResult applies that screen's result to
 * the tile and writes it back to the stored config.
 */
package com.ellanix.workon_tablet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.activity.ShortcutSetActivity;
import com.ellanix.workon_tablet.adapter.MessageAdapter;
import com.ellanix.workon_tablet.adapter.NoticeAdapter;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.application.LoginInfo.Service;
import com.ellanix.workon_tablet.application.LoginInfo.ShortcutConfig;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.util.PrefUtil;
import com.ellanix.workon_tablet.util.StringUtil;
import com.ellanix.workon_tablet.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LauncherFragment extends FragmentBase implements
		View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String LOG_TAG = "Launcher";
	
	/**
	 * Request code shared by every launch of the setup screen; onActivityResult ignores results
	 * with any other code.
	 */
	private static final int REQUEST_CODE = 1000;
	
	/**
	 * The lowercase name from toString serves both as the view tag in the layouts and as the
	 * "shortcut" extra sent to and returned from the setup screen.
	 */
	public enum Shortcut {
		MESSAGE, NOTICE,
		SHORTCUT1, SHORTCUT2, SHORTCUT3, SHORTCUT4, SHORTCUT5,
		SHORTCUT6, SHORTCUT7, SHORTCUT8, SHORTCUT9, SHORTCUT10;
		
		public static Shortcut parse(int which) {
			// Maps by ordinal: 0 is MESSAGE, 1 is NOTICE, 2 is SHORTCUT1. An index outside 0..11
			// throws ArrayIndexOutOfBoundsException.
			return Shortcut.values()[which];
		}
		
		public static Shortcut parse(String shortcut) {
			// Uppercasing accepts the lowercase form produced by toString, so "shortcut3" gives
			// SHORTCUT3; an unknown name throws IllegalArgumentException.
			return Shortcut.valueOf(shortcut.toUpperCase());
		}
		
		@Override
		public String toString() {
			// SHORTCUT10 becomes "shortcut10", the form used for tags and intent extras.
			return super.toString().toLowerCase();  
		}
	};

	/**
	 * Called by goMessageBox each time the message box is opened.
	 */
	public interface OnMessageReadListener {
		void onMessageRead();
	}
	
	protected View mView;
	
	private ListView mMessageListView;
	private ListView mNoticeListView;
	private MessageAdapter mMessageAdapter;
	private NoticeAdapter mNoticeAdapter;
	
	/**
	 * Filled in onActivityCreated only for tags present in the current layout, so onActivityResult
	 * gets null here for a tile the layout lacks.
	 */
	private HashMap<Shortcut, LinearLayout> mShortcuts = new HashMap<Shortcut, LinearLayout>();

	private OnMessageReadListener mOnMessageReadListener;

	/**
	 * True when the horizontal layout was inflated; MessageLoadTask checks it before filling the
	 * message list.
	 */
	private boolean mCurrentTheme = false;
	/**
	 * Read only in horizontal mode and stays null otherwise.
	 */
	private String mCurrentBG = null;
	
	public void setOnMessageReadListener(OnMessageReadListener listener) {
		this.mOnMessageReadListener = listener;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null)
			return;
		
		// Tags missing from the current layout are skipped, so the two layouts may hold different
		// sets of tiles.
		for (Shortcut shortcut : Shortcut.values())
		{
			LinearLayout layoutShortcut = (LinearLayout)mView.findViewWithTag(shortcut.toString());
			if (layoutShortcut == null)
				continue;
			
			layoutShortcut.setOnClickListener(this);
			layoutShortcut.setOnLongClickListener(this);
			mShortcuts.put(shortcut, layoutShortcut);
			
			// Message and notice tiles only change background color and keep the layout's default
			// when the stored color is "#FFFFFF". Shortcut slots without a stored service code
			// keep the layout's look.
			if (shortcut == Shortcut.NOTICE || shortcut == Shortcut.MESSAGE) {
				String bgColor = ShortcutConfig.getColorAt(mContext, shortcut);
				
				if (!bgColor.equals("#FFFFFF")) 
					setShortcutLayout(layoutShortcut, null, bgColor);
			} else {
				String serviceCode = ShortcutConfig.getServiceCodeAt(mContext, shortcut);
				if (!StringUtil.isEmptyOrNull(serviceCode)){
					// The item may be null when no service matches the code; setShortcutLayout
					// then shows the empty-slot look.
					ServiceItem item = Service.findItemByCode(mContext, serviceCode);
					String bgColor = ShortcutConfig.getColorAt(mContext, shortcut);
					setShortcutLayout(layoutShortcut, item, bgColor);
				}
			}
		}
		
		// Options are compared as the string "true"; each load runs in the background and fills
		// its list in onPostExecute.
		if (getLauncherOption("stock_use_messagelist").equals("true"))
			new MessageLoadTask().execute("");
		
		if (getLauncherOption("stock_use_noticelist").equals("true"))
			new NoticeLoadTask().execute("");
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {		 
		View layout;
		// The preference is read on every view creation, so a change takes effect the next time
		// the view is built.
		mCurrentTheme = PrefUtil.get(getContext(), "IS_HORIZION_MODE", false);
		if (mCurrentTheme) {
			layout = inflater.inflate(R.layout.fragment_launcher_horizon, container, false);
            mCurrentBG = PrefUtil.get(getContext(), "BG_TYPE", "");
            // The "trans" background is applied only from JELLY_BEAN on, where View.setBackground
            // exists.
            if (mCurrentBG.equals("trans")) {
                Drawable drawable = getResources().getDrawable(R.drawable.bg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(drawable);
                }
            }
		}
		else
        {
			layout = inflater.inflate(R.layout.fragment_launcher, container, false);
        }

		mView = layout;
				
		// List views are looked up only when their tile exists, so the fields stay null for a
		// layout without those tiles.
		LinearLayout layoutMessage = (LinearLayout)layout.findViewWithTag("message");
		if (layoutMessage != null) {
			mMessageListView = (ListView)layout.findViewById(R.id.list_message);
			if (mMessageListView != null) {
				mMessageListView.setDivider(null);
				mMessageListView.setDividerHeight(0);
				mMessageListView.setOnItemClickListener(this);
				mMessageListView.setOnItemLongClickListener(this);
			}
		}
		
		LinearLayout layoutNotice = (LinearLayout)layout.findViewWithTag("notice");
		if (layoutNotice != null) {
			mNoticeListView = (ListView)layout.findViewById(R.id.list_notice);
			if (mNoticeListView != null) {
				mNoticeListView.setDivider(null);
				mNoticeListView.setDividerHeight(0);
				mNoticeListView.setOnItemClickListener(this);
				mNoticeListView.setOnItemLongClickListener(this);
			}
		}
		
		return layout;
	}
	
	@Override
	public void onClick(View v) {
		// One listener serves every tile, so the tag tells which tile was clicked.
		String tag = v.getTag().toString();
		if (tag.equals("message")) {
			// A guest's click on the message tile does nothing.
			if (!LoginInfo.getUserId(mContext).equals(LoginInfo.GUEST_ID))
				goMessageBox();
			return;
		}
		
		if (tag.equals("notice")) {
			goNotice();
			return;
		}
		
		// The guest check comes after message and notice, so guests can still open notices but not
		// shortcut slots.
		if (LoginInfo.getUserId(mContext).equals(LoginInfo.GUEST_ID)) {
			showToast(getString(R.string.msg_guest_setshortcut));
			return;
		}
		
		for (Shortcut shortcut : Shortcut.values()) {

			if (tag.equals(shortcut.toString())) {
				String serviceCode = ShortcutConfig.getServiceCodeAt(mContext, shortcut);
				// An empty slot opens the setup screen on a plain click; a configured slot runs
				// its service as the full menu does.
				if (StringUtil.isEmptyOrNull(serviceCode)) {
					Intent shortcutIntent = new Intent(mContext, ShortcutSetActivity.class);
					shortcutIntent.putExtra("shortcut", shortcut.toString());
					startActivityForResult(shortcutIntent, REQUEST_CODE);
				} else {
					ServiceItem item = Service.findItemByCode(mContext, serviceCode);
					Log.d(LOG_TAG, "onClick - item : " + item);
					Log.d(LOG_TAG, "onClick - serviceCode : " + serviceCode);
					onMenuClick(item);
				}
				break;
			}		
		}		
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed by this listener.
		if (LoginInfo.getUserId(mContext).equals(LoginInfo.GUEST_ID))
		{
			showToast(getString(R.string.msg_guest_setshortcut));
			return false;
		}
		
		// A 20 ms vibration gives feedback before the setup screen opens.
		Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(20);		
		
		String tag = v.getTag().toString();
		// Every tile, message and notice included, opens the setup screen with its lowercase name
		// as the "shortcut" extra.
		for (Shortcut shortcut : Shortcut.values()) {
			if (tag.equals(shortcut.toString())) {
				Intent shortcutIntent = new Intent(mContext, ShortcutSetActivity.class);
				shortcutIntent.putExtra("shortcut", shortcut.toString());
				startActivityForResult(shortcutIntent, REQUEST_CODE);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// Any row opens the whole message box or notice page; position and id are not used.
		switch(av.getId())
		{
		case R.id.list_message:
			goMessageBox();			
			break;
			
		case R.id.list_notice:
			goNotice();
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
		// Guests may not set up the message and notice tiles, as on the tiles' own long click.
		if (LoginInfo.getUserId(mContext).equals(LoginInfo.GUEST_ID)) {
			showToast(getString(R.string.msg_guest_setshortcut));
			return false;
		}
		// A long press on a row opens setup for the tile that contains that list, with the same
		// extra as onLongClick.
		switch(av.getId())
		{
		case R.id.list_message:
		{
			Intent shortcutIntent = new Intent(mContext, ShortcutSetActivity.class);
			shortcutIntent.putExtra("shortcut", Shortcut.MESSAGE.toString());
			startActivityForResult(shortcutIntent, REQUEST_CODE);
			return true;
		}
		case R.id.list_notice:
		{
			Intent shortcutIntent = new Intent(mContext, ShortcutSetActivity.class);
			shortcutIntent.putExtra("shortcut", Shortcut.NOTICE.toString());
			startActivityForResult(shortcutIntent, REQUEST_CODE);
			return true;
		}
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE)
			return;
		
		// A result without data carries no tile name, so nothing can be applied.
		if (data == null)
			return;
		
		// The returned tile name is the lowercase form the setup screen was launched with, so
		// parse turns it back into the Shortcut.
		String shortcut = data.getStringExtra("shortcut");
		String bgColor = data.getStringExtra("bgColor");
		String serviceCode = data.getStringExtra("serviceCode");
		
		// Persisting the code and color lets onActivityCreated repaint the tile the same way next
		// time.
		if (resultCode == Activity.RESULT_OK) {
			Shortcut s = Shortcut.parse(shortcut);
			ServiceItem item = Service.findItemByCode(mContext, serviceCode);
			setShortcutLayout(mShortcuts.get(s), item, bgColor);
			ShortcutConfig.setServiceCodeAt(mContext, s, serviceCode);
			ShortcutConfig.setColorAt(mContext, s, bgColor);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Shortcut s = Shortcut.parse(shortcut);
			// Only a delete sends this with data, and MESSAGE and NOTICE tiles have no delete.
			setShortcutLayout(mShortcuts.get(s), null, null);
			// Cleared values make onActivityCreated treat the slot as empty when the view is next
			// created.
			ShortcutConfig.setServiceCodeAt(mContext, s, null);
			ShortcutConfig.setColorAt(mContext, s, null);
		}
	}
	
	private void setShortcutLayout(LinearLayout layout, ServiceItem item, String bgColor) {
		// Message and notice tiles take only the background color; Color.parseColor expects a form
		// such as "#RRGGBB".
		if (layout.getTag().equals(Shortcut.MESSAGE.toString()) ||
			layout.getTag().equals(Shortcut.NOTICE.toString())) {
			layout.setBackgroundColor(Color.parseColor(bgColor));
			return;			
		}
		
		// Shortcut tiles must hold the icon as first child and the label as second for these casts
		// to hold.
		ImageView imageButton = (ImageView)layout.getChildAt(0);
		TextView textView = (TextView)layout.getChildAt(1);
		if (item != null) {
			layout.setBackgroundColor(Color.parseColor(bgColor));
			textView.setText(item.serviceName(mContext));
			imageButton.setVisibility(View.VISIBLE);
			// A white tile gets a border drawable in place of the color, a darkened iconUrl2 image
			// and dark text; any other color uses iconUrl1 tinted white and white text, keeping
			// icon and label readable.
			if (bgColor.equals("#FFFFFF")) {
                Drawable drawable = getResources().getDrawable(R.drawable.border);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackgroundDrawable(drawable);
                } else {
                    layout.setBackground(drawable);
                }
				UrlImageViewHelper.setUrlDrawable(imageButton, item.iconUrl2(), 0,
						new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
							String url, boolean loadedFromCache) {
						
					}

					@Override
					public void onLoaded(ImageView imageView,
							Drawable loadedDrawable, String url,
							boolean loadedFromCache) {
						if (loadedDrawable == null)
							return;
						// LightingColorFilter computes each channel as c*mul/255+add; with 0x44
						// for both, white gives 0x44+0x44 = 0x88 and black gives 0x44, so the icon
						// turns into a dark-gray shade.
						int filter = 0xFF444444;
						LightingColorFilter colorFilter = new LightingColorFilter(filter, filter);
						// mutate keeps the filter from spreading to other drawables that share
						// this drawable's state.
						loadedDrawable.mutate().setColorFilter(colorFilter);
						imageView.setImageDrawable(loadedDrawable);						
					}
						
				});
				textView.setTextColor(Color.parseColor("#333333"));
			} else {
				UrlImageViewHelper.setUrlDrawable(imageButton, item.iconUrl1(), 0, 
						new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
							boolean loadedFromCache) {
						
					}

					@Override
					public void onLoaded(ImageView imageView, Drawable loadedDrawable,
							String url, boolean loadedFromCache) {
						if (loadedDrawable == null)
							return;
						// With white for both multiply and add, every channel saturates at 0xFF,
						// so the icon turns solid white and keeps its alpha.
						int filter = 0xFFFFFFFF;
						LightingColorFilter colorFilter = new LightingColorFilter(filter, filter);
						loadedDrawable.mutate().setColorFilter(colorFilter);
						imageView.setImageDrawable(loadedDrawable);						
					}
				});
				
				textView.setTextColor(Color.parseColor("#ffffff"));
			}
		} else {
            // An empty slot shows a bordered image background and a blank label; INVISIBLE hides
            // the icon but keeps its space so the tile keeps its shape.
            Drawable drawable = getResources().getDrawable(R.drawable.border_image);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(drawable);
            } else {
                layout.setBackground(drawable);
            }
			textView.setText("");
			imageButton.setVisibility(View.INVISIBLE);
		}
	}

	public void refreshMessage() {
		// Restores mContext from the host activity before loading, since the task's methods read
		// mContext.
		if (mContext == null)
			mContext = getActivity();
		new MessageLoadTask().execute("");
	}
	
	public void goMessageBox()
	{
        String url = getLauncherApplication().getMessageBoxURL(mContext);
        Utils.startWebView(mContext, null, url);
        // The listener is told right after the web view is started.
        if (mOnMessageReadListener != null)
			mOnMessageReadListener.onMessageRead();		
	}
	
	public void goNotice() {
        String url = getLauncherApplication().getNoticeURL();
        Utils.startWebView(mContext, null, url);
	}
	
	public class MessageLoadTask extends AsyncTask<String, Void, ArrayList<Record>> {		
		@Override
		protected ArrayList<Record> doInBackground(String... params) {
			// Runs off the UI thread; onPostExecute then runs on the UI thread to build the
			// adapter.
			return getLauncherApplication().getMessageList(mContext);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Record> records) {
			// In the horizontal layout the loaded messages are not shown.
			if (records != null && !mCurrentTheme) {
				mMessageAdapter = new MessageAdapter(mContext, records);
				mMessageListView.setAdapter(mMessageAdapter);
			}
		}

	}
	
	public class NoticeLoadTask extends AsyncTask<String, Void, ArrayList<Record>> {
		@Override
		protected ArrayList<Record> doInBackground(String... params) {
			return getLauncherApplication().getNoticeList(mContext);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Record> records) {
			// A null result leaves the notice list as it was.
			if (records != null) {
				mNoticeAdapter = new NoticeAdapter(mContext, records);
				mNoticeListView.setAdapter(mNoticeAdapter);
			}
		}
	}
}
