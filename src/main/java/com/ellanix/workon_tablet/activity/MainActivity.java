/*
 * Hosts the launcher's main screen: a ViewPager whose adapter and fragments come from the
 * application object, plus a custom title bar, page arrows, an underline indicator and a bottom
 * bar of shortcuts. onCreate wires the views, registers one BroadcastReceiver under four filters
 * and selects the adapter's default page; onDestroy unregisters it. Page changes go through
 * onPageSelected, which after a short delay updates the title, the arrow images and the screen
 * brightness from mCurrentItem. The arrow clicks also read mCurrentItem. Push updates and NFC,
 * locale, package and member broadcasts become badge, icon and fragment refreshes.
 */
package com.ellanix.workon_tablet.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.fragment.FullMenuFragment;
import com.ellanix.workon_tablet.fragment.LauncherFragment;
import com.ellanix.workon_tablet.fragment.SmartIDFragment;
import com.ellanix.workon_tablet.helper.GCMHelper;
import com.ellanix.workon_tablet.navpager.NavPagerAdapter;
import com.ellanix.workon_tablet.util.StringUtil;
import com.ellanix.workon_tablet.util.Utils;

public class MainActivity extends ActivityBase implements View.OnClickListener, LauncherApplicationBase.OnPushUpdateListener,
		ViewPager.OnPageChangeListener, LauncherFragment.OnMessageReadListener, ToolTipView.OnToolTipViewClickedListener {
	/**
	 * Custom broadcast action; when received, the receiver below refreshes the full menu and the
	 * SmartID info just as it does for locale and package changes.
	 */
	public static final String ACTION_MEMBER_CHANGED = "ACTION_MEMBER_CHANGED";

	private static final String LOG_TAG = "MainActivity";

	private static final int REQUEST_ENABLE_BT = 1;
	
	private static final int REQUEST_ENABLE_GPS = 1;

	private ViewPager mPager;
	private NavPagerAdapter mNavPagerAdapter;

	private FullMenuFragment mFullMenuFragment;
	private LauncherFragment mLauncherFragment;
	private SmartIDFragment mSmartIDFragment;

	private TextView mTvPageTitle;

	private ImageButton mLeftArrowButton, mRightArrowButton;

	private TextView mTvUserName;

	private ImageView mTitleImageView;

	private ImageView mNfcImageView;

	private ImageView mBadgeImageView;

	private ImageView mBadgeImageWNPView;

	/* 이전 뷰페이져상 포지션 */
	private int mCurrentItem;

	private BluetoothManager mBluetoothManager;

	private BluetoothAdapter mBluetoothAdapter;

	private ImageView mBtnCode;
	private ImageView mBtnInfo;
	private ImageView mBtnMessage;
	private ImageView mBtnSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		mTvPageTitle = (TextView) findViewById(R.id.tv_title);
		mTitleImageView = (ImageView) findViewById(R.id.iv_title);
		mNfcImageView = (ImageView) findViewById(R.id.iv_nfc);
		mTvUserName = (TextView) findViewById(R.id.tv_name);

		mBtnCode = (ImageView) findViewById(R.id.iv_code);
		mBtnInfo = (ImageView) findViewById(R.id.iv_info);
		mBtnMessage = (ImageView) findViewById(R.id.iv_message);
		mBtnSetting = (ImageView) findViewById(R.id.iv_setting);

		mBtnCode.setOnClickListener(this);
		mBtnInfo.setOnClickListener(this);
		mBtnMessage.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		// The text labels share the click handlers of their icons, so tapping either one of a pair
		// does the same thing.
		findViewById(R.id.tv_code).setOnClickListener(this);
		findViewById(R.id.tv_info).setOnClickListener(this);
		findViewById(R.id.tv_message).setOnClickListener(this);
		findViewById(R.id.tv_setting).setOnClickListener(this);

		mBadgeImageView = (ImageView) findViewById(R.id.iv_badge);
		mBadgeImageView.setVisibility(View.INVISIBLE);
		mBadgeImageWNPView = (ImageView) findViewById(R.id.iv_badge_wnp);
		mBadgeImageWNPView.setVisibility(View.INVISIBLE);

		// A bottom-bar item shows only when its launcher option is exactly the string "true"; the
		// icon's grandparent is toggled so the whole item container hides, not just the icon.
		if (getLauncherOption("bottombar_use_usageinfo").equals("true")) {
			((View) mBtnInfo.getParent().getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) mBtnInfo.getParent().getParent()).setVisibility(View.GONE);
		}
		if (getLauncherOption("bottombar_use_messagebox").equals("true")) {
			((View) mBtnMessage.getParent().getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) mBtnMessage.getParent().getParent()).setVisibility(View.GONE);
		}

		mLeftArrowButton = (ImageButton) findViewById(R.id.button_leftArrow);
		mRightArrowButton = (ImageButton) findViewById(R.id.button_rightArrow);
		mLeftArrowButton.setOnClickListener(this);
		mRightArrowButton.setOnClickListener(this);

		mLauncherApplication.setOnPushUpdateListener(this);

		// Register for NFC state, locale, member and package changes
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter(ACTION_MEMBER_CHANGED);
		registerReceiver(mReceiver, filter);
		// Package broadcasts carry a package: data URI, so this filter only matches once the
		// "package" scheme is added.
		filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);

		mNavPagerAdapter = getLauncherApplication().getNavPagerAdapter(getSupportFragmentManager(), this);
		mFullMenuFragment = mNavPagerAdapter.getFullMenuFragment();
		mLauncherFragment = mNavPagerAdapter.getLauncherFragment();
		mSmartIDFragment = mNavPagerAdapter.getSmartIDFragment();

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mNavPagerAdapter);

		mCurrentItem = mNavPagerAdapter.getDefaultPage();
		mPager.setCurrentItem(mCurrentItem);
		// Called by hand because the page-change listener is attached to the indicator only
		// further down, so this call is what sets the title and arrows for the default page.
		onPageSelected(mCurrentItem);

		if (mLauncherFragment != null) {
			mLauncherFragment.setOnMessageReadListener(this);
		}

		UnderlinePageIndicator linePageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		linePageIndicator.setViewPager(mPager);
		linePageIndicator.setOnPageChangeListener(this);
		linePageIndicator.setSelectedColor(0xFFFFB900);
		linePageIndicator.setFades(false);

		// Only on a fresh start, so recreating the activity (for example after rotation) does not
		// repeat the push setup.
		if (savedInstanceState == null) {
			Log.d(LOG_TAG, "initializeGCM()");
			initializeGCM();
		}

		// Without a valid MID the user is warned, and after 3000 ms the pager jumps to the SmartID
		// page through the same path as a normal page change.
		if (!LoginInfo.isValidMID(getApplicationContext())) {
			showToast(R.string.msg_mid_required);

			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					mCurrentItem = mNavPagerAdapter.getSmartIDPage();
					mPager.setCurrentItem(mCurrentItem);
					onPageSelected(mCurrentItem);
				}
			}, 3000);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
			NfcAdapter adapter = manager.getDefaultAdapter();
			if (!(adapter != null && adapter.isEnabled())) {
				// The tooltip appears only when NFC is missing or off and the device reports NFC
				// hardware, which in practice means NFC is present but disabled.
				if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
					LinearLayout anchorView = (LinearLayout) findViewById(R.id.main_tooltip_anchor);
					ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.main_tooltip);
					ToolTip toolTip = new ToolTip()
							.withText("NFC를 활성화 해주세요 (터치).")
							.withColor(getResources().getColor(R.color.holo_purple)).withTextColor(Color.WHITE).withShadow()
							.withAnimationType(ToolTip.AnimationType.FROM_TOP);
					mToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, anchorView);
					mToolTipView.setOnToolTipViewClickedListener(this);
				}
			}
		}
	}

	protected void initializeGCM() {
		// The helper gets its context before any other GCMHelper call here; a new registration is
		// started only when no stored registration id exists.
		GCMHelper.setContext(mContext, getLauncherApplication());

		// Check device for Play Services APK.
		if (GCMHelper.checkPlayServices()) {
			String regId = GCMHelper.getRegistrationId();

			if (StringUtil.isEmptyOrNull(regId)) {
				GCMHelper.registerInBackground();
			} else {
				Log.d(LOG_TAG, "Push token: " + regId);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the user name and NFC icon reflect changes made
		// while the activity was paused, such as in the NFC settings.
		mTvUserName.setText(LoginInfo.getUserName(this));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
			NfcAdapter adapter = manager.getDefaultAdapter();
			if (adapter != null && adapter.isEnabled()) {
				mNfcImageView.setImageResource(R.drawable.bar_nfc_o);
			} else {
				mNfcImageView.setImageResource(R.drawable.bar_nfc_x);
			}
		}
	}

	private ToolTipView mToolTipView;

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		// Only the tooltip created in onCreate is handled; clearing the field first makes a second
		// click on it do nothing. Jelly Bean and later open the NFC settings, while older versions
		// open the general wireless settings.
		if (mToolTipView == toolTipView) {
			mToolTipView = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
			else
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// One unregister call removes the receiver from all four filters it was registered under
		// in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onPushUpdate(final int pushType) {
		Log.d(LOG_TAG, "onPushUpdate");

		// The worker thread only posts back to the UI thread, where all view changes happen. Push
		// type 0 shows the main badge, type 1 shows the other badge, and any other value only
		// refreshes the messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mLauncherFragment != null) {
							mLauncherFragment.refreshMessage();
						}

						if (pushType == 0) {
							mBadgeImageView.setVisibility(View.VISIBLE);
						} else if (pushType == 1) {
							mBadgeImageWNPView.setVisibility(View.VISIBLE);
						}

					}
				});
			}
		}).start();
	}

	@Override
	public void onMessageRead() {
		// Only the main badge is hidden here; the other badge stays as it is.
		mBadgeImageView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {

		mCurrentItem = position;

		// The runnable reads mCurrentItem when it runs, not the position passed in, so if another
		// page is selected within 100 ms only the latest one is drawn. If the adapter gives
		// neither a title nor a drawable, the previous title stays.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				CharSequence pageTitle = mNavPagerAdapter.getPageTitle(mCurrentItem);
				if (pageTitle != null) {
					mTvPageTitle.setText(pageTitle.toString());
					mTvPageTitle.setVisibility(View.VISIBLE);
					mTitleImageView.setVisibility(View.GONE);
				} else {
					Drawable pageTitleDrawable = mNavPagerAdapter.getPageTitleDrawable(mCurrentItem);
					if (pageTitleDrawable != null) {
						mTitleImageView.setImageDrawable(pageTitleDrawable);
						mTvPageTitle.setVisibility(View.GONE);
						mTitleImageView.setVisibility(View.VISIBLE);
					}
				}

				// The first page gives the screen brightness back to the system and the last page sets
				// it to full; middle pages give it back only when there are at least three pages.
				if (mCurrentItem == 0) {
					setScreenBright(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
					mLeftArrowButton.setImageResource(R.drawable.btn_previous_disabled);
					if (mNavPagerAdapter.getCount() > 1) {
						mRightArrowButton.setImageResource(R.drawable.btn_next);
					} else {
						mRightArrowButton.setImageResource(R.drawable.btn_next_disabled);
					}
				} else if (mCurrentItem + 1 == mNavPagerAdapter.getCount()) {
					setScreenBright(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
					mRightArrowButton.setImageResource(R.drawable.btn_next_disabled);
					if (mNavPagerAdapter.getCount() > 1) {
						mLeftArrowButton.setImageResource(R.drawable.btn_previous);
					} else {
						mLeftArrowButton.setImageResource(R.drawable.btn_previous_disabled);
					}
				} else if (mNavPagerAdapter.getCount() >= 3) {
					setScreenBright(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
					mLeftArrowButton.setImageResource(R.drawable.btn_previous);
					mRightArrowButton.setImageResource(R.drawable.btn_next);
				}
			}
		}, 100);
	}

	private void scanQR() {
		Intent intent = new Intent(this, QrReadActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_leftArrow: {
			// At the first or last page this asks for -1 or count, which ViewPager clamps to the
			// valid range, so the arrows never leave the pages.
			mPager.setCurrentItem(mCurrentItem - 1);
			break;
		}
		case R.id.button_rightArrow: {
			mPager.setCurrentItem(mCurrentItem + 1);
			break;
		}
		case R.id.tv_code:
		case R.id.iv_code: {
			scanQR();
			break;
		}
		case R.id.tv_info:
		case R.id.iv_info: {
			Utils.startWebView(mContext, null, getLauncherApplication().getUsageInfoURL());
			break;
		}
		case R.id.tv_message:
		case R.id.iv_message: {
			if (mLauncherFragment != null) { 
				mLauncherFragment.goMessageBox();
			} 
			break;
		}
		case R.id.tv_setting:
		case R.id.iv_setting: {
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		// On confirm the task goes to the background and the activity finishes; the user is logged
		// out unless auto-login is set. Because System.exit ends the process, the logout has to
		// run before it.
		Confirm(R.string.msg_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				moveTaskToBack(true);
				finish();
				if (!LoginInfo.getAutoLogin(getApplicationContext())) {
					LoginInfo.doLogout(getApplicationContext());
				}
				System.exit(0);
			}
		});

	}

	public ViewPager getPager() {
		return mPager;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
				// A missing extra counts as STATE_OFF and shows the disabled icon; a radio that is
				// still turning on already shows the enabled icon.
				int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
				
				switch (state) {
					case NfcAdapter.STATE_OFF: {mNfcImageView.setImageResource(R.drawable.bar_nfc_x); break;}
					case NfcAdapter.STATE_TURNING_ON: {mNfcImageView.setImageResource(R.drawable.bar_nfc_o); break;}
					case NfcAdapter.STATE_ON: {mNfcImageView.setImageResource(R.drawable.bar_nfc_o); break;}
					case NfcAdapter.STATE_TURNING_OFF:
					case 5: {mNfcImageView.setImageResource(R.drawable.bar_nfc_x); break;} 
					default: break;
				}
			}  
			else if(action.equals(Intent.ACTION_LOCALE_CHANGED)
					|| action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)
					|| action.equals(ACTION_MEMBER_CHANGED)) { 
				if (mFullMenuFragment != null) {
					mFullMenuFragment.refreshFullMenu();
				}
				if (mSmartIDFragment != null) {
					mSmartIDFragment.refreshMIDInfo();
				}
			}
		}
	};

}
