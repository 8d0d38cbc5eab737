/*
 * Checks the full menu page of MainActivity under Robolectric against a local backend, after
 * logging in as hong. refreshedRow builds MainActivity, sends a broadcast that makes the menu
 * fetch getServiceList.php, and returns the list's first row. part, label and image address the
 * three slots of that row. install fakes the attendance app in the shadow package manager, so
 * tests can compare an installed slot with one offering a download.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.MainActivity;
import com.ellanix.workon_tablet.activity.WebViewActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

/** The full menu page (FullMenuFragment, MenuAdapter). */
@RunWith(RobolectricTestRunner.class)
public class FullMenuTest {
	private static final String ATTEND = "com.example.workon.attend";
	private BackendServer server;
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = Host.startBackend();
		Host.connectWifi();
		app = RuntimeEnvironment.getApplication();
		Host.login("hong", "hong1234", false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void servicesFromServerEachTypeDoesItsActionAndIsLogged() throws Exception {
		install("1.2");
		// The app is installed first, so its slot must hide the badge and tint the loaded icon
		// DKGRAY.
		final ViewGroup row = refreshedRow(MainActivity.ACTION_MEMBER_CHANGED);
		assertEquals("Attendance", label(row, 0));
		assertEquals("Notices", label(row, 1));
		assertEquals("Guide", label(row, 2));
		assertEquals(View.GONE, image(row, 0, 1).getVisibility());
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return image(row, 0, 0).getDrawable() != null;
			}
		});
		// The icon arrives after the row is built, so the check waits for a drawable before
		// reading its color filter.
		assertEquals(Color.DKGRAY, ((LightingColorFilter) image(row, 0, 0).getDrawable().getColorFilter()).getColorMultiply());

		// The three slots act differently. The first launches the installed package with memberId,
		// the second opens WebViewActivity with a board URL, and the third starts ACTION_VIEW for
		// a browser with an encrypted member value.
		Intent app1 = click(row, 0);
		assertEquals(ATTEND, app1.getComponent().getPackageName());
		assertEquals("hong", app1.getStringExtra("memberId"));
		Intent web = click(row, 1);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.url() + "mobile/board.php?type=notice&user_id=aG9uZw==", web.getStringExtra("url"));
		Intent browser = click(row, 2);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.url() + "mobile/board.php?type=faq&member=" + ((LauncherApplicationBase) app).aesEncrypt("E1001"),
				browser.getDataString());

		// Three clicks must produce three menuLog.php posts in click order, S01 to S03, each with
		// user hong, type E and device 01.
		Host.received(server, "menuLog.php", 3);
		List<Map<String, String>> log = server.received("menuLog.php");
		String[] codes = { "S01", "S02", "S03" };
		for (int i = 0; i < 3; i++) {
			assertEquals(codes[i], log.get(i).get("service_code"));
			assertEquals("hong", log.get(i).get("user_id"));
			assertEquals("E", log.get(i).get("user_type"));
			assertEquals("01", log.get(i).get("device"));
		}
	}

	@Test
	public void appNotInstalledShowsDownloadIconAndBadge() throws Exception {
		ViewGroup row = refreshedRow(Intent.ACTION_LOCALE_CHANGED);
		assertEquals(View.VISIBLE, image(row, 0, 1).getVisibility());
		// Without the install, the first slot shows the download icon and its badge, while the
		// second slot's badge stays hidden.
		assertEquals(R.drawable.ico_app_download, shadowOf(image(row, 0, 0).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, image(row, 1, 1).getVisibility());
	}

	@Test
	public void installConfirmDownloadsApkIntoInstallerThenPackageAddedRefreshes() throws Exception {
		ViewGroup row = refreshedRow(MainActivity.ACTION_MEMBER_CHANGED);
		confirmInstall(row);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		// The installer intent must point at a downloaded, non-empty workon_attend.apk with the
		// package-archive MIME type.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		assertEquals("workon_attend.apk", apk.getName());
		assertTrue(apk.length() > 0);

		// Installing and then broadcasting PACKAGE_ADDED must make the menu fetch
		// getServiceList.php a second time and hide the badge.
		install("1.0");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ATTEND)));
		Host.received(server, "getServiceList.php", 2);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return image(row(), 0, 1).getVisibility() == View.GONE;
			}
		});
		assertEquals(View.GONE, image(row(), 0, 1).getVisibility());
	}

	@Test
	public void downloadWithoutNetworkAlertsNotConnected() throws Exception {
		ViewGroup row = refreshedRow(MainActivity.ACTION_MEMBER_CHANGED);
		// With no active network, the download must end in a not-connected alert instead of the
		// installer.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		confirmInstall(row);
		// The progress dialog is kept so the check can tell when a different dialog has replaced
		// it.
		final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != progress;
			}
		});
		assertEquals("인터넷에 연결되어 있지 않습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// the host installs the app, with a launch activity
	private void install(String version) throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = ATTEND;
		p.versionName = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = ATTEND;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(p);
		// A MAIN/LAUNCHER filter on this activity gives the package a launch intent for the menu
		// to start.
		ComponentName launch = new ComponentName(ATTEND, ATTEND + ".MainActivity");
		pm.addActivityIfNotPresent(launch);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launch, f);
	}

	// starts MainActivity, sends the broadcast, waits for the menu's first row from getServiceList.php
	private ViewGroup refreshedRow(String action) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getPager().setCurrentItem(0);
		app.sendBroadcast(new Intent(action));
		Host.received(server, "getServiceList.php", 1);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return row() != null;
			}
		});
		return row();
	}

	private ViewGroup row() {
		ListView list = (ListView) main.findViewById(R.id.menulist);
		// Returns null until the adapter has at least two items, so waiting callers do not read a
		// half-filled list; otherwise returns the first visible row.
		return list.getAdapter() == null || list.getAdapter().getCount() < 2 ? null : (ViewGroup) list.getChildAt(0);
	}

	private void confirmInstall(ViewGroup row) {
		// Clicking an app that is not installed starts nothing and shows a confirm dialog whose
		// message begins with the service name; its positive button starts the download.
		assertNull(click(row, 0));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().startsWith("Attendance "));
		dialog.findViewById(R.id.dialog_positive).performClick();
	}

	// a slot of the row: 0 its frame (icon, badge), 1 its label
	private static View part(ViewGroup row, int i, int child) {
		// i indexes the three containers in order, so values outside 0 to 2 throw.
		return ((ViewGroup) row.findViewById(new int[] { R.id.container1, R.id.container2, R.id.container3 }[i])).getChildAt(child);
	}

	private static String label(ViewGroup row, int i) {
		return ((TextView) part(row, i, 1)).getText().toString();
	}

	// k: 0 the icon, 1 the badge
	private static ImageView image(ViewGroup row, int i, int k) {
		return (ImageView) ((ViewGroup) part(row, i, 0)).getChildAt(k);
	}

	private Intent click(ViewGroup row, int i) {
		((View) part(row, i, 1).getParent()).performClick();
		return shadowOf(app).getNextStartedActivity();
	}
}
