/*
 * Checks push handling against a backend that setUp starts for each test, after connecting Wi-Fi
 * and logging in, and that tearDown stops. The first test delivers push intents to
 * GCMIntentService and waits for the main screen badge. It then opens each posted notification's
 * content intent as PushDialogActivity to check that the dialog shows that push's own texts. The
 * second test covers re-sending a token stored under another app version to savePushToken.php. The
 * third covers the local message store's order, paging and age-based deletion.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.ellanix.workon_tablet.activity.MainActivity;
import com.ellanix.workon_tablet.activity.PushDialogActivity;
import com.ellanix.workon_tablet.adapter.MessageAdapter;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.database.CodeUtil;
import com.ellanix.workon_tablet.database.DBbase;
import com.ellanix.workon_tablet.helper.Base64Helper;
import com.ellanix.workon_tablet.model.PushRecord;
import com.ellanix.workon_tablet.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String TOKEN = "com.ellanix.workon_tablet:1234567890";
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() {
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
	public void eachPushPostsNotificationThatOpensItsOwnDialogAndMarksBadge() throws Exception {
		// Storing the token with the running app version marks it as current, so MainActivity has
		// no stale token to re-send, as the second test's second start shows.
		LoginInfo.setGCMRegId(app, TOKEN);
		LoginInfo.setAppVersion(app, Utils.getAppVersion(app));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "주간 회의").putExtra("message", "월요일 10시 회의").putExtra("sender", "admin");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		// The badge is polled for and then asserted again below, so the test fails if it never
		// appears.
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.iv_badge).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_badge).getVisibility());
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		// getSavedIntent unwraps the PendingIntent, giving the intent that a tap on the
		// notification would start.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(PushDialogActivity.class.getName(), open.getComponent().getClassName());
		PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, open).setup().get();
		assertEquals("주간 회의", ((TextView) dialog.findViewById(R.id.tv_push_title)).getText().toString());
		assertEquals("월요일 10시 회의", ((TextView) dialog.findViewById(R.id.tv_push_message)).getText().toString());
		// The push carries no image, so the image view stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.iv_push_image).getVisibility());
		dialog.findViewById(R.id.btn_push_close).performClick();
		assertTrue(dialog.isFinishing());

		// The second push copies the first and changes only the title, so the loop checks that
		// each notification's intent opens a dialog with that notification's own title and not the
		// other push's.
		Robolectric.buildService(GCMIntentService.class, new Intent(push).putExtra("title", "식단 변경")).create().startCommand(0, 2);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			dialog = Robolectric.buildActivity(PushDialogActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			assertEquals(n.extras.getString(Notification.EXTRA_TITLE), ((TextView) dialog.findViewById(R.id.tv_push_title)).getText().toString());
		}
	}

	@Test
	public void freshStartRegistersTokenOfOtherVersionAndKeepsTokenOfThisVersion() {
		// Runs each AsyncTask on the calling thread, so background work started during activity
		// setup has finished before the assertions read the backend and LoginInfo.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// A token saved under version 1.0, while the app now reports 1.1, is expected to be sent
		// again and replaced.
		LoginInfo.setGCMRegId(app, "old-token");
		LoginInfo.setAppVersion(app, "1.0");
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		List<Map<String, String>> sent = server.received("savePushToken.php");
		assertEquals(1, sent.size());
		assertEquals(TOKEN, sent.get(0).get("push_token"));
		assertEquals(Base64Helper.encode("hong"), sent.get(0).get("user_id"));
		assertEquals(TOKEN, LoginInfo.getGCMRegId(app));
		assertEquals("1.1", LoginInfo.getAppVersion(app));

		// A second start finds the token and version current: the backend still holds one request
		// and the stored token is unchanged.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(1, server.received("savePushToken.php").size());
		assertEquals(TOKEN, LoginInfo.getGCMRegId(app));
	}

	private static PushRecord message(String text, String received) {
		PushRecord r = new PushRecord();
		r.put("message", text);
		r.put("recv_date", received);
		return r;
	}

	private static String messages(List<PushRecord> list) {
		StringBuilder s = new StringBuilder();
		for (PushRecord r : list)
			s.append(r.getMessage()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void messageStoreListsNewestFirstAndDeletesOldMessages() {
		// Rows go in as b, d, a, c, so the newest-first order below cannot come from insertion
		// order.
		CodeUtil store = new CodeUtil(app);
		store.insertMessage(message("b", "05.02 09:00"));
		store.insertMessage(message("d", "05.04 09:00"));
		store.insertMessage(message("a", "05.01 09:00"));
		store.insertMessage(message("c", "05.03 09:00"));
		MessageAdapter adapter = new MessageAdapter(app);
		assertEquals(3, adapter.getCount());
		assertEquals("d c b", adapter.getItem(0).getMessage() + " " + adapter.getItem(1).getMessage() + " " + adapter.getItem(2).getMessage());
		// From the newest-first list d c b a, skipping two leaves b and a, fewer than the five
		// asked for.
		assertEquals("b a", messages(store.getMessageList(2, 5)));

		SQLiteDatabase db = new DBbase(app).getWritableDatabase();
		// Ages rows by rewriting their time column directly: a to four months ago and b to two
		// months ago, while c and d keep their insert time.
		db.execSQL("UPDATE " + DBbase.TABLE_MESSAGE + " SET time = datetime('now', '-4 month') WHERE message = ?", new Object[] {"a"});
		db.execSQL("UPDATE " + DBbase.TABLE_MESSAGE + " SET time = datetime('now', '-2 month') WHERE message = ?", new Object[] {"b"});
		db.close();
		// With argument 3, the four-month-old a is deleted and the two-month-old b is kept.
		store.deleteLastMessage(3);
		assertEquals("d c b", messages(store.getMessageList(0, 10)));
	}
}
