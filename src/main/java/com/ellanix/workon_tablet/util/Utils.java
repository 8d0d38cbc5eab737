/*
 * Static helpers for launching other apps, installing packages, opening URLs in an in-app web view
 * or an external browser, and reading device and app info. Each app launch goes through
 * getPackageIntent, which builds the launcher intent and attaches the logged-in user's values from
 * LoginInfo; the public overloads then add tag, location or push extras. Web launches first render
 * login info into the URL. If a static cookie-sync listener is registered, they wait for its
 * callback before starting the activity. Several lookups return null, an empty string or 0 on
 * failure instead of throwing.
 */
package com.ellanix.workon_tablet.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.ellanix.workon_tablet.activity.WebViewActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.helper.APKDownloadHelper;
import com.ellanix.workon_tablet.model.PushRecord;
import com.ellanix.workon_tablet.model.TagInfo;

public class Utils {
	private static final String LOG_TAG = "Utils";
	
	public static interface OnCookieSyncCompleteCallback {
		void onCookieSyncComplete();
	}
	public static interface OnCookieSyncListener {
		void onCookieSync(String url, OnCookieSyncCompleteCallback callback);
	}
	/**
	 * Shared by every startWebView and startWebBrowser call; while it is null, those methods start
	 * their activity at once.
	 */
	public static OnCookieSyncListener mOnCookieSyncListener;
	public static void setOnCookieSyncListener(OnCookieSyncListener listener) {
		mOnCookieSyncListener = listener;
	}
	
	public static void startPackageIntent(Context context, LauncherApplicationBase appBase, String packagename ) {
		// Passes an empty code type and a null tag and location, so only the login extras from
		// getPackageIntent are sent, and the boolean result is dropped.
		startPackageIntent(context, appBase, packagename, "", null, null);
	}

	public static boolean startPackageIntent(final Context context, LauncherApplicationBase appBase, String packagename, String codetype, TagInfo tagInfo, Location location ) {
		// Returns false without starting anything when the package has no launch intent, for
		// example when it is not installed.
		Intent launchIntent = getPackageIntent(context, packagename);
		if (launchIntent == null)
			return false;
		
		// The code type is sent only together with a tag, and the tag content is sent twice, under
		// both the NFC_ID and tag keys.
		if(tagInfo!=null){
			launchIntent.putExtra("tagType", codetype);
			launchIntent.putExtra("NFC_ID", tagInfo.tagcontent);
			launchIntent.putExtra("tag", tagInfo.tagcontent);
			launchIntent.putExtra("sid", tagInfo.sid);
		}
		
		if (location != null) {	// 위치 정보 전달
			// Coordinates go as strings, so a latitude of 37.5 arrives as "37.5" rather than as a
			// double extra.
			launchIntent.putExtra("latitude", location.getLatitude() + "");
			launchIntent.putExtra("longitude", location.getLongitude() + "");
		}

		context.startActivity(launchIntent);
		
		return true;
	}
	
	public static boolean startPackageIntent(Context context, LauncherApplicationBase appBase, String packagename, PushRecord record ) {
		Intent launchIntent = getPackageIntent(context, packagename);
		if (launchIntent == null)
			return false;
		
		// The whole record is turned into JSON by JSONUtil and delivered in one string extra.
		launchIntent.putExtra( "push_data", JSONUtil.toJSON(record));

		context.startActivity(launchIntent);
		
		return true;
	}

	private static Intent getPackageIntent(final Context context, String packagename) {
		PackageManager manager = context.getPackageManager();
		// PackageManager gives null when the package has no launcher activity, and the callers
		// turn that into a false result.
		Intent launchIntent = manager.getLaunchIntentForPackage( packagename );
		
		if (launchIntent == null) {
			return null;
		}
		
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		String memberId = LoginInfo.getUserId(context);
		String memberPw = LoginInfo.getUserPw(context);
		String memberType = LoginInfo.getUserType(context);
		
		// The login values from LoginInfo are attached to every launch, and the user type is sent
		// twice, under memberType and gubunCode.
		launchIntent.putExtra("memberId", memberId );
		launchIntent.putExtra("memberPw", memberPw );
		launchIntent.putExtra("memberType", memberType );
		launchIntent.putExtra("gubunCode", memberType );
		return launchIntent;
	}

