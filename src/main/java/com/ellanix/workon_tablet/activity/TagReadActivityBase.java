/*
 * Turns the text read from a tag into an action: it checks the stored MID, may wait for a location
 * fix, looks up the service item for the tag's sid, and then either launches a package or opens a
 * URL with the tag and location filled in. Subclasses choose through hasGpsCheckOption and
 * hasWifiCheckOption whether location matters. checkGpsOption and checkWiFiOption start the
 * sources, and both report to onLocationChanged, which fills mLocation. doProcess only polls
 * mLocation, so it finds a fix only if one of those checks ran first. After the launch the
 * activity finishes and a usage record is saved on a background task.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ellanix.location.helper.LocationHelper;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.model.TagInfo;
import com.ellanix.workon_tablet.receiver.GEO2WiFiBroadcastReceiver;
import com.ellanix.workon_tablet.util.Base64Coder;
import com.ellanix.workon_tablet.util.Utils;

public abstract class TagReadActivityBase extends ActivityBase implements LocationHelper.OnLocationChangeListener {

    private static final String LOG_TAG = "TagReadActivity";

    /**
     * Written to the usage record as nfc_tag_uid; this class never assigns it, so it stays null
     * unless a subclass sets it.
     */
    protected String mTagUid;

    private LocationHelper mLocationHelper;
    protected WifiManager mWifiManager;
    private GEO2WiFiBroadcastReceiver mGEO2Receiver;
    /**
     * Latest fix from GPS or WiFi. It is null until the first callback, and checkGpsOption resets
     * it so doProcess waits for a fresh fix.
     */
    private Location mLocation;
    /**
     * Counts the delayed retries in doProcess. Only checkGpsOption resets it to 0.
     */
    private int mLocationRetryCount = 0;

    /**
     * Returned by getTagType and passed to the package launch, the {tagType} URL placeholder and
     * the usage record.
     */
    protected String TAG_TYPE = "N";

    protected abstract boolean hasGpsCheckOption();

    protected abstract boolean hasWifiCheckOption();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The fields are nulled so a later check builds a fresh helper and receiver instead of
        // reusing stopped ones.
        if (mLocationHelper != null) {
            mLocationHelper.stop();
            mLocationHelper = null;
        }

        if (mGEO2Receiver != null) {
            unregisterReceiver(mGEO2Receiver);
            mGEO2Receiver = null;
        }

        super.onDestroy();
    }

    /**
     * Returns false with a toast only when the GPS option is on and the GPS provider is off;
     * otherwise returns true. The helper is created once, reused, and polls every 3000 ms, with
     * this activity as its listener.
     */
    protected boolean checkGpsOption() {
        if (hasGpsCheckOption()) {
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!enabled) {
                showToast(getString(R.string.tag_gps_required));
                return false;
            }

            mLocation = null;
            mLocationRetryCount = 0;

            if (mLocationHelper == null) {
                mLocationHelper = new LocationHelper(getApplicationContext());
            }

            mLocationHelper
                    .setPeriod(3000L)
                    .setOnLocationChangeListener(this)
                    .start();
        }

        return true;
    }

    /**
     * Returns false only when the WiFi option is on and WiFi is disabled. The receiver is told
     * which server to use to turn scan results into a position, which it reports through
     * onLocationChanged.
     */
    protected boolean checkWiFiOption() {
        if (hasWifiCheckOption()) {
            mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean enabled = mWifiManager.isWifiEnabled();

            if (!enabled) {
                showToast(getString(R.string.tag_wifi_required));
                return false;
            }

            if (mGEO2Receiver == null) {
                mGEO2Receiver = new GEO2WiFiBroadcastReceiver();
            }

            mGEO2Receiver
                    .setWifiManager(mWifiManager)
                    .setServer(getLauncherApplication().getGEO2PositionServer())
                    .setOnLocationChangeListener(this);

            // The receiver is registered before startScan so the scan-results broadcast from that
            // scan is not missed.
            registerReceiver(mGEO2Receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            mWifiManager.startScan();
        }

        return true;
    }

    /**
     * The first fix is copied into a new Location; later fixes replace it by reference.
     */
    @Override
    public void onLocationChanged(Location loc, String provider) {
        if (mLocation == null) {
            mLocation = new Location(loc);
        } else {
            mLocation = loc;
        }

        showToast("Location from " + provider + ": lat= " + mLocation.getLatitude() + ", long= " + mLocation.getLongitude());
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first, and returns null for null or
     * empty input. Example: bytes {0x0A, (byte)0xF3} give "0af3". The byte is sign-extended by
     * >>>, but & 0x0F keeps only the nibble, so 0xF3 still yields 'f' then '3'.
     */
    protected String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (src == null || src.length <= 0) {

            return null;

        }

        char[] buffer = new char[2];

        for (int i = 0; i < src.length; i++) {

            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);

            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);

            System.out.println(buffer);

            stringBuilder.append(buffer);

        }

        return stringBuilder.toString();

    }

    /**
     * Steps run in order, and each failure path shows a toast and finishes before anything is
     * launched or logged.
     */
    public void doProcess(final String tagText) throws Exception {

        // 1. MID 확인
        if (!LoginInfo.isValidMID(getApplicationContext())) {
            showToast(R.string.msg_mid_required_for_tag);
            finish();
            return;
        }

        // 3. 태그시 옵션 확인
        // 3-1. Check GPS
        // 3-2. Check WiFi
        if (hasGpsCheckOption() || hasWifiCheckOption()) {
            // With no fix yet, the method re-posts itself every 3000 ms. Trace: counts 0, 1 and 2
            // each schedule a retry, and at 3 it goes on, so the wait is at most about 9 seconds.
            // An exception inside a retry is caught there and finishes the activity.
            if (mLocation == null && mLocationRetryCount < 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLocationRetryCount++;
                        try {
                            doProcess(tagText);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            finish();
                        }
                    }
                }, 3000);
                return;
            }

            // After the retries run out, a placeholder Location is used; a fresh Location has
            // latitude and longitude 0.0, so the URL and record carry 0.0.
            if (mLocation == null) {
                showToast("위치정보를 확인하지 못했습니다");

                mLocation = new Location("dummyprovider");
            }

            // GPS polling stops once a location is settled; the WiFi receiver stays registered
            // until onDestroy.
            if (mLocationHelper != null) {
                mLocationHelper.stop();
                mLocationHelper = null;
            }
        }


        // 4. 태그값 파싱 및 해당 컨텐츠 검색
        final TagInfo tag = new TagInfo(tagText);
        ServiceItem item = LoginInfo.Service.findItemByTag(this, tag.sid);
        if (item == null) {
            showToast(getString(R.string.tag_service_not_found));
            finish();
            return;
        }

        // 5. 실행
        // 5-1. 패키지 실행
        String url = item.contentUrl();
        // Type "10" launches an installed package, handing over the tag and location. A false
        // result means the app is missing, and nothing is recorded.
        if (item.contentType().equals("10")) {
            boolean resultStartPackage = Utils.startPackageIntent(this, getLauncherApplication(), url, TAG_TYPE, tag, mLocation);

            if (!resultStartPackage) {
            	Log.d(LOG_TAG, item.serviceName(this) + " 앱이 설치되지 않았습니다.");
	            Toast.makeText(this, item.serviceName(this) + " 앱이 설치되지 않았습니다.", Toast.LENGTH_LONG).show();
	            finish();
	            return;
            }
        } else {
            // 5-3. 링크 실행
            url = LoginInfo.renderLoginInfo(this, url);
            // Login placeholders are rendered first; each tag, OS and location placeholder is then
            // replaced with the Base64 form of its value.
            url = url.replace("{nfcValue}", Base64Coder.encodeString(tagText))
                    .replace("{nfcSid}", Base64Coder.encodeString(tag.sid))
                    .replace("{nfcTid}", Base64Coder.encodeString(tag.tid))
                    .replace("{tagType}", Base64Coder.encodeString(getTagType()))
                    .replace("{osType}", Base64Coder.encodeString("Android"));
            if (mLocation != null) {
                url = url.replace("{latitude}", Base64Coder.encodeString("" + mLocation.getLatitude()))
                        .replace("{longitude}",Base64Coder.encodeString("" + mLocation.getLongitude()));
            } else {
                url = url.replace("{latitude}", Base64Coder.encodeString("0"))
                        .replace("{longitude}",Base64Coder.encodeString("0"));
            }

            // "11" opens the in-app WebView and "21" the external browser. Any other type launches
            // nothing, but it still finishes and logs.
            if (item.contentType().equals("11")) {
                Utils.startWebView(this, url);
            } else if (item.contentType().equals("21")) {
                Utils.startWebBrowser(this, url);
            }
        }

        // finish() only schedules the activity's end, so the record below is still built and sent.
        finish();

        // 6. 사용이력 저장
        Record record = new Record();
        record.put("user_id", LoginInfo.getUserId(mContext));
        record.put("user_type", LoginInfo.getUserType(mContext));
        record.put("service_code", item.serviceCode());
        record.put("device", LauncherApplicationBase.DEVICE_TYPE_ANDROID);
        record.put("tag_type", getTagType());
        record.put("nfc_tag_uid", mTagUid);
        record.put("nfc_tag_id", tagText);
        if (mLocation != null) {
            record.put("latitude", "" + mLocation.getLatitude());
            record.put("longitude", "" + mLocation.getLongitude());
        } else {
            record.put("latitude", "0");
            record.put("longitude", "0");
        }
        new SaveTaggingLogTask().execute(record);
    }

    protected String getTagType() {
        return TAG_TYPE;
    }

    /**
     * Saves the tag log off the UI thread; the returned Record is ignored.
     */
    private class SaveTaggingLogTask extends AsyncTask<Record, Void, Record> {

        @Override
        protected Record doInBackground(Record... params) {
            LauncherApplicationBase app = (LauncherApplicationBase)getLauncherApplication();
            return app.saveTagLog(mContext, params[0]);
        }

        @Override
        protected void onPostExecute(Record result) {
        }
    }

}
