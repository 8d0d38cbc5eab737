/*
 * Serves as the app's Application object: it holds server addresses and a shared table of string
 * feature flags, and wraps the calls the app makes to its backend. onCreate hands the instance to
 * LoginInfo and fills CFG_OPTIONS with defaults, which setOptions can then overwrite key by key.
 * Most request methods build a parameter map, Base64-encoding most values and AES-encrypting login
 * credentials. They send it through requestServerProc or requestServerData, which turn a slash-led
 * path into a URL under ROOT_URL; one call goes to JSONUtil directly. Other methods supply URLs,
 * intents and a pager adapter that subclasses can override.
 */
package com.ellanix.workon_tablet.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.ellanix.workon_tablet.activity.LoginActivity;
import com.ellanix.workon_tablet.activity.WebViewActivity;
import com.ellanix.workon_tablet.helper.Base64Helper;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.navpager.NavPagerAdapter;
import com.ellanix.workon_tablet.util.JSONUtil;
import com.ellanix.workon_tablet.util.SecurityUtil;
import com.ellanix.workon_tablet.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Configuration fields here are public static and not final, so a value assigned anywhere is seen
 * by every instance and by any code that reads it later.
 */
public class LauncherApplicationBase extends Application {
	// Configurations
	//**************************************************************************
	// Used URLs
	//**************************************************************************
	///////// 하드코딩 주의
	public static String CFG_REAL_SERVER 		= "http://app-server.example/interface/";
	public static String ROOT_URL = "http://app-server.example/";
	/**
	 * Computed once when the class is initialized, so assigning CFG_REAL_SERVER later does not
	 * change this URL.
	 */
	public static String WORKON_URL = CFG_REAL_SERVER + "setWorkonCheck.php";

	/**
	 * These relative paths start with a slash; the URL helpers drop that first character before
	 * appending to ROOT_URL, so "/interface/login.php" becomes ROOT_URL + "interface/login.php"
	 * without a doubled slash.
	 */
	public static String CFG_LOGIN_URL 			= "/interface/login.php";
	/**
	 * The {userId} placeholder stays in the text and is handed unfilled to
	 * LoginInfo.renderLoginInfo in getMessageBoxURL.
	 */
	public static String CFG_MESSAGE_URL 		= "/mobile/message.php?user_id={userId}";
	public static String CFG_NOTICE_URL 		= "/mobile/board.php?type=notice";
	public static String CFG_USAGEINFO_URL 		= "/mobile/board.php?type=faq";
	public static String CFG_GEO2_POSITION_SERVER = "";

	public static String CFG_MID_ISSUE_URL     = "";
	public static String AES_KEY = "";
	public static String GCM_PROJECT_ID = "1234567890";
	public static String DEVICE_TYPE_ANDROID = "01";

	public interface OnPushUpdateListener {
		public void onPushUpdate(int type) ;
	}

	/**
	 * Holds at most one listener; setting a new one replaces the old, and passing null clears it.
	 */
	protected OnPushUpdateListener mOnPushUpdateListener = null;

	public void setOnPushUpdateListener(OnPushUpdateListener listener) {
		mOnPushUpdateListener = listener;
	}

	public OnPushUpdateListener getOnPushUpdateListener() {
		return mOnPushUpdateListener;
	}


	public static String CFG_SITE_FINDER_URL = "http://192.168.0.24:8099/interface/getFieldInfo.php?search_text=";

	public static String CFG_EATTEND_JSON_URL = "http://attend-server.example/interface/getBeaconByTag.php";
	
	/**
	 * Shared flag table whose values are all strings such as "true", "false" or a number, so
	 * anyone reading it through getOption must parse the text.
	 */
	public static Record CFG_OPTIONS = new Record();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The instance goes to LoginInfo right after super.onCreate and before any option is
		// written.
		LoginInfo.setLauncherApplication(this);
		
		// ================ Configuration Area =====================================
		// Initialize Options (기본은 아래와 같이 false 입니다.)
		
