/*
 * Calls the application's backend requests against a server that setUp starts for each test and
 * tearDown stops. It checks both the parameters the server received and what the app builds from
 * the replies. The shortcut test fills LoginInfo with services and default shortcuts before
 * building MainActivity, and then reads the home tiles.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.MainActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.helper.ServiceMenuHelper;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.navpager.NavPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	private BackendServer server;
	private LauncherApplicationBase app;

	@Before
	public void setUp() {
		server = Host.startBackend();
		Host.connectWifi();
		// Cast to the launcher application to reach its request methods.
		app = (LauncherApplicationBase) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void defaultShortcutsShowOnHomeTiles() {
		Host.login("hong", "hong1234", true);
		LoginInfo.Service.setItems(app, ServiceMenuHelper.convertToServiceList(app.getServiceList(app)));
		LoginInfo.ShortcutConfig.setItems(app, app.loadDefaultShortcutSettings(app));
		// user_type arrives encoded, so it is compared in encoded form.
		assertEquals("RQ==", server.received("getShortcutList.php").get(0).get("user_type"));
		// each request reaches its file under the server's interface folder
		assertEquals(Arrays.asList("/interface/login.php", "/interface/getServiceList.php", "/interface/getShortcutList.php"), server.paths());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pager opens on its second page, index 1, not 0.
		assertEquals(1, main.getPager().getCurrentItem());
		LinearLayout tiles = (LinearLayout) ((NavPagerAdapter) main.getPager().getAdapter()).getLauncherFragment().getView();
		assertTile(tiles, "shortcut1", "Notices", 0xFFFF8800);
		assertTile(tiles, "shortcut2", "Attendance", 0xFF3366CC);
		// The third tile gets no label from the defaults.
		assertEquals("", ((TextView) ((LinearLayout) tiles.findViewWithTag("shortcut3")).getChildAt(1)).getText().toString());
	}

	@Test
	public void authNumberIssuedThenAcceptedAndWrongOneRefused() {
		assertEquals("1", app.requestAuthNumber(app, "lee", "wrong", "직원").get("code"));
		assertTrue(app.requestAuthNumber(app, "lee", "lee1234", "직원").isComplete());
		String number = server.lastAuthNumber("lee");
		// Picks a six-digit number that cannot match the issued one: 000001 when the server issued
		// 000000, otherwise 000000.
		String wrong = number.equals("000000") ? "000001" : "000000";
		// A wrong number yields an empty list, not an error.
		assertTrue(app.requestLoginWithAuthNumber(app, "lee", "lee1234", wrong, "DEV-1", "직원").isEmpty());
		// The right number returns two member records for this account, in this order.
		ArrayList<Record> members = app.requestLoginWithAuthNumber(app, "lee", "lee1234", number, "DEV-1", "직원");
		assertEquals(2, members.size());
		assertEquals("E1003", members.get(0).get("MEMBER_ID"));
		assertEquals("M1003", members.get(1).get("MEMBER_ID"));
	}

	@Test
	public void siteListComesFromTheSiteFinder() {
		// Needs no login: the list is fetched straight away.
		ArrayList<Record> sites = app.getSiteList(app);
		assertEquals(2, sites.size());
		assertEquals("F001", sites.get(0).get("field_code"));
		assertEquals("서울 본사", sites.get(0).get("field_name"));
		assertEquals("부산 공장", sites.get(1).get("field_name"));
	}

	/**
	 * Finds a tile by tag: child 1 is its label, and the background must be a ColorDrawable, whose
	 * colour is compared as an ARGB int such as 0xFFFF8800.
	 */
	private static void assertTile(LinearLayout tiles, String tag, String name, int color) {
		LinearLayout tile = (LinearLayout) tiles.findViewWithTag(tag);
		assertEquals(name, ((TextView) tile.getChildAt(1)).getText().toString());
		assertEquals(color, ((ColorDrawable) tile.getBackground()).getColor());
	}
}
