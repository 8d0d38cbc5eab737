/*
 * Drives the tag-reading screens end to end against a local backend. setUp starts the server,
 * connects Wi-Fi, grants location and Wi-Fi permissions and registers a launcher activity for the
 * package in APP. Most tests first store a member's service list through member, then feed a tag
 * in: tagNfc sends an NDEF intent that resolves to NFCReadActivity, and scanQr hands a
 * CaptureActivity result to QrReadActivity. Assertions read the started intent, toasts, dialogs
 * and the tagLog.php request the backend got. Location tests set an option in the static
 * CFG_OPTIONS map, feed a GPS fix or Wi-Fi scans, poll with Host.until and then idle past the
 * retry delay.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.ellanix.location.helper.LocationHelper;
import com.ellanix.workon_tablet.activity.NFCReadActivity;
import com.ellanix.workon_tablet.activity.QrReadActivity;
import com.ellanix.workon_tablet.activity.WebViewActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.helper.ServiceMenuHelper;
import com.ellanix.workon_tablet.receiver.GEO2WiFiBroadcastReceiver;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TagLaunchTest {
	private static final String APP = "com.example.workon.attend";
	private BackendServer server;
	private LauncherApplicationBase app;

	@Before
	public void setUp() throws Exception {
		server = Host.startBackend();
		Host.connectWifi();
		app = (LauncherApplicationBase) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
		// Registers an activity in package APP with a MAIN/LAUNCHER filter, so a launcher lookup
		// for that package resolves; the QR and GPS tests expect the started component to be in
		// APP.
		ComponentName main = new ComponentName(APP, APP + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// The member's service list as the full menu stores it.
	private void member(String id, String pw) {
		// A null id skips the login, so the list stored is the one getServiceList gives a guest;
		// guestIsAskedToLogIn relies on this.
		if (id != null)
			Host.login(id, pw, false);
		// The stored list is what a tag's sid is matched against: unknownSidIsRefused shows that a
		// sid with no entry gives tag_service_not_found.
		LoginInfo.Service.setItems(app, ServiceMenuHelper.convertToServiceList(app.getServiceList(app)));
	}

	/**
	 * Two MIME records, holding the bytes of workon and T, come before a text record holding data.
	 * The mock tag's id bytes 04 a1 3c come back in the log as nfc_tag_uid 04a13c.
	 */
	private NFCReadActivity tagNfc(String data) {
		NdefMessage msg = new NdefMessage(new NdefRecord[] { NdefRecord.createMime("text/plain", "workon".getBytes()),
				NdefRecord.createMime("text/plain", "T".getBytes()), NdefRecord.createTextRecord("en", data) });
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
				.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] { 4, (byte) 0xa1, 0x3c }, new int[0], new Bundle[0], 0))
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { msg });
		// The intent is resolved through the manifest's filters before it is built, and the assert
		// proves NFCReadActivity is their target. The 200 ms idle lets work posted with a short
		// delay run before the caller checks.
		ComponentName target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName();
		assertEquals(NFCReadActivity.class.getName(), target.getClassName());
		NFCReadActivity a = Robolectric.buildActivity(NFCReadActivity.class, intent.setComponent(target)).setup().get();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return a;
	}

	private QrReadActivity scanQr(String code) {
		// On create, QrReadActivity starts CaptureActivity for a result. The scan is faked by
		// handing back RESULT_OK with the code in the SCAN_RESULT extra.
		QrReadActivity a = Robolectric.buildActivity(QrReadActivity.class, new Intent(app, QrReadActivity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		return a;
	}

	private Map<String, String> tagLog() throws Exception {
		// Returns the parameters of a tagLog.php request the backend received, passing a count of
		// 1 to Host.received.
		return Host.received(server, "tagLog.php", 1);
	}

	private static String b64(String s) {
		// NO_WRAP leaves out the trailing newline that DEFAULT adds, so the result can be compared
		// with query values; for example, b64("N") is Tg==.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void nfcTagOpensItsPageAndIsLogged() throws Exception {
		member("hong", "hong1234");
		NFCReadActivity a = tagNfc("sid=NFC01:tid=T0001");
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// Each query value is Base64 of its plain value: the whole tag text, then sid and tid
		// split at the colon, N for an NFC tag, the OS name, and lat and lng as 0 because no
		// location option is set. user_id is the logged-in member.
		assertEquals(server.url() + "mobile/board.php?type=tag&tag=" + b64("sid=NFC01:tid=T0001") + "&sid=" + b64("NFC01")
				+ "&tid=" + b64("T0001") + "&tag_type=" + b64("N") + "&os=" + b64("Android") + "&lat=" + b64("0") + "&lng="
				+ b64("0") + "&user_id=" + b64("hong"), page.getStringExtra("url"));
		assertTrue(a.isFinishing());
		Map<String, String> log = tagLog();
		// The log carries service code S05 for sid NFC01, the mock tag id as lowercase hex, and
		// the text record as nfc_tag_id.
		assertEquals("S05 N 04a13c sid=NFC01:tid=T0001",
				log.get("service_code") + " " + log.get("tag_type") + " " + log.get("nfc_tag_uid") + " " + log.get("nfc_tag_id"));
	}

	@Test
	public void qrScanStartsTheTaggedApp() throws Exception {
		member("hong", "hong1234");
		QrReadActivity a = scanQr("sid=T10:tid=Q7");
		Intent launch = shadowOf(a).getNextStartedActivity();
		assertEquals(APP, launch.getComponent().getPackageName());
		// A QR tag starts the app with tagType Q, sid T10 and the whole code as NFC_ID. No
		// location option is on, so latitude is absent: getStringExtra gives null, and
		// concatenation prints it as null.
		assertEquals("Q T10 sid=T10:tid=Q7 null", launch.getStringExtra("tagType") + " " + launch.getStringExtra("sid") + " "
				+ launch.getStringExtra("NFC_ID") + " " + launch.getStringExtra("latitude"));
		assertEquals("Q", tagLog().get("tag_type"));
	}

	@Test
	public void guestIsAskedToLogIn() throws Exception {
		member(null, null);
		// Both tags are fed in one test. askedToLogIn resets the toast between them, so the second
		// check cannot pass on the first tag's toast.
		askedToLogIn(tagNfc("sid=NFC01:tid=T0001"));
		askedToLogIn(scanQr("sid=T10:tid=Q7"));
	}

	private void askedToLogIn(Activity a) {
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.tag_login_required, app.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
	}

	@Test
	public void unknownSidIsRefused() {
		member("hong", "hong1234");
		NFCReadActivity a = tagNfc("sid=NOPE:tid=T0001");
		// A sid with no entry in the stored list only shows a toast: nothing is started and the
		// screen finishes.
		assertEquals(app.getString(R.string.tag_service_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void gpsOptionPutsTheHostFixIntoTheLaunch() throws Exception {
		LauncherApplicationBase.CFG_OPTIONS.put("main_use_gpson_nfc", "true");
		member("hong", "hong1234");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the tag is read, but the fix is only simulated
		// afterwards, so the launch has to wait for it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		NFCReadActivity a = tagNfc("sid=T10:tid=G1");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.25);
		fix.setLongitude(127.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Polls until the Location from toast shows the fix arrived; the 3 s idle then lets the
		// delayed retry start the app with it.
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Location from");
			}
		});
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent launch = shadowOf(a).getNextStartedActivity();
		assertEquals(APP, launch.getComponent().getPackageName());
		// Doubles print in their shortest form, so 37.25 and 127.5 come back unchanged as strings.
		assertEquals("37.25,127.5", launch.getStringExtra("latitude") + "," + launch.getStringExtra("longitude"));
		tagLog(); // its log task ends before the stand-in stops
	}

	private WifiManager wifi() {
		// Switches Wi-Fi on and gives two access points: SSID, BSSID, no capabilities, signal
		// levels of -40 and -60 dBm, and frequencies of 2412 and 2437 MHz.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("CAFE", "aa:bb:cc:dd:ee:ff", "", -40, 2412),
				ShadowScanResult.newInstance("WORKON-1F", "00:11:22:33:44:01", "", -60, 2437)));
		return wifi;
	}

	@Test
	public void wifiOptionTakesThePositionFromThePositioningServer() throws Exception {
		LauncherApplicationBase.CFG_OPTIONS.put("main_use_wifion_qr", "true");
		member("hong", "hong1234");
		wifi();
		scanQr("sid=NFC01:tid=W1");
		// the position comes after the scan; the tag waits for it and tries again in 3 s
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Location from GEO2");
			}
		});
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Map<String, String> log = tagLog();
		// The log carries the coordinates the backend's positioning endpoint answered rather than
		// 0, which shows the tag waited for the position.
		assertEquals("37.5665,126.978", log.get("latitude") + "," + log.get("longitude"));
	}

	// A scan's position request keeps the main thread free; its answer comes on the main thread.
	@Test
	public void wifiScanIsAnsweredAfterTheBroadcast() throws Exception {
		final List<String> got = new ArrayList<String>();
		new GEO2WiFiBroadcastReceiver().setWifiManager(wifi()).setServer(app.getGEO2PositionServer())
				.setOnLocationChangeListener(new LocationHelper.OnLocationChangeListener() {
					public void onLocationChanged(Location loc, String provider) {
						got.add(loc.getLatitude() + "," + loc.getLongitude());
					}
				}).onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Checked right after onReceive returns: an empty list shows the answer had not yet been
		// delivered when the call came back.
		assertEquals("[]", got.toString());
		// Polls until the listener has run at least once.
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return !got.isEmpty();
			}
		});
		assertEquals("[37.5665,126.978]", got.toString());
	}
}
