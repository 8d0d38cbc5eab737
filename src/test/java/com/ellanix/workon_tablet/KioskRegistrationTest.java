/*
 * Drives the kiosk's start and device registration through Robolectric against the backend that
 * Host.startBackend points the app at. Each test starts LoginActivity from the package's launch
 * intent and enters a number at its password field. A wrong number is refused. The admin number
 * leads to SettingsActivity, where the type spinner, serial, location, manager name and phone are
 * filled and the register button is pressed. Results are checked in three places: the next
 * activity started, values stored through PrefUtil, and the device row the backend keeps by
 * serial. kiosk and started are package-visible, so LoginInfoTest reuses this registration path.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.CafeteriaActivity;
import com.ellanix.workon_tablet.activity.LoginActivity;
import com.ellanix.workon_tablet.activity.SettingsActivity;
import com.ellanix.workon_tablet.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

/** Kiosk start, admin gate and device registration (LoginActivity, SettingsActivity). */
@RunWith(RobolectricTestRunner.class)
public class KioskRegistrationTest {
	/**
	 * A new backend is started for each test and stopped in tearDown, so device rows and recorded
	 * requests never carry over between tests.
	 */
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() {
		server = Host.startBackend();
		Host.connectWifi();
		app = RuntimeEnvironment.getApplication();
		// setUp must run before any activity is built, because it grants this permission, starts
		// the backend and connects Wi-Fi.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void adminRegistersTabletWhichThenStartsAsItsKiosk() throws Exception {
		// openSettings(true) waits until the site spinner has an adapter, so the setSelection(1)
		// that follows has an entry to pick.
		SettingsActivity settings = openSettings(true);
		((Spinner) settings.findViewById(R.id.spinner_settings_site)).setSelection(1);
		// With site position 1 and type position 1, the test expects site F002 both in the
		// preference and in the backend row, and usage type "20" in the row.
		fill(settings, 1, "SN-100", "1층 식당", "홍길동", "01012345678");
		settings.findViewById(R.id.btn_settings_reg).performClick();
		// started() polls through Host.until, so the registration request has time to answer
		// before the next activity is read.
		assertEquals(CafeteriaActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("F002", PrefUtil.get(app, "SITE_CD", null));
		Map<String, String> device = server.device("SN-100");
		assertEquals("F002", device.get("field_code"));
		assertEquals("20", device.get("equipment_usage_type"));
		assertEquals("1층 식당", device.get("equipment_location"));
		assertEquals("01012345678", device.get("manager_phone"));

		// A second launcher start after registration opens the cafeteria kiosk directly, with no
		// admin number, so the registration survives between starts.
		start();
		assertEquals(CafeteriaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongAdminNumberIsRefused() {
		Activity login = start();
		((EditText) login.findViewById(R.id.edit_login_pw)).setText("1234567");
		login.findViewById(R.id.btn_login_confirm).performClick();
		// A wrong number shows the wrong_password toast, starts no activity and leaves the login
		// screen open.
		assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void firstEmptyFieldIsNamed() throws Exception {
		SettingsActivity settings = openSettings(true);
		// v holds serial, location, name and phone. Each round fills the current values, presses
		// register, expects the toast for the first blank value, and then sets that slot to "x".
		// In round 0 all four are blank, so the serial toast is expected. In round 3 only the
		// phone is blank, so the phone toast is expected.
		String[] v = { "", "", "", "" };
		int[] need = { R.string.set_sn_need, R.string.set_pos_need, R.string.set_admin_name_need, R.string.set_phone_number_need };
		for (int i = 0; i < 4; i++) {
			fill(settings, 0, v[0], v[1], v[2], v[3]);
			settings.findViewById(R.id.btn_settings_reg).performClick();
			assertEquals(app.getString(need[i]), ShadowToast.getTextOfLatestToast());
			v[i] = "x";
		}
		server.stop(); // no site list: the site is the first missing value after the serial
		// openSettings(false) does not wait for a site list, which the stopped server cannot send.
		settings = openSettings(false);
		fill(settings, 0, "SN-1", "x", "x", "x");
		settings.findViewById(R.id.btn_settings_reg).performClick();
		assertEquals(app.getString(R.string.set_site_need), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void serverRefusalIsShownAndNothingStored() throws Exception {
		// Registers SN-7 under another uuid directly at setConfigInfo.php, before the UI tries, so
		// that the app's request for the same serial is refused.
		new URL(server.url() + "interface/setConfigInfo.php?uuid_cd=other&serial_no=SN-7&equipment_type=SM&equipment_usage_type=10"
				+ "&field_code=F001&equipment_location=x&manager_name=x&manager_phone=1").openStream().close();
		SettingsActivity settings = openSettings(true);
		fill(settings, 0, "SN-7", "정문", "김철수", "0101");
		settings.findViewById(R.id.btn_settings_reg).performClick();
		// The toast count is taken after the click, so the wait ends only on a toast shown later,
		// which is the backend's refusal.
		final int toasts = ShadowToast.shownToastCount();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		assertEquals("다른 기기에 등록된 시리얼 번호입니다.", ShadowToast.getTextOfLatestToast());
		// After the refusal no SN is stored, and the backend row still belongs to "other".
		assertNull(PrefUtil.get(app, "SN", null));
		assertEquals("other", server.device("SN-7").get("uuid_cd"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The launcher activity, started as Android starts it. */
	private static Activity start() {
		Application a = RuntimeEnvironment.getApplication();
		Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/** A tablet registered (site F001) through SettingsActivity as the kiosk of that type (0 attendance, 1 cafeteria), started
	 * from the launcher; its notice loaded. */
	static <T extends Activity> T kiosk(Class<T> type, int typePos, String sn, int noticeId) throws Exception {
		// The permission is granted here as well because callers such as LoginInfoTest do not
		// grant it in their own setUp.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SettingsActivity settings = openSettings(true);
		fill(settings, typePos, sn, "로비", "관리자", "01000000000");
		settings.findViewById(R.id.btn_settings_reg).performClick();
		// Takes the kiosk start that follows registration, so the intent checked below is the one
		// from the fresh launcher start.
		started();
		start();
		Intent i = started();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// The kiosk is built from the launcher's own intent and then waited on until its notice
		// TextView has text, meaning the notice has loaded.
		T kiosk = Robolectric.buildActivity(type, i).setup().get();
		final TextView notice = (TextView) kiosk.findViewById(noticeId);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return notice.getText().length() > 0;
			}
		});
		return kiosk;
	}

	private static SettingsActivity openSettings(boolean siteList) throws Exception {
		Activity login = start();
		((EditText) login.findViewById(R.id.edit_login_pw)).setText("1478963");
		login.findViewById(R.id.btn_login_confirm).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		final Spinner site = (Spinner) s.findViewById(R.id.spinner_settings_site);
		// When siteList is true, waits up to the 5 s of Host.until for the site spinner's adapter,
		// which appears when the site list arrives.
		if (siteList)
			Host.until(new Callable<Boolean>() {
				public Boolean call() {
					return site.getAdapter() != null;
				}
			});
		return s;
	}

	private static void fill(Activity s, int typePos, String sn, String pos, String name, String phone) {
		((Spinner) s.findViewById(R.id.spinner_settings_type)).setSelection(typePos);
		((EditText) s.findViewById(R.id.edit_sn)).setText(sn);
		((EditText) s.findViewById(R.id.edit_pos)).setText(pos);
		((EditText) s.findViewById(R.id.edit_admin_name)).setText(name);
		((EditText) s.findViewById(R.id.edit_phone_num)).setText(phone);
		// Idles the main looper so the posted spinner selection callbacks run before the register
		// click.
		ShadowLooper.idleMainLooper();
	}

	/** The next activity the app starts, waited for. */
	static Intent started() throws Exception {
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so the getNextStartedActivity call below still
				// returns it.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
