/*
 * Robolectric tests of which screen the launcher intent opens. With no stored registration, the
 * login screen shows its password field and confirm button. With the six registration preferences
 * set but no Wi-Fi connected, the login activity closes without starting another screen.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ellanix.workon_tablet.activity.LoginActivity;
import com.ellanix.workon_tablet.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void unregisteredTabletStartsOnAdminPasswordScreen() {
		BackendServer server = Host.startBackend();
		Host.connectWifi();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The package's launcher entry must resolve to LoginActivity before the screen itself is
		// built from that intent.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.edit_login_pw));
		assertNotNull(activity.findViewById(R.id.btn_login_confirm));
		server.stop();
	}

	@Test
	public void registeredTabletWithoutWifiClosesAndOpensNoKiosk() {
		Application app = RuntimeEnvironment.getApplication();
		for (String key : new String[] { "SN", "SITE_CD", "POS", "NAME", "PHONE_NUM", "TYPE_CD" })
			PrefUtil.set(app, key, "x");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(activity.isFinishing());
		// No activity may have been started, which shows the closing login screen opened no kiosk.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