		// --------------- 인증 과련 Option ------------------
		// Below options are for Certify Mode's Operation
		CFG_OPTIONS.put("login_use_autologin", "false");			// 자동로그인 사용 (true/false)
		CFG_OPTIONS.put("login_silent_autologin", "false");		// 자동로그인 실패시 로그인창 표시 여부 (true/false)
		CFG_OPTIONS.put("login_use_guestlogin", "false");			// 손님 로그인 사용 (true/false)
		CFG_OPTIONS.put("login_use_last_access", "false");		// 마지막 접속기기 사용 여부 (true/false)
		
		// --------------- 위치 인식 Option ------------------
		// Below options are for GPS and NFC/QR Operations
		CFG_OPTIONS.put("main_use_gpson_nfc", "false");			// 위치 인식(GPS)시 메인 태깅광장 바로기동(True인 경우 gps 상태를 확인하고 태깅광장 자동기동) (true/false)
		CFG_OPTIONS.put("main_use_gpson_qr", "false");			// 위치 인식(GPS)시 QR 스캔 자동기동 (true/false)
		CFG_OPTIONS.put("main_use_wifion_nfc", "false");			// NFC 대신 위치인식(WIFI)시 In-App 태깅광장 활성화 (true/false)
		CFG_OPTIONS.put("main_use_wifion_qr", "false");			// QR 대신 위치인식(WIFI)시 QR 스캔을 자동기동 (true/false)
		CFG_OPTIONS.put("main_use_beacon_qr", "false");			// 비콘인식시 NFC 대신 QR코드 스캔 자동기동 (true/false - beacon 만으로 보통 태깅 동작)

		// --------------- 메뉴 기능 Option ------------------
		// Below options are for UI Control
		CFG_OPTIONS.put("stock_use_messagelist", "true");			// 홈 화면의 Stock View에 메시지 리스트 표시 (true/false)
		CFG_OPTIONS.put("stock_use_noticelist", "true"); 			// 홈 화면의 Stock View에 공지사항 리스트 표시 (true/false)

		CFG_OPTIONS.put("bottombar_use_messagebox", "false");		// 하단 버튼 수신함(MessageBox) 표시
		CFG_OPTIONS.put("bottombar_use_usageinfo", "true");		    // 하단 버튼 사용법(UsageInfo) 표시

		CFG_OPTIONS.put("fullmenu_use_pulltorefresh", "false");	// 전체메뉴 항목을 Pull to refresh (true/false)
		CFG_OPTIONS.put("fullmenu_icon_color", "");				// 전체메뉴 아이콘 tint color (#ffffffff)

		CFG_OPTIONS.put("shortcut_load_dynamically", "false"); 	// 따로정하기 메뉴를 항상 서버로부터 불러옴.

		CFG_OPTIONS.put("smartid_use_mobileid", "false"); //MID기능 사용 여부 (true/false)
		CFG_OPTIONS.put("smartid_use_ndef_id", "false"); //Virtual Keypad 사용 여부 (true/false)

		// Stored as the text "5", so a reader has to convert it to a number.
		CFG_OPTIONS.put("mid_timecode_refresh_rate", "5"); 		// Timecode Refresh in minutes (Default 5 minutes)


