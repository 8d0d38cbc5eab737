/*
 * Tests the smart ID page, the third pager page of MainActivity, against a backend started for
 * each test. setUp gives the device a phone number and registers a binder for the carrier's USIM
 * service component, so binding to it succeeds unless a test declares it unbindable. login signs a
 * member in and, when given a status, fetches the ID record from the issuer and stores it with
 * that status. start then builds MainActivity, turns to page 2 and keeps the fragment's view,
 * which the view helpers read. The tests cover the card and its QR code, USIM issuance, the issue
 * page and its go_mid command, failures, the refresh timer and the NDEF hand-off.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.MainActivity;
import com.ellanix.workon_tablet.activity.NdefIDActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.fragment.SmartIDFragment;
import com.ellanix.workon_tablet.helper.MobileIDHelper;
import com.ellanix.workon_tablet.model.Record;
import com.google.zxing.BinaryBitmap;
import com.kt.ollehusimmanager.KTClientService;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SmartIDTest {
	private BackendServer server;
	private LauncherApplicationBase app;
	private ActivityController<MainActivity> main;
	private View page;
	/**
	 * Used both to register the carrier service binder and, in one test, to make it unbindable.
	 */
	private final ComponentName carrier = new ComponentName("com.kt.ollehusimmanager", "com.kt.ollehusimmanager.KTClientService");

	@Before
	public void setUp() {
		server = Host.startBackend();
		Host.connectWifi();
		app = (LauncherApplicationBase) RuntimeEnvironment.getApplication();
		// This number reaches the backend as pno in nfc_auth_kt.php.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01011110001");
		// the carrier's USIM service app on the device
		shadowOf(app).setComponentNameAndServiceForBindService(carrier,
				Robolectric.buildService(KTClientService.class).create().get().onBind(new Intent().setComponent(carrier)));
	}

	@After
	public void tearDown() {
		// main is null when a test never started the activity.
		if (main != null)
			main.pause().stop().destroy();
		server.stop();
	}

	/** A member logs in, with the ID the issuer gives stored as the app stores it (status replaced when given). */
	private Record login(String id, String pw, String status) {
		// With a null status only the login happens, and the stored ID record is left as it was.
		Host.login(id, pw, false);
		if (status == null)
			return null;
		Record mid = app.getMidInfoFromIssuer(app);
		mid.put("status", status);
		LoginInfo.setMidInfo(app, mid);
		return mid;
	}

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		// Page 2 is chosen before the looper idles so its fragment gets created;
		// FragmentPagerAdapter tags fragments android:switcher:<pager id>:<position>.
		main.get().getPager().setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		page = ((SmartIDFragment) main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")).getView();
	}

	private int shown(int id) {
		return page.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private WebView web() {
		return (WebView) page.findViewById(R.id.webview_publish);
	}

	/** The issue page's button: prompt('', 'webcmd:go_mid'), as the WebView hands it to the chrome client. */
	private void goMid() {
		WebView w = web();
		// Calls the chrome client directly with an empty message and go_mid as the default value;
		// the result receiver ignores completion.
		shadowOf(w).getWebChromeClient().onJsPrompt(w, shadowOf(w).getLastLoadedUrl(), "", "webcmd:go_mid",
				new JsPromptResult(new JsResult.ResultReceiver() {
					public void onJsResultComplete(JsResult r) {
					}
				}));
	}

	private Bitmap codeImage() {
		Drawable d = ((ImageView) page.findViewById(R.id.iv_code)).getDrawable();
		// Null until the fragment has set an image.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	private String qr() throws Exception {
		Bitmap b = codeImage();
		// Copies the pixels row by row, with a stride equal to the width, into the ARGB array that
		// ZXing's luminance source takes; decode throws when it finds no QR code.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	private static String code(Record r) {
		return MobileIDHelper.getCodeString(r.get("uCode"), r.get("libid"), r.get("regno"), r.get("timeType"));
	}

	@Test
	public void validRecordShowsCardWithQrCode() throws Exception {
		Record mid = login("hong", "hong1234", "valid");
		// The code is computed both before start and after decoding, so the image passes if it
		// matches the record at either moment.
		String before = code(mid);
		start();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the auth request and for an image at least 100 px wide.
				return !server.received("nfc_auth_kt.php").isEmpty() && codeImage().getWidth() >= 100;
			}
		});
		assertEquals(View.VISIBLE, shown(R.id.container_mid));
		assertEquals("홍길동", text(R.id.tv_studentname));
		assertEquals("개발팀", text(R.id.tv_department));
		assertEquals("E1001", text(R.id.tv_studentnumber));
		String decoded = qr();
		// The decoded text is the failure message, so a mismatch shows what was read.
		assertTrue(decoded, decoded.startsWith("U1001\nE1001\n1\n") && (decoded.equals(before) || decoded.equals(code(mid))));
		assertEquals("01011110001", server.received("nfc_auth_kt.php").get(0).get("pno"));
	}

	private void nfcUsimMember() {
		login("1007", "yoon1234", "valid");
		// Overrides setUp's number with this member's own number.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01077770007");
	}

	private int nfcImage() {
		// The NFC icon is found by tag and identified by the resource it was created from.
		return shadowOf(((ImageView) page.findViewWithTag("NFC_USIM")).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void nfcUsimMemberGetsIdIssuedIntoUsimAndStoredRecordReusedOnNextStart() throws Exception {
		nfcUsimMember();
		start();
		// Issuing sends the carrier's ICCID and the member id to usimLog.php and stores the ICCID
		// in LoginInfo.
		Map<String, String> log = Host.received(server, "usimLog.php", 1);
		assertEquals(KTClientService.ICCID, log.get("ICCID"));
		assertEquals("1007", log.get("id"));
		assertEquals(R.drawable.ico_nfc_on, nfcImage());
		assertEquals(KTClientService.ICCID, LoginInfo.getUSIMInfo(app).get("ICCID"));

		main.pause().stop().destroy();
		start();
		// The second start shows the NFC icon at once from the stored record, and over both starts
		// the backend sees a single nfc_auth_kt.php request.
		assertEquals(R.drawable.ico_nfc_on, nfcImage());
		ShadowLooper.idleMainLooper();
		assertEquals(1, server.received("nfc_auth_kt.php").size());
	}

	@Test
	public void carrierServiceRefusingTheBindStoresNothing() throws Exception {
		nfcUsimMember();
		// Every bind to the carrier component now fails.
		shadowOf(app).declareComponentUnbindable(carrier);
		start();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(app).getUnboundServiceConnections().isEmpty();
			}
		});
		// The failed bind leaves exactly one unbound connection, while nothing is stored or logged
		// and the NFC icon shows the failed state.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(null, LoginInfo.getUSIMInfo(app));
		assertTrue(server.received("usimLog.php").isEmpty());
		assertEquals(R.drawable.bar_nfc_x, nfcImage());
	}

	@Test
	public void invalidRecordShowsIssuePageAndGoMidShowsCard() throws Exception {
		login("hong", "hong1234", "invalid");
		start();
		assertEquals(View.VISIBLE, shown(R.id.container_error));
		assertEquals(View.GONE, shown(R.id.container_mid));
		String url = shadowOf(web()).getLastLoadedUrl();
		// The issue page URL carries the member's encoded user_id as its first parameter.
		assertTrue(url, url.startsWith(server.url() + "mobileid/mid_reg_m.php?user_id=RTEwMDE=&"));
		goMid();
		// the card shows, and the timer's first tick draws the code again at the laid-out size
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return codeImage() != null && codeImage().getWidth() >= 100;
			}
		});
		// The second getMIDInfo.php request, made after go_mid, asks for E1001; its valid record
		// is then stored.
		assertEquals("E1001", server.received("getMIDInfo.php").get(1).get("uid"));
		assertEquals(View.VISIBLE, shown(R.id.container_mid));
		assertEquals("valid", LoginInfo.getMidInfo(app).get("status"));
		assertTrue(qr().startsWith("U1001\nE1001\n1\n"));
	}

	@Test
	public void nextAccountsIssuePageCarriesItsOwnPassword() throws Exception {
		login("hong", "hong1234", "invalid");
		start();
		main.pause().stop().destroy();
		// The second member logs in without fetching a record, and the new issue page must end
		// with that member's own encrypted password.
		login("kim", "kim1234", null);
		start();
		String url = shadowOf(web()).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&w=" + app.aesEncrypt(LoginInfo.getUserPw(app))));
	}

	@Test
	public void nextMemberWithoutRecordGetsIssuePageNotLastMembersCardAndFailedFetchShowsItAgain() throws Exception {
		login("hong", "hong1234", "valid");
		// The second member logs in after the first member's valid record was stored, and gets the
		// issue page rather than that card.
		login("kim", "kim1234", null);
		start();
		assertEquals(View.VISIBLE, shown(R.id.container_error));
		// Blanking the WebView lets the wait below detect when the issue page is loaded again.
		web().loadUrl("about:blank");
		goMid();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return !"about:blank".equals(shadowOf(web()).getLastLoadedUrl());
			}
		});
		assertEquals("E1002", server.received("getMIDInfo.php").get(1).get("uid"));
		// The failed fetch brings back the issue page for E1002 and leaves the stored record
		// empty.
		assertEquals(View.VISIBLE, shown(R.id.container_error));
		assertTrue(shadowOf(web()).getLastLoadedUrl().contains("/mid_reg_m.php?user_id=RTEwMDI=&"));
		assertTrue(LoginInfo.getMidInfo(app).isEmpty());
	}

	@Test
	public void unreachableServerLeavesTheCardShown() throws Exception {
		login("hong", "hong1234", "valid");
		// Stopping the server first makes every request of this start fail.
		server.stop();
		start();
		// Waits until the AsyncTask pool has no running or queued task, so the page's requests
		// have all ended.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		});
		// The stored valid record keeps the card shown.
		assertEquals(View.VISIBLE, shown(R.id.container_mid));
	}

	@Test
	public void refreshOnValidRecordStopsTheEarlierTimer() throws Exception {
		login("hong", "hong1234", "valid");
		start();
		final Object f = main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		// Reads the fragment's private mTimer to compare the timer before and after the refresh.
		final Timer first = ReflectionHelpers.getField(f, "mTimer");
		// The broadcast makes the page refresh and replace its timer.
		app.sendBroadcast(new Intent(MainActivity.ACTION_MEMBER_CHANGED));
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.getField(f, "mTimer") != first;
			}
		});
		try {
			// Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail
			// means the first timer was left running.
			first.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the earlier timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void longPressOnCodeOpensNdefIDActivity() throws Exception {
		login("hong", "hong1234", "valid");
		// Turns on the NDEF ID option and reports both NFC hardware and the NFC feature as
		// present.
		LauncherApplicationBase.CFG_OPTIONS.put("smartid_use_ndef_id", "true");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		start();
		page.findViewById(R.id.iv_code).performLongClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NdefIDActivity.class.getName(), intent.getComponent().getClassName());
		String code = intent.getStringExtra("com.ellanix.workon_tablet.mobileID");
		assertTrue(code.startsWith("U1001\nE1001\n1\n"));
		NdefIDActivity ndef = Robolectric.buildActivity(NdefIDActivity.class, intent).setup().get();
		assertEquals(code, ((TextView) ndef.findViewById(R.id.tv_ndef_code)).getText().toString());
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ndef);
		byte[] text = shadowOf(nfc).getNdefPushMessage().getRecords()[0].getPayload();
		// An NDEF text record's first byte holds the language code length in its low six bits, so
		// the UTF-8 text starts after that byte and the code, for example at offset 3 for a
		// two-letter code.
		assertEquals(code, new String(text, 1 + (text[0] & 0x3f), text.length - 1 - (text[0] & 0x3f), "UTF-8"));
	}
}