	public static void installPackage(Context context, String packagename, String path ) {
		// A path takes priority over the package name, and a package name alone opens its store
		// page.
		if (!StringUtil.isEmptyOrNull(path) ) {
			if (path.toLowerCase().indexOf(".apk") >= 0) {
				APKDownloadHelper apkDownHelper = new APKDownloadHelper();
				apkDownHelper.installAPK(context, path);
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path) ));
			}
		} else if (!StringUtil.isEmptyOrNull(packagename)){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packagename));
			// NEW_TASK lets this start from a non-activity context; the ACTION_VIEW branch above
			// sets no such flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			Log.d( LOG_TAG, "Invalid package install path" );
		}
	}

	public static void startWebView(final Context context, LauncherApplicationBase appBase, String path) {
		// Login info is rendered into the URL first, so the cookie sync and the activity both
		// receive the rendered address.
		path = LoginInfo.renderLoginInfo(context, path);
		
		final Intent i;
		// Without an application base the default WebViewActivity is used; otherwise the base
		// decides which activity opens.
		if (appBase == null)
			i = new Intent(context, WebViewActivity.class);
		else
			i = appBase.getWebViewActivityIntent(context);
		
		i.putExtra("url", path);

		// With a listener registered, the activity starts only when its callback runs, so if it
		// never calls back, nothing opens.
		if (mOnCookieSyncListener != null) {
			mOnCookieSyncListener.onCookieSync(path, new OnCookieSyncCompleteCallback() {
				@Override
				public void onCookieSyncComplete() {
					context.startActivity(i);
				}
			});
		} else {
			context.startActivity(i);
		}
	}
	
	public static void startWebView(final Context context, String path) {
		startWebView( context, null, path );
	}
	
	public static void startWebBrowser(final Context context, String path) {
		path = LoginInfo.renderLoginInfo(context, path);
		
		final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(path) );
		
		// Uses the same cookie-sync gating as startWebView, but the URL is handed to whatever app
		// handles ACTION_VIEW.
		if (mOnCookieSyncListener != null) {
			mOnCookieSyncListener.onCookieSync(path, new OnCookieSyncCompleteCallback() {
				@Override
				public void onCookieSyncComplete() {
					context.startActivity(intent);
				}
			});
		} else {
			context.startActivity(intent);
		}
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	
	public static String getDeviceID(Context context) {
		// 기기 아이디를 구한다.
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	public static String getStringResourceByName(Context context, String name) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(name, "string", packageName);
		// getIdentifier returns 0 for an unknown name, so a missing string resource yields null
		// rather than an exception.
		if(resId == 0) {
			return null;
		} else {
			return context.getString(resId);
		}
	}
	
	public static String getSystemLocale(Context context) {
		// Returns only the language code of the current configuration, such as "en", without the
		// country.
		return context.getResources().getConfiguration().locale.getLanguage();
	}
	
	public static String getAppVersion(Context context) {
		String versionName = "";
		
		// Any failure is logged and leaves the empty string as the result.
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.d(LOG_TAG, "Getting versionName from Manifest failed: " + e.getMessage());
		}
		
		return versionName;
	}
	
	public static void playSound(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		// The player releases itself when playback ends, so callers keep no reference to it.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
	
	public static int getAppIcon(Context context) {
		int icon = 0;
		
		// Either caught exception is logged and leaves 0 as the returned icon id.
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			icon = info.icon;
		} catch (NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return icon;
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// View.setBackground exists only from Jelly Bean on, so older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}
	
}