		// ================  End of Configuration Area =====================================
	}
	
	/**
	 * Reads the static table through Record.safeGet, so the result reflects onCreate's defaults
	 * plus any later setOptions call.
	 */
	public String getOption(String key) {
		return CFG_OPTIONS.safeGet(key);
	}
	
	/**
	 * Only keys already present in CFG_OPTIONS are updated; keys found only in options are
	 * ignored. Because onCreate writes the defaults, options must be applied after onCreate or
	 * they are reset to those defaults.
	 */
	public void setOptions(Record options) {
		Iterator<Map.Entry<String, String>> i = CFG_OPTIONS.entrySet().iterator();
		
		while(i.hasNext()) {
			Map.Entry<String, String> e = i.next();
			String key = String.valueOf(e.getKey());
			String val = options.safeGet(key);
			
			// A null or empty incoming value keeps the current setting, and since only keys taken
			// from the iteration are written, the key set stays the same while the loop runs.
			if(!TextUtils.isEmpty(val)) CFG_OPTIONS.put(key, val);
		}
	}

	// Override LoginActivity in order
	public Intent getLoginActivityIntent(Context context) {
		// Returns a new intent on each call; the caller still has to start it.
		return new Intent(context, LoginActivity.class);
	}
	
	public Intent getWebViewActivityIntent(Context context) {
		return new Intent(context, WebViewActivity.class);
	}
	
	public String getGcmProjectId() {
		return GCM_PROJECT_ID;
	}
	
	public String getGEO2PositionServer() {
		return CFG_GEO2_POSITION_SERVER;
	}
	
	public String getNoticeURL() {
		// Any value containing "http" is used as given; otherwise the first character, expected to
		// be a slash, is cut off before ROOT_URL is prefixed. An empty value would make
		// substring(1) throw.
		if(CFG_NOTICE_URL.indexOf("http") >= 0)
			return CFG_NOTICE_URL;
		else
			return ROOT_URL + CFG_NOTICE_URL.substring(1);
	}
	
	public String getMessageBoxURL(Context context) {
		// Resolved by the same rule as getNoticeURL, then passed to LoginInfo.renderLoginInfo with
		// its placeholder still in place.
		String url = CFG_MESSAGE_URL.indexOf("http") >= 0 ? CFG_MESSAGE_URL : ROOT_URL + CFG_MESSAGE_URL.substring(1);
		return LoginInfo.renderLoginInfo(context, url);
	}
	
	public String getUsageInfoURL() {
		// Same rule as getNoticeURL: "/mobile/board.php?type=faq" becomes ROOT_URL +
		// "mobile/board.php?type=faq".
		if(CFG_USAGEINFO_URL.indexOf("http") >= 0)
			return CFG_USAGEINFO_URL;
		else
			return ROOT_URL + CFG_USAGEINFO_URL.substring(1);
	}


	
	public String aesEncrypt(String text) {
		String result = "";
		// Any exception from SecurityUtil is logged under the tag "Utils" and the empty string is
		// returned, so a caller sees failure only as an empty result.
		try {
			result = SecurityUtil.encryptWithKey(AES_KEY, text);
		} catch (Exception e) {
			Log.e("Utils", "Error on AESEncrypt : " + e.getMessage());
		}
		
		return result;
	}
	
	public String aesDecrypt(String text) {
		String result = "";
		// Fails the same way as aesEncrypt, returning the empty string after logging.
		try {
			result = SecurityUtil.decryptWithKey(AES_KEY, text);
		} catch (Exception e) {
			Log.e("Utils", "Error on AESDecrypt : " + e.getMessage());
		}
		
		return result;
	}
	
	protected NavPagerAdapter mNavPagerAdapter = null;
	/**
	 * Builds a new adapter on every call and keeps only the latest one in mNavPagerAdapter.
	 */
	public NavPagerAdapter getNavPagerAdapter(FragmentManager fm, Context context) {
		mNavPagerAdapter = new NavPagerAdapter(fm, context);
		
		return mNavPagerAdapter;
	}
	
	public void update(Context context, String version) {
		// Passes this app's own package name with the requested version to Utils.installPackage.
		Utils.installPackage(context, context.getPackageName(),version);
	}

	public Record requestServerProc(Context context, String url, HashMap<String, String> params) {
		// Resolves url by the same rule as getNoticeURL and returns one Record; url must be
		// non-null and non-empty because indexOf and substring(1) run on it, while params may be
		// null, as getVersionInfo passes.
		if (url.indexOf("http") >= 0)
			return JSONUtil.jsonHttpRequest(context, url, params);
		else
			return JSONUtil.jsonHttpRequest(context, ROOT_URL + url.substring(1), params);
	}

	public ArrayList<Record> requestServerData(String url, HashMap<String, String> params) {
		// Same URL rule as requestServerProc but without a Context, returning the response as a
		// list of Records.
		if (url.indexOf("http") >= 0)
			return JSONUtil.jsonHttpRequest(url, params);
		else
			return JSONUtil.jsonHttpRequest(ROOT_URL + url.substring(1), params);
	}

	public Record getVersionInfo(Context context) {
		return requestServerProc(context, "/interface/getVersionInfo.php", null);
	}

	public Record requestAuthNumber(Context context, String id, String pw, String sinbun) {
		HashMap<String, String> params = new HashMap<String, String>();
		// If any encode call throws, the catch only prints the trace and the request still goes
		// out with whatever parameters were set before the failure.
		try {
			params.put("id", 		Base64Helper.encode(id));
			params.put("pw", 		Base64Helper.encode(pw));
			params.put("sinbun", 	Base64Helper.encode(sinbun));
			params.put("locale", 	Base64Helper.encode(Utils.getSystemLocale(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestServerProc(context, "/interface/reqAuth.php", params);
	}

	public Record requestLogin(Context context, String id, String pw) {
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			// Credentials go through aesEncrypt instead of Base64, so a failed encryption sends an
			// empty id or pw.
			params.put("id", 			aesEncrypt(id));
			params.put("pw",			aesEncrypt(pw));
			params.put("device", 		Base64Helper.encode(DEVICE_TYPE_ANDROID));
			params.put("app_id", 		Base64Helper.encode(context.getPackageName()));
			params.put("locale", 		Base64Helper.encode(Utils.getSystemLocale(context)));
			// The push token is sent as LoginInfo returns it, not Base64-encoded.
			params.put("push_token",	LoginInfo.getGCMRegId(context));
			params.put("pno", 			Base64Helper.encode(Utils.getPhoneNumber(context)));
			params.put("app_version",	Base64Helper.encode(Utils.getAppVersion(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// CFG_LOGIN_URL is relative, so this resolves to ROOT_URL + "interface/login.php".
		return requestServerProc(context, CFG_LOGIN_URL, params);
	}
	
	public ArrayList<Record> requestLoginWithAuthNumber(Context context, String id, String pw, String authNum,String deviceId, String sinbun) {
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("id",		Base64Helper.encode(id));
			params.put("pw", 		Base64Helper.encode(pw));
			params.put("auth", 		Base64Helper.encode(authNum));
			params.put("platform", 	Base64Helper.encode("2"));
			params.put("device_id",	Base64Helper.encode(deviceId));
			params.put("app_id", 	Base64Helper.encode(context.getPackageName()));
			params.put("sinbun",	Base64Helper.encode(sinbun));
			params.put("locale", 	Base64Helper.encode(Utils.getSystemLocale(context)));
			params.put("app_version",Base64Helper.encode(Utils.getAppVersion(context)));
			// The boolean becomes the text "true" or "false" before encoding.
			params.put("auto_login",Base64Helper.encode(String.valueOf(LoginInfo.isAutoLogin(context))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Calls JSONUtil directly with a full URL, bypassing requestServerProc and
		// requestServerData, and returns the list form.
		return JSONUtil.jsonHttpRequest(CFG_REAL_SERVER + "getInfo.php", params);
	}

	public ArrayList<Record> getServiceList(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		// There is no try block here, unlike the login requests, so an unchecked exception from
		// encoding reaches the caller.
		params.put("device", 	Base64Helper.encode(DEVICE_TYPE_ANDROID));
		params.put("user_type", Base64Helper.encode(LoginInfo.getUserType(context)));
		params.put("locale",	Base64Helper.encode(Utils.getSystemLocale(context)));
		// CFG_REAL_SERVER already holds an http URL, so requestServerData uses it unchanged.
		return requestServerData(CFG_REAL_SERVER + "getServiceList.php", params);
	}

	public ArrayList<Record> loadDefaultShortcutSettings(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device",     Base64Helper.encode(DEVICE_TYPE_ANDROID));
		params.put("user_type",  Base64Helper.encode(LoginInfo.getUserType(context)));
		params.put("locale",     Base64Helper.encode(Utils.getSystemLocale(context)));
		// Sends the same three fields as getServiceList, to the shortcut list endpoint.
		return requestServerData(CFG_REAL_SERVER + "getShortcutList.php", params);
	}



	public ArrayList<Record> getNoticeList(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		// An empty map is sent and context is not used.
		return requestServerData(CFG_REAL_SERVER + "getNoticeList.php", params);
	}
	
	public ArrayList<Record> getMessageList(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", Base64Helper.encode(LoginInfo.getUserId(context)));
		return requestServerData(CFG_REAL_SERVER + "getMessageList.php", params);
	}

	public Record getMidInfo(Context context) {	
		// Builds the Record locally with no network call; sno and libid both take the member id.
		Record params = new Record();
		params.put("codeType", 	"I");						// 필수 값. 바코드는 B , QRCODE는 Q, iBeacon은 I
		params.put("uCode", 	"1234");					// 필수 값. 단말 식별 번호 (단순 생성값)
		params.put("sno", 		LoginInfo.getMemberId(context));						// 필요에 따라 넘김. (NOT NULL 아님)
		params.put("libid", 	LoginInfo.getMemberId(context));						// 사용자 아이디 -민감. 없으면 UCode로 사용
		params.put("regno", 	"1");						// 0 : 미등록, 1. 등록   -> default 1
		params.put("timeType",	"1");						// 필수 값.
		//  0 : 30초 유효
		//  1 : 60초 유효
		//  2 : 3분 유효
		//  3 : 5분 유효
		return params;
	}

	public Record getMidInfoFromIssuer(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		// These values go out without Base64 encoding, unlike most other requests here.
		params.put("uid",	LoginInfo.getMemberId(context));
		params.put("push_token",	LoginInfo.getGCMRegId(context));
		
		return requestServerProc(context, CFG_REAL_SERVER + "getMIDInfo.php", params);
	}

	public String getMidIssueUrl(Context context) {
		String url = CFG_MID_ISSUE_URL;
		// A non-empty CFG_MID_ISSUE_URL is used as given; otherwise a URL under ROOT_URL is built
		// with the push token and the AES-encrypted stored password as query values.
		if(url.equals("")){
			url = ROOT_URL + "mobileid/mid_reg_m.php?user_id={memberId}&push_token="+LoginInfo.getGCMRegId(context)+"&w="+aesEncrypt(LoginInfo.getUserPw(context));
		}
		// Both branches pass through renderLoginInfo, which receives placeholders such as
		// {memberId} still unfilled.
		return LoginInfo.renderLoginInfo(context, url);
	}
	
	public Record saveGCMRegId(Context context, String regId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id",	Base64Helper.encode(LoginInfo.getUserId(context)));
		params.put("dept",		Base64Helper.encode(LoginInfo.getDepartmentName(context)));
		params.put("device",	Base64Helper.encode(DEVICE_TYPE_ANDROID));
		// regId is the token passed in and is sent as is, while the other fields are
		// Base64-encoded.
		params.put("push_token",regId);
		params.put("app_id", 	Base64Helper.encode(context.getPackageName()));
		params.put("locale",	Base64Helper.encode(Utils.getSystemLocale(context)));
		params.put("phone_no",	Base64Helper.encode(Utils.getPhoneNumber(context)));
		
		return requestServerProc(context, CFG_REAL_SERVER + "savePushToken.php", params);
	}

	public Record saveMenuLog(Context context, Record item){
		// The Record is passed straight as the parameter map, which compiles because
		// requestServerProc takes a HashMap<String, String>; the relative path resolves under
		// ROOT_URL.
		return requestServerProc(context, "/interface/menuLog.php", item);
	}

	public Record saveWebViewErrorLog(Context context, Record item){
		return requestServerProc(context, "/interface/menuWebLog.php", item);
	}

	public Record saveTagLog(Context context, Record item){
		return requestServerProc(context, "/interface/tagLog.php", item);
	}

	public Record verifyNFCAuthFromCommProvider(Context context, String phoneNo){
		HashMap<String, String> params = new HashMap<String, String>();
		// The phone number goes out as given, without encoding.
		params.put("pno", phoneNo);

		return requestServerProc(context, "/interface/nfc_auth_kt.php", params);
	}

	public Record saveUSIMIssueLog(Context context, Record item){
		return requestServerProc(context, "/interface/usimLog.php", item);
	}
	
	public ArrayList<Record> getSiteList(Context context) {
		// The URL ends with an empty search_text value and params is null, so the request carries
		// no search text.
		return requestServerData(CFG_SITE_FINDER_URL, null);
	}

}
