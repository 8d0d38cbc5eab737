/*
 * Builds MainActivity against the backend and checks what it shows for a guest and for a logged-in
 * member: the pager's page count and start page, the title and arrow drawables for each page, the
 * bottom bar buttons and the screens they open, the push badges, and the NFC state. Drawables are
 * compared by the resource id they were created from. Clicks go through the bottom bar's
 * container, and the intent they start is then taken from the application. Tests that need a
 * member call Host.login without auto-login before building the activity. idle is called after
 * setup and after each change so MainActivity's posted updates have run.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellanix.workon_tablet.activity.MainActivity;
import com.ellanix.workon_tablet.activity.QrReadActivity;
import com.ellanix.workon_tablet.activity.SettingsActivity;
import com.ellanix.workon_tablet.activity.WebViewActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

/** MainActivity's pager, title and arrows, bottom bar, push badge and NFC state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A new backend for each test; the member tests read the requests it recorded, such as
	 * savePushToken.php and getMessageList.php.
	 */
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() {
		server = Host.startBackend();
		Host.connectWifi();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void memberStartsOnHomeOfThreePagesAndOpensMessageBox() throws Exception {
		Host.login("hong", "hong1234", false);
		// Turns on the message box button before the activity is built; without this option the
		// button's container is GONE, as usageInfoButtonShownByDefaultOpensItsPage shows.
		LauncherApplicationBase.CFG_OPTIONS.put("bottombar_use_messagebox", "true");
		MainActivity a = start();
		// A member gets three pages and starts at index 1, which shows title_main with both arrows
		// enabled.
		assertEquals(3, a.getPager().getAdapter().getCount());
		assertEquals(1, a.getPager().getCurrentItem());
		assertEquals(R.drawable.title_main, res(a, R.id.iv_title));
		assertEquals(R.drawable.btn_previous, res(a, R.id.button_leftArrow));
		assertEquals(R.drawable.btn_next, res(a, R.id.button_rightArrow));
		assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.iv_message).getParent().getParent()).getVisibility());
		Intent web = click(a, R.id.iv_message);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The message box URL is the server root plus mobile/message.php with the same user_id
		// value that savePushToken.php receives.
		assertEquals(server.url() + "mobile/message.php?user_id=aG9uZw==", web.getStringExtra("url"));
		// Host.received waits up to 5 s for the first push-token request.
		Map<String, String> token = Host.received(server, "savePushToken.php", 1);
		assertEquals("aG9uZw==", token.get("user_id"));
		assertEquals("com.ellanix.workon_tablet:1234567890", token.get("push_token"));
	}

	@Test
	public void guestGetsTwoPagesAndArrowsFollowThePage() {
		MainActivity a = start();
		// A guest gets two pages and starts at index 1, the last page, so the right arrow shows
		// its disabled drawable.
		assertEquals(2, a.getPager().getAdapter().getCount());
		assertEquals(1, a.getPager().getCurrentItem());
		assertEquals(R.drawable.btn_previous, res(a, R.id.button_leftArrow));
		assertEquals(R.drawable.btn_next_disabled, res(a, R.id.button_rightArrow));
		// The left arrow moves to page 0. After idle, the title is title_sub_1 and the left arrow
		// in turn becomes disabled.
		a.findViewById(R.id.button_leftArrow).performClick();
		idle();
		assertEquals(0, a.getPager().getCurrentItem());
		assertEquals(R.drawable.title_sub_1, res(a, R.id.iv_title));
		assertEquals(R.drawable.btn_previous_disabled, res(a, R.id.button_leftArrow));
		assertEquals(R.drawable.btn_next, res(a, R.id.button_rightArrow));
	}

	@Test
	public void eachLabelActsAsItsIcon() {
		Host.login("hong", "hong1234", false);
		MainActivity a = start();
		// Each pair is a label id and an icon id; clicking the label must start the same component
		// with the same url extra as clicking the icon.
		int[][] pairs = { { R.id.tv_code, R.id.iv_code }, { R.id.tv_info, R.id.iv_info },
				{ R.id.tv_message, R.id.iv_message }, { R.id.tv_setting, R.id.iv_setting } };
		String[] screens = { QrReadActivity.class.getName(), WebViewActivity.class.getName(),
				WebViewActivity.class.getName(), SettingsActivity.class.getName() };
		for (int i = 0; i < pairs.length; i++) {
			// Each click takes its own started intent off the queue, so the label's intent and the
			// icon's intent never mix.
			Intent label = click(a, pairs[i][0]);
			Intent icon = click(a, pairs[i][1]);
			assertEquals(screens[i], label.getComponent().getClassName());
			assertEquals(icon.getComponent(), label.getComponent());
			assertEquals(icon.getStringExtra("url"), label.getStringExtra("url"));
		}
	}

	@Test
	public void usageInfoButtonShownByDefaultOpensItsPage() {
		MainActivity a = start();
		// The grandparent view is the button's container. By default the info button shows and the
		// message button is GONE.
		assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.iv_info).getParent().getParent()).getVisibility());
		assertEquals(View.GONE, ((View) a.findViewById(R.id.iv_message).getParent().getParent()).getVisibility());
		Intent web = click(a, R.id.iv_info);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.url() + "mobile/board.php?type=faq", web.getStringExtra("url"));
	}

	@Test
	public void pushShowsBadgeAndRefreshesMessagesReadingHidesIt() throws Exception {
		Host.login("hong", "hong1234", false);
		MainActivity a = start();
		// Waits for the first getMessageList.php request, so that the second one checked below is
		// the refresh caused by the push.
		Host.received(server, "getMessageList.php", 1);
		final View badge = a.findViewById(R.id.iv_badge);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		((LauncherApplicationBase) app).getOnPushUpdateListener().onPushUpdate(0);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, badge.getVisibility());
		// A push of type 0 shows iv_badge and makes a second getMessageList.php request for the
		// member.
		assertEquals("aG9uZw==", Host.received(server, "getMessageList.php", 2).get("user_id"));
		click(a, R.id.iv_message);
		// Opening the message box hides the badge again.
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void pushOfType1ShowsTheOtherBadge() throws Exception {
		MainActivity a = start();
		final View badge = a.findViewById(R.id.iv_badge_wnp);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		((LauncherApplicationBase) app).getOnPushUpdateListener().onPushUpdate(1);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, badge.getVisibility());
		// A type-1 push shows only iv_badge_wnp and leaves the type-0 badge hidden.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_badge).getVisibility());
	}

	@Test
	public void nfcOffShowsTooltipToSettingsAndImageFollowsAdapterState() {
		// With the NFC feature reported, the bar starts at bar_nfc_x and shows one tooltip, whose
		// click opens the NFC settings screen.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainActivity a = start();
		assertEquals(R.drawable.bar_nfc_x, res(a, R.id.iv_nfc));
		ViewGroup tips = (ViewGroup) a.findViewById(R.id.main_tooltip);
		assertEquals(1, tips.getChildCount());
		tips.getChildAt(0).performClick();
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// Both TURNING_ON and ON map to bar_nfc_o; both TURNING_OFF and OFF map to bar_nfc_x.
		int[][] states = { { NfcAdapter.STATE_TURNING_ON, R.drawable.bar_nfc_o }, { NfcAdapter.STATE_TURNING_OFF, R.drawable.bar_nfc_x },
				{ NfcAdapter.STATE_ON, R.drawable.bar_nfc_o }, { NfcAdapter.STATE_OFF, R.drawable.bar_nfc_x } };
		for (int[] s : states) {
			app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, s[0]));
			// The broadcast's delivery is queued on the main looper, and idle runs it before the
			// image is read.
			idle();
			assertEquals(s[1], res(a, R.id.iv_nfc));
		}
	}

	private MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	// runs the main looper's due tasks and MainActivity's 100 ms delayed title and arrows
	private static void idle() {
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
	}

	// the bottom bar's view (SmartIDFragment's page has an iv_code too)
	private Intent click(MainActivity a, int id) {
		((View) a.findViewById(R.id.tv_setting).getParent().getParent()).findViewById(id).performClick();
		// getNextStartedActivity removes the intent, so each click returns only its own start, or
		// null if it started nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	private static int res(MainActivity a, int id) {
		// Reads the resource id the shadow recorded when the drawable was loaded, which is what
		// the tests compare against R.drawable values.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
