/*
 * Exercises the home screen's tiles and lists and the shortcut setting screen against a backend
 * started for each test. Only the first test logs in, the second runs as a guest, and the last two
 * build ShortcutSetActivity directly from an intent. Because Robolectric does not pass results
 * between activities, openSet builds the setting screen from the intent MainActivity started for a
 * result. returnResult then feeds that screen's result back into MainActivity. A tile tap must be
 * followed by openSet and then returnResult, because openSet only peeks at the queued intent and
 * returnResult takes it.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.MainActivity;
import com.ellanix.workon_tablet.activity.ShortcutSetActivity;
import com.ellanix.workon_tablet.activity.WebViewActivity;
import com.ellanix.workon_tablet.application.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.BackendServer;

/** Home tiles and lists (LauncherFragment) and shortcut setting (ShortcutSetActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	private BackendServer server;
	private Application app;
	/**
	 * Set by start(); the tile, openSet and returnResult helpers work on the latest one.
	 */
	private MainActivity main;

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
	public void homeListsFillAndTileIsSetThroughApplyRunsItsServiceThenClearedThroughDelete() throws Exception {
		Host.login("hong", "hong1234", false);
		start();
		// After this broadcast the test waits until both lists have adapters and the service list
		// is stored.
		main.sendBroadcast(new Intent(MainActivity.ACTION_MEMBER_CHANGED));
		final ListView messages = (ListView) main.findViewById(R.id.list_message);
		final ListView notices = (ListView) main.findViewById(R.id.list_notice);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter() != null && notices.getAdapter() != null
						&& !LoginInfo.Service.getItems(app).isEmpty();
			}
		});
		assertEquals("주간 회의 알림", text(messages, 0, R.id.tv_title));
		assertEquals("2024-05-27 09:00", text(messages, 0, R.id.tv_date));
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals("6월 안전교육 일정 안내", text(notices, 0, R.id.tv_title));
		assertEquals(3, notices.getAdapter().getCount());
		// Tapping the first notice opens the board in WebViewActivity, without a user_id in the
		// URL.
		notices.performItemClick(null, 0, 0);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.url() + "mobile/board.php?type=notice", web.getStringExtra("url"));

		// For a logged-in member, tapping an empty tile asks for a setting result instead of
		// opening a service.
		ViewGroup tile = tile("shortcut1");
		tile.performClick();
		ShortcutSetActivity set = openSet("shortcut1");
		ListView services = (ListView) set.findViewById(R.id.list_shortcut);
		assertEquals(3, services.getAdapter().getCount());
		// The delete area stays hidden while the tile has no service.
		assertEquals(View.GONE, set.findViewById(R.id.container2).getVisibility());
		// Row 1 is the service stored as S02 and shown as Notices.
		services.performItemClick(null, 1, 1);
		set.findViewById(R.id.button_apply).performClick();
		returnResult(set);
		assertEquals("Notices", ((TextView) tile.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, tile.getChildAt(0).getVisibility());
		// An assigned tile draws the plain border; a cleared one goes back to border_image.
		assertEquals(R.drawable.border, shadowOf(tile.getBackground()).getCreatedFromResId());
		assertEquals("S02", LoginInfo.ShortcutConfig.getServiceCodeAt(app, com.ellanix.workon_tablet.fragment.LauncherFragment.Shortcut.SHORTCUT1));
		tile.performClick();
		web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// An assigned tile's URL adds the member's encoded user_id, and the tap is logged with the
		// service code.
		assertEquals(server.url() + "mobile/board.php?type=notice&user_id=aG9uZw==", web.getStringExtra("url"));
		assertEquals("S02", Host.received(server, "menuLog.php", 1).get("service_code"));

		// A fresh activity reads the assignment back from storage, so the tile still shows
		// Notices.
		start();
		tile = tile("shortcut1");
		assertEquals("Notices", ((TextView) tile.getChildAt(1)).getText().toString());
		assertTrue(tile.performLongClick());
		set = openSet("shortcut1");
		// The current service's row is checked when the setting screen opens again.
		assertTrue(((android.widget.CheckBox) ((ListView) set.findViewById(R.id.list_shortcut)).getAdapter()
				.getView(1, null, null).findViewById(R.id.chkbox_list)).isChecked());
		assertEquals(View.VISIBLE, set.findViewById(R.id.container2).getVisibility());
		set.findViewById(R.id.button_delete).performClick();
		returnResult(set);
		assertEquals("", ((TextView) tile.getChildAt(1)).getText().toString());
		assertEquals(View.INVISIBLE, tile.getChildAt(0).getVisibility());
		assertEquals(R.drawable.border_image, shadowOf(tile.getBackground()).getCreatedFromResId());
	}

	@Test
	public void guestIsRefusedShortcutsAndMessageBox() {
		start();
		ViewGroup tile = tile("shortcut2");
		tile.performClick();
		assertEquals(app.getString(R.string.msg_guest_setshortcut), ShadowToast.getTextOfLatestToast());
		// Cleared so the long-press check below can only pass on a toast of its own.
		ShadowToast.reset();
		// A guest's long press is not consumed, yet it still shows the same toast.
		assertFalse(tile.performLongClick());
		assertEquals(app.getString(R.string.msg_guest_setshortcut), ShadowToast.getTextOfLatestToast());
		tile("message").performClick();
		// The message box opens nothing for a guest.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void oneColourStaysCheckedAcrossTheThreeGroups() {
		ShortcutSetActivity set = Robolectric.buildActivity(ShortcutSetActivity.class,
				new Intent(app, ShortcutSetActivity.class).putExtra("shortcut", "notice")).setup().get();
		RadioGroup g1 = (RadioGroup) set.findViewById(R.id.radiogroup1);
		RadioGroup g2 = (RadioGroup) set.findViewById(R.id.radiogroup2);
		RadioGroup g3 = (RadioGroup) set.findViewById(R.id.radiogroup3);
		assertEquals(R.id.radio_reset, g1.getCheckedRadioButtonId());
		((RadioButton) g2.getChildAt(1)).performClick();
		((RadioButton) g3.getChildAt(2)).performClick();
		// Clicking in group 2 and then in group 3 leaves groups 1 and 2 with nothing checked, so
		// the three groups act as one selection.
		assertEquals(-1, g1.getCheckedRadioButtonId());
		assertEquals(-1, g2.getCheckedRadioButtonId());
		set.findViewById(R.id.button_apply).performClick();
		ShadowActivity s = shadowOf(set);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		// Apply returns RESULT_OK with the chosen colour and the shortcut name taken from the
		// starting intent.
		assertEquals("#212121", s.getResultIntent().getStringExtra("bgColor"));
		assertEquals("notice", s.getResultIntent().getStringExtra("shortcut"));
	}

	@Test
	public void applyWithoutServiceAsksForOne() {
		ShortcutSetActivity set = Robolectric.buildActivity(ShortcutSetActivity.class,
				new Intent(app, ShortcutSetActivity.class).putExtra("shortcut", "shortcut3")).setup().get();
		set.findViewById(R.id.button_apply).performClick();
		assertEquals(app.getString(R.string.msg_select_shortcut), ShadowToast.getTextOfLatestToast());
		// With no service picked, apply shows a toast and keeps the screen open.
		assertFalse(set.isFinishing());
	}

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted to the main thread during setup before the test reads any views.
		ShadowLooper.idleMainLooper();
	}

	private ViewGroup tile(String tag) {
		// Tiles are found by tag inside the pager's view tree.
		return (ViewGroup) main.findViewById(R.id.pager).findViewWithTag(tag);
	}

	private ShortcutSetActivity openSet(String shortcut) {
		Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(shortcut, i.getStringExtra("shortcut"));
		return Robolectric.buildActivity(ShortcutSetActivity.class, i).setup().get();
	}

	private void returnResult(ShortcutSetActivity set) {
		assertTrue(set.isFinishing());
		// receiveResult needs the original request intent to match the result to its request.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
	}

	private static String text(ListView list, int row, int id) {
		// A null convertView makes the adapter build a fresh row, whose TextView is then read by
		// id.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
