/*
 * Tests WebViewActivity on Robolectric's shadow WebView, which loads no page. setUp opens the
 * activity on a backend board url, and each test calls the WebViewClient and WebChromeClient
 * callbacks by hand, as a page would. The checks cover the progress bar and the back and forward
 * buttons, a webcmd: prompt that plays a sound, a load error that shows an alert and posts
 * menuWebLog.php, tel and mailto links handed to other apps, buttons and bars driven by scrolling,
 * and the JINTERFACE bridge. pageHeight swaps the WebView's provider for a proxy so that scrolling
 * has a page to move over.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ProgressBar;

import com.ellanix.workon_tablet.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private BackendServer server;
	private String url;
	private WebViewActivity activity;
	private WebView web;

	@Before
	public void setUp() {
		server = Host.startBackend();
		Host.connectWifi();
		url = server.url() + "mobile/board.php?type=faq";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
		activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		web = (WebView) activity.findViewById(R.id.webview);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void pageLoadsActsOnCommandAndLogsError() throws Exception {
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// No page actually loads, so the page-start and 40% progress callbacks are driven
		// directly.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, shown(R.id.progress));
		assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
		// Two history entries, with the current one last, make back possible and forward not, and
		// onPageFinished turns that into the button states.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory(url + "&page=2");
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.GONE, shown(R.id.progress));
		assertTrue(activity.findViewById(R.id.btn_goback).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_goforward).isEnabled());

		// The device plays the raw sound (the host's media player).
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports a 300 ms duration and 0 ms preparation delay, so the sound
				// completes within the 300 ms idle below.
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
			}
		});
		// The prompt text carries the command. Returning true means the prompt was handled, and
		// the player for R.raw.success is already started.
		assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, url, "", "webcmd:play_sound_success?from=page", result));
		assertEquals(R.raw.success, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// END is the state ShadowMediaPlayer enters on release(), so the player is released once
		// playback completes.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// Error -2 shows the bad-network alert and posts menuWebLog.php with the code and url.
		// user_id is GUEST because this test never logs in.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_bad_network_state), shadowOf(alert).getMessage().toString());
		Map<String, String> log = Host.received(server, "menuWebLog.php", 1);
		assertEquals("-2", log.get("error_code"));
		assertEquals(url, log.get("error_url"));
		assertEquals("GUEST", log.get("user_id"));
	}

	@Test
	public void telDialsMailtoSendsOtherLinksLoad() {
		// Returning true stops the WebView loading the link itself; a tel: link becomes an
		// ACTION_DIAL intent with the same Uri.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0212345678"), dial.getData());

		// The mailto fields are parsed out: the address into EXTRA_EMAIL, the subject, the body
		// URL-decoded so that Hi%20there becomes Hi there, and cc into EXTRA_CC.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"mailto:hong@example.com?subject=Hello&body=Hi%20there&cc=kim@example.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "hong@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] { "kim@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		// The page was reloaded once over the tel and mailto links together.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		String next = server.url() + "mobile/board.php?type=notice";
		// Other links also return true, and the activity loads them into the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void telAndMailtoWithNoAppToTakeThemStayOnThePage() {
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves the intent. Both links are still claimed, the activity stays open and the
		// reload count is still 1.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:hong@example.com"));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void scrollShowsGoToTopAndMovesBottomBar() {
		pageHeight(2000);
		// pageHeight gives 2000 px at scale 1, so end is the largest scroll: 2000 minus the view's
		// measured height.
		int end = 2000 - web.getMeasuredHeight();
		web.scrollTo(0, 40);
		// The go-to-top button is hidden at 40 px and shown at 60 px, so its threshold lies above
		// 40 and at most 60.
		assertEquals(View.GONE, shown(R.id.btn_gototop));
		web.scrollTo(0, 60);
		assertEquals(View.VISIBLE, shown(R.id.btn_gototop));
		assertEquals(View.VISIBLE, shown(R.id.bottom_bar));
		web.scrollTo(0, end);
		// The bottom bar hides at the end and shows again 100 px up. Both changes are posted, so
		// the looper is idled before each check.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, shown(R.id.bottom_bar));
		web.scrollTo(0, end - 100);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, shown(R.id.bottom_bar));
		activity.findViewById(R.id.btn_gototop).performClick();
		assertEquals(0, web.getScrollY());
		assertEquals(View.GONE, shown(R.id.btn_gototop));

		// The drawer button toggles: one click hides the back button and the next shows it again,
		// each after an idle.
		activity.findViewById(R.id.btn_drawer).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, shown(R.id.btn_goback));
		activity.findViewById(R.id.btn_drawer).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, shown(R.id.btn_goback));
	}

	@Test
	public void pageClosesScreenThroughJinterface() throws Exception {
		Object js = shadowOf(web).getJavascriptInterface("JINTERFACE");
		Method close = js.getClass().getMethod("closeWebView");
		// The bridge must carry @JavascriptInterface on closeWebView, or page script could not
		// call it.
		assertTrue(close.isAnnotationPresent(JavascriptInterface.class));
		// Lets the reflective call go through when the bridge's class is not public.
		close.setAccessible(true);
		close.invoke(js);
		// Runs anything closeWebView posted to the main looper before isFinishing is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	/** The page's laid-out height (Robolectric's WebView engine lays out no page), at scale 1. */
	private void pageHeight(final int height) {
		// The original engine is kept so the proxy can forward every other call to it.
		final Object engine = ReflectionHelpers.getField(web, "mProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
				new Class<?>[] { WebViewProvider.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						// Only getContentHeight and getScale are overridden; together they give a
						// page of height px times 1.
						if (m.getName().equals("getContentHeight"))
							return height;
						if (m.getName().equals("getScale"))
							return 1f;
						return m.invoke(engine, args);
					}
				}));
	}
}
