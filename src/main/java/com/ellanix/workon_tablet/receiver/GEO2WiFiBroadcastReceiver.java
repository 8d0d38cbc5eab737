/*
 * Turns each Wi-Fi scan result into a list of access-point records, sends them to a position
 * server and hands the answer to a listener as a Location. The chained setters must supply a
 * WifiManager and a non-empty server first, or onReceive returns at once. For each scan-results
 * broadcast a fresh provider is built, fed the scan list, queried on a background task and then
 * dropped, so no provider state carries over between scans.
 */
package com.ellanix.workon_tablet.receiver;

import GEO2.LBSP.Client.PDI_SCANINFO;
import GEO2.LBSP.Client.RspPosition;
import GEO2.LBSP.Client.SvrPositionProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.ellanix.location.helper.LocationHelper;
import com.ellanix.workon_tablet.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class GEO2WiFiBroadcastReceiver extends BroadcastReceiver {
	private String mServer = "";
	private WifiManager mWifiManager;
	private LocationHelper.OnLocationChangeListener mOnLocationChangeListener;
	/**
	 * Built only when null, then set back to null once its request task has started.
	 */
	private SvrPositionProvider mPositionProvider;

	public GEO2WiFiBroadcastReceiver setServer(String server) {
		mServer = server;
		return this;
	}

	public GEO2WiFiBroadcastReceiver setOnLocationChangeListener(LocationHelper.OnLocationChangeListener listener) {
		mOnLocationChangeListener = listener;
		return this;
	}

	public GEO2WiFiBroadcastReceiver setWifiManager(WifiManager wifiManager) {
		mWifiManager = wifiManager;
		return this;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// scan Wifi
		if (mWifiManager == null || StringUtil.isEmptyOrNull(mServer))
			return;

		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			ArrayList<PDI_SCANINFO> wlanSet = new ArrayList<PDI_SCANINFO>();
			List<ScanResult> wifiList = mWifiManager.getScanResults();

			for (int i = 0; i < wifiList.size(); i++) {
				PDI_SCANINFO scanInfo = new PDI_SCANINFO();
				// The substrings below expect the 17-character colon-separated form, so
				// 00:1a:2b:3c:4d:5e becomes 001a2b3c4d5e; a shorter BSSID would throw
				// StringIndexOutOfBoundsException.
				ScanResult ap = wifiList.get(i);
				// BSSID without the ':' separators
				String infraId = ap.BSSID.substring(0, 2) + ap.BSSID.substring(3, 5) + ap.BSSID.substring(6, 8)
						+ ap.BSSID.substring(9, 11) + ap.BSSID.substring(12, 14) + ap.BSSID.substring(15, 17);
				scanInfo.FD1_INFRA_TYPE = PDI_SCANINFO.DEF_INFRA_TYPE_WiFi;
				scanInfo.FD2_INFRA_ID = infraId;
				// Level is in dBm, so a value such as -67 fits a byte unchanged; a frequency in
				// MHz such as 5180 fits a short.
				scanInfo.FD3_RSSI = (byte) ap.level;
				scanInfo.FD4_FREQ = (short) ap.frequency;
				scanInfo.FD5_ENCRYPTION = 0;
				scanInfo.FD6_SSID_LEN = (short) ap.SSID.length();
				scanInfo.FD7_SSID = ap.SSID;
				wlanSet.add(scanInfo);
			}

			// request to GEO2
			if (mPositionProvider == null) {
				mPositionProvider = new SvrPositionProvider(mServer);
				mPositionProvider.setCoordType(SvrPositionProvider.COORDTYPE.emMiddleTM);
			}

			mPositionProvider.addWifiScanInfo(wlanSet);

			// The request goes over the network, so it runs off the main thread; the answer comes back on it.
			final SvrPositionProvider provider = mPositionProvider;
			new AsyncTask<Void, Void, RspPosition>() {
				@Override
				protected RspPosition doInBackground(Void... params) {
					return provider.requestPos();
				}

				@Override
				protected void onPostExecute(RspPosition position) {
					if (mOnLocationChangeListener != null) {
						Location location = new Location("GEO2");
						// position.x goes into latitude and position.y into longitude. The values are in the
						// projected coordinate type set above, not in degrees.
						location.setLatitude(position.x);
						location.setLongitude(position.y);
						mOnLocationChangeListener.onLocationChanged(location, "GEO2");
					}
				}
			}.execute();

			// The running task keeps its own reference through provider, so clearing the field
			// only makes the next broadcast start from a new, empty provider.
			mPositionProvider = null;
		}
	}

}
