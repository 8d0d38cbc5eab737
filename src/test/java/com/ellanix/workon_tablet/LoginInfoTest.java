/*
 * Covers the stored member login and what depends on it: EasyLoginActivity launching another
 * installed app with the member's credentials, LoginInfo.renderLoginInfo filling URL templates,
 * and logout from LoginInfoActivity on a registered kiosk. setUp logs in as hong with auto-login
 * through Host.login, which calls login.php and saves the answer. Every test therefore begins with
 * a member logged in and one login.php request already recorded. easyLogin installs a package with
 * a launcher activity and stores the service list before building EasyLoginActivity for that
 * package.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.AttendActivity;
import com.ellanix.workon_tablet.activity.EasyLoginActivity;
import com.ellanix.workon_tablet.activity.LoginActivity;
import com.ellanix.workon_tablet.activity.LoginInfoActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.helper.ServiceMenuHelper;
import com.ellanix.workon_tablet.util.Base64Coder;
import com.ellanix.workon_tablet.util.PrefUtil;
import com.ellanix.workon_tablet.util.SecurityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginInfoTest {
	/**
	 * The package easyLogin installs; EasyLoginActivity receives it in the "app.package" extra.
	 */
	private static final String OTHER = "com.example.workon.attend";
	private BackendServer server;
	private LauncherApplicationBase app;

	@Before
	public void setUp() {
		server = Host.startBackend();
		Host.connectWifi();
		app = (LauncherApplicationBase) RuntimeEnvironment.getApplication();
		Host.login("hong", "hong1234", true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anotherAppStartsThroughEasyLogin() throws Exception {
		EasyLoginActivity a = easyLogin();
		assertEquals("Attendance", text(a, R.id.svcName));
		assertEquals(app.getString(R.string.msg_service_start, "Attendance"), text(a, R.id.content));
		assertEquals("hong", text(a, R.id.idInfo));

		a.findViewById(R.id.btn).performClick();
		Intent started = waitForStart(a);
		List<Map<String, String>> logins = server.received("login.php");
		// Two requests are recorded: the one from setUp and the one made by the button. The second
		// carries id and pw encrypted with AES_KEY.
		assertEquals(2, logins.size());
		assertEquals("hong", SecurityUtil.decryptWithKey(LauncherApplicationBase.AES_KEY, logins.get(1).get("id")));
		assertEquals("hong1234", SecurityUtil.decryptWithKey(LauncherApplicationBase.AES_KEY, logins.get(1).get("pw")));
		assertEquals(OTHER, started.getComponent().getPackageName());
		assertEquals("hong", started.getStringExtra("memberId"));
		// The launched app gets memberPw encrypted with SecurityUtil.encrypt, which takes no key,
		// unlike the key-based fields of the login request.
		assertEquals("hong1234", SecurityUtil.decrypt(started.getStringExtra("memberPw")));
		assertEquals("E", started.getStringExtra("memberType"));
		// A successful hand-off finishes EasyLoginActivity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusedLoginShowsServerMessage() throws Exception {
		// Stores a different password, so the easy-login request is refused and the server's
		// message is shown in a dialog.
		LoginInfo.setUserPw(app, SecurityUtil.encrypt("changed"));
		EasyLoginActivity a = easyLogin();
		a.findViewById(R.id.btn).performClick();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the latest dialog is one with a dialog_message view, which the
				// refusal alert has.
				return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null;
			}
		});
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ((TextView) alert.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// On refusal nothing is started and the activity stays open.
		assertTrue(!a.isFinishing());
	}

	@Test
	public void renderFillsThreeSlotKinds() {
		// Covers three slot forms: a bracketed name, a braced name, and bare names. In the
		// expected output, [userId] becomes app.aesEncrypt of the id, {memberId} becomes the
		// Base64 of member id E1001, and the bare memberType and memberPwd become the plain values
		// E and hong1234.
		String out = LoginInfo.renderLoginInfo(app, "a=[userId]&b={memberId}&c=memberType&d=memberPwd");
		assertEquals("a=" + app.aesEncrypt("hong") + "&b=" + Base64Coder.encodeString("E1001") + "&c=E&d=hong1234", out);
	}

	@Test
	public void memberLoginAndLogoutLeaveTheKioskRegistered() throws Exception {
		// Registers the tablet as attendance kiosk SN-L1 and then logs the member in again on top
		// of that registration.
		KioskRegistrationTest.kiosk(AttendActivity.class, 0, "SN-L1", R.id.tv_attend_noti);
		Host.login("hong", "hong1234", true);
		LoginInfoActivity a = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
		assertEquals("hong", text(a, R.id.textview_id));
		a.findViewById(R.id.button_logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_logout), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
		// Confirming the logout dialog resets the stored user to GUEST_ID.
		confirm.findViewById(R.id.dialog_positive).performClick();
		assertEquals(LoginInfo.GUEST_ID, LoginInfo.getUserId(app));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TASK makes the login screen replace the whole task rather than stack on it.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(a.isFinishing());
		// After logout, LoginActivity still goes straight to the attendance kiosk, and the
		// registered phone number is kept, so logout cleared only the member.
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		assertEquals(AttendActivity.class.getName(), KioskRegistrationTest.started().getComponent().getClassName());
		assertEquals("01000000000", PrefUtil.get(app, "PHONE_NUM", ""));
	}

	// The host: the other app installed with a launch activity; the full menu has stored the services.
	private EasyLoginActivity easyLogin() throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = OTHER;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = OTHER;
		// Installs the package with a MAIN/LAUNCHER activity so that a launch intent can resolve
		// for it.
		shadowOf(app.getPackageManager()).installPackage(p);
		ComponentName main = new ComponentName(OTHER, OTHER + ".MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
		// Stores the services as the full menu would, so EasyLoginActivity can find the package's
		// service and show its name, "Attendance".
		LoginInfo.Service.setItems(app, ServiceMenuHelper.convertToServiceList(app.getServiceList(app)));
		Intent i = new Intent(app, EasyLoginActivity.class).putExtra("app.package", OTHER);
		return Robolectric.buildActivity(EasyLoginActivity.class, i).setup().get();
	}

	private static Intent waitForStart(final Activity a) throws Exception {
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// peek keeps the intent queued for the getNextStartedActivity call below.
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
