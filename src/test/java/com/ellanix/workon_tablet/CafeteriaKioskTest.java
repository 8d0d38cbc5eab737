/*
 * Drives the cafeteria kiosk under Robolectric against a local backend, both by typed number and
 * by scanned QR code. scan presses the smartphone button and answers the started CaptureActivity
 * with a SCAN_RESULT string. type fills the number field and presses the meal button, and lookUp
 * goes on through the name list to CamActivity. errorServer supplies an HTTP 500 server for the
 * failure paths and is shared with AttendKioskTest.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.CafeteriaActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.activity.CamActivity;
import com.ellanix.workon_tablet.activity.ResultActivity;

import com.google.zxing.client.android.CaptureActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

/** Cafeteria kiosk, number and smartphone QR check-in (CafeteriaActivity). */
@RunWith(RobolectricTestRunner.class)
public class CafeteriaKioskTest {
	private BackendServer server;
	private CafeteriaActivity kiosk;

	@Before
	public void setUp() throws Exception {
		server = Host.startBackend();
		Host.connectWifi();
		kiosk = KioskRegistrationTest.kiosk(CafeteriaActivity.class, 1, "SN-C1", R.id.tv_cafe_noti);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void smartphoneQrCheckIn() throws Exception {
		int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
		// Meal code by hour: after 19 is MS, after 16 DI, after 9 LU, otherwise MO. For example,
		// 17 gives DI, 10 gives LU and 9 gives MO, and the label on screen must use the matching
		// string.
		String meal = hour > 19 ? "MS" : hour > 16 ? "DI" : hour > 9 ? "LU" : "MO";
		int mealName = hour > 19 ? R.string.supper : hour > 16 ? R.string.dinner : hour > 9 ? R.string.launch : R.string.breakfast;
		assertEquals(kiosk.getString(mealName), ((TextView) kiosk.findViewById(R.id.tv_eat_time)).getText().toString());
		assertEquals("6월 안전교육 일정 안내", ((TextView) kiosk.findViewById(R.id.tv_cafe_noti)).getText().toString());
		// The QR text has four newline-separated fields: field code, number, seq, and the current
		// hour as yyyyMMddHH. The post must repeat the first three.
		scan("F001\n1001\n11\n" + new SimpleDateFormat("yyyyMMddHH").format(new Date()));
		Intent result = KioskRegistrationTest.started(); // started from Retrofit's callback thread
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		Map<String, String> check = server.received("setWorkonCheck.php").get(0);
		assertEquals("1001", check.get("workon_id"));
		assertEquals("11", check.get("workon_seq"));
		assertEquals("F001", check.get("workon_field_code"));
		assertEquals("SN-C1", check.get("workon_sn"));
		assertEquals(meal, check.get("workon_type"));
		// A QR check-in must send is_phone as 1.
		assertEquals("1", check.get("is_phone"));
		Activity shown = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
		assertEquals(shown.getString(R.string.result_ok), ((TextView) shown.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void staleQrCodeIsRefused() {
		// A stamp one hour old formats to a different yyyyMMddHH than now, so the kiosk must show
		// qr_expired and post nothing.
		scan("F001\n1001\n11\n" + new SimpleDateFormat("yyyyMMddHH").format(new Date(System.currentTimeMillis() - 3600000)));
		assertEquals(kiosk.getString(R.string.qr_expired), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(server.received("setWorkonCheck.php").isEmpty());
	}

	@Test
	public void numberIsLookedUpAndGoesOnToPhoto() throws Exception {
		// A choice of -1 skips the name list: 1001 goes straight to CamActivity with seq 11, while
		// 2002 and 4004 each need a pick from the list.
		assertEquals("11", lookUp("1001", -1).getStringExtra("workon_seq"));
		assertEquals("F001", server.received("getLoginInfo.php").get(0).get("workon_field_code"));
		assertEquals("13", lookUp("2002", 1).getStringExtra("workon_seq")); // a shared number: the person chooses a name
		assertEquals("14", lookUp("4004", 0).getStringExtra("workon_seq"));
	}

	@Test
	public void numberLengthIsChecked() {
		type("123");
		assertEquals(kiosk.getString(R.string.req_num), ShadowToast.getTextOfLatestToast());
		// Three digits is too short and seven too long, each with its own toast; neither starts a
		// screen or a lookup.
		type("1234567");
		assertEquals(kiosk.getString(R.string.max_num), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(server.received("getLoginInfo.php").isEmpty());
	}

	@Test
	public void serverErrorOnQrCheckInShowsFail() throws Exception {
		HttpServer down = errorServer();
		kiosk = Robolectric.buildActivity(CafeteriaActivity.class).setup().get(); // its client posts to the failing server
		scan("F001\n1001\n11\n" + new SimpleDateFormat("yyyyMMddHH").format(new Date()));
		Intent result = KioskRegistrationTest.started();
		down.stop(0);
		// The result screen's intent must carry fail in its result extra.
		assertEquals("fail", result.getStringExtra("result"));
	}

	@Test
	public void kioskBackFromScannerKeepsOneTimer() throws Exception {
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		final int before = AttendKioskTest.timers();
		for (int i = 0; i < 3; i++) {
			host.callActivityOnPause(kiosk); // the scanner is in front
			host.callActivityOnResume(kiosk);
		}
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return AttendKioskTest.timers() <= before;
			}
		});
		// Same timer check as the attendance kiosk, with the scanner in front during each pause.
		assertTrue("timers left running: " + (AttendKioskTest.timers() - before), AttendKioskTest.timers() <= before);
	}

	/** A server that answers every request with HTTP 500, made the app's ROOT_URL. */
	static HttpServer errorServer() throws IOException {
		// Port 0 lets the system pick a free port, which getAddress reads back for the URL.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// A length of -1 sends the 500 with no body; close ends the exchange.
				x.sendResponseHeaders(500, -1);
				x.close();
			}
		});
		down.start();
		// ROOT_URL is static, so clients built after this point post to this server.
		LauncherApplicationBase.ROOT_URL = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
		return down;
	}

	/** The CamActivity intent after a lookup; choice: the name chosen from the list, -1 for a number of one person. */
	private Intent lookUp(String number, int choice) throws Exception {
		type(number);
		// A choice opens the name list first. reset clears the shown dialog, so the next lookUp
		// waits for a new one.
		if (choice >= 0) {
			Host.until(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			ShadowAlertDialog.reset();
		}
		Intent cam = KioskRegistrationTest.started();
		assertEquals(CamActivity.class.getName(), cam.getComponent().getClassName());
		assertEquals(number, cam.getStringExtra("workon_id"));
		return cam;
	}

	private void type(String number) {
		((EditText) kiosk.findViewById(R.id.edit_cafe_id)).setText(number);
		kiosk.findViewById(R.id.btn_eat).performClick();
	}

	private void scan(String code) {
		kiosk.findViewById(R.id.btn_smartphone).performClick();
		Intent scanner = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
		// The scanner's reply is delivered straight to the kiosk as an activity result, with the
		// code in SCAN_RESULT.
		shadowOf(kiosk).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}
}
