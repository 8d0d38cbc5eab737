/*
 * Drives the attendance kiosk under Robolectric against a local backend. Typing a number starts
 * CamActivity, a faked camera result supplies a picture, and the tests check the check-in post and
 * the outcome screen. setUp starts the backend, connects Wi-Fi and builds the kiosk, and tearDown
 * stops the server. The type and photo helpers chain these steps, and timers counts Timer threads
 * to check that pausing and resuming the kiosk leaves no extra timers running.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.AttendActivity;
import com.ellanix.workon_tablet.activity.CamActivity;
import com.ellanix.workon_tablet.activity.ResultActivity;

import androidx.test.platform.app.InstrumentationRegistry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

/** Attendance kiosk and photo check-in (AttendActivity, CamActivity, ResultActivity). */
@RunWith(RobolectricTestRunner.class)
public class AttendKioskTest {
	private BackendServer server;
	private AttendActivity kiosk;

	@Before
	public void setUp() throws Exception {
		server = Host.startBackend();
		Host.connectWifi();
		kiosk = KioskRegistrationTest.kiosk(AttendActivity.class, 0, "SN-A1", R.id.tv_attend_noti);
		Thread.sleep(60); // the timer's first run (50 ms) sets the type of the hour
		// Runs the main-thread work posted by the timer, so the hour type is on screen before a
		// test reads it.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void numberAndPhotoCheckIn() throws Exception {
		assertEquals("6월 안전교육 일정 안내", ((TextView) kiosk.findViewById(R.id.tv_attend_noti)).getText().toString());
		assertEquals("ver. 1.1", ((TextView) kiosk.findViewById(R.id.tv_attand_ver)).getText().toString());
		Intent cam = type("1001");
		int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
		// Expected type by hour: after 19 gives "12", after 11 gives "11", otherwise "10". At 14
		// o'clock it is "11"; at 09 it is "10".
		assertEquals(hour > 19 ? "12" : hour > 11 ? "11" : "10", cam.getStringExtra("workon_type"));
		Activity result = photo(cam);
		// The first setWorkonCheck.php request must carry the typed number, seq 11, field code
		// F001, this kiosk's serial and today's date.
		Map<String, String> check = server.received("setWorkonCheck.php").get(0);
		assertEquals("1001", check.get("workon_id"));
		assertEquals("11", check.get("workon_seq"));
		assertEquals("F001", check.get("workon_field_code"));
		assertEquals("SN-A1", check.get("workon_sn"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), check.get("workon_date"));
		assertEquals(cam.getStringExtra("workon_type"), check.get("workon_type"));
		assertEquals("1", check.get("is_photo"));
		assertTrue(Integer.parseInt(check.get("file")) > 0);
		assertEquals(result.getString(R.string.result_ok), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
		// Advancing the main looper by three seconds gives the result screen time to close itself.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue(result.isFinishing());
	}

	@Test
	public void sharedNumberListsNamesAndChosenSeqGoesOn() throws Exception {
		((EditText) kiosk.findViewById(R.id.edit_attand_num)).setText("2002");
		kiosk.findViewById(R.id.btn_attend).performClick();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Number 2002 lists more than one name; picking the second entry must start CamActivity
		// with that person's seq, 13.
		assertEquals("이영희", list.getAdapter().getItem(1));
		list.clickOnItem(1);
		Intent cam = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CamActivity.class.getName(), cam.getComponent().getClassName());
		assertEquals("2002", cam.getStringExtra("workon_id"));
		assertEquals("13", cam.getStringExtra("workon_seq"));
	}

	@Test
	public void shortNumberIsRefused() {
		((EditText) kiosk.findViewById(R.id.edit_attand_num)).setText("123");
		kiosk.findViewById(R.id.btn_attend).performClick();
		assertEquals(kiosk.getString(R.string.req_num), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A three-digit number is stopped before any lookup reaches the server.
		assertTrue(server.received("getLoginInfo.php").isEmpty());
	}

	@Test
	public void failedPostShowsFail() throws Exception {
		Intent cam = type("1001");
		// With the server down, the photo post fails, and the result screen must show result_fail.
		server.stop();
		Activity result = photo(cam);
		assertEquals(result.getString(R.string.result_fail), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void serverErrorOnPhotoCheckInShowsFail() throws Exception {
		Intent cam = type("1001");
		// The error server replaces ROOT_URL only after the number lookup, so only the photo post
		// gets HTTP 500.
		HttpServer down = CafeteriaKioskTest.errorServer();
		Activity result = photo(cam);
		down.stop(0);
		assertEquals(result.getString(R.string.result_fail), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void kioskBackFromCameraKeepsOneTimer() throws Exception {
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		final int before = timers();
		for (int i = 0; i < 3; i++) {
			host.callActivityOnPause(kiosk); // the camera screen is in front
			host.callActivityOnResume(kiosk);
		}
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return timers() <= before;
			}
		});
		// The loop resumes three times, yet the count must settle back to at most its starting
		// value, so resumes must not add timers.
		assertTrue("timers left running: " + (timers() - before), timers() <= before);
	}

	/** Live java.util.Timer threads. */
	static int timers() {
		int n = 0;
		// java.util.Timer names its threads Timer-N by default, so this counts every such thread
		// in the JVM, not only the kiosk's.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				n++;
		return n;
	}

	private Intent type(String number) throws Exception {
		((EditText) kiosk.findViewById(R.id.edit_attand_num)).setText(number);
		kiosk.findViewById(R.id.btn_attend).performClick();
		Intent cam = KioskRegistrationTest.started();
		assertEquals(CamActivity.class.getName(), cam.getComponent().getClassName());
		return cam;
	}

	/** CamActivity asks the camera; the host answers with a picture; the outcome screen is started. */
	private static Activity photo(Intent camIntent) throws Exception {
		CamActivity cam = Robolectric.buildActivity(CamActivity.class, camIntent).setup().get();
		// CamActivity must first ask for ACTION_IMAGE_CAPTURE. The test answers that request with
		// a 64x48 bitmap under the data extra.
		Intent capture = shadowOf(cam).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		shadowOf(cam).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		Intent result = KioskRegistrationTest.started();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// After the photo, CamActivity finishes and starts ResultActivity, which is then built
		// from that intent.
		assertTrue(cam.isFinishing());
		return Robolectric.buildActivity(ResultActivity.class, result).setup().get();
	}
}
