package com.ellanix.workon_tablet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.model.Record;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

/** The host's part for runs and tests: the backend stand-in the app is pointed at, and a connected Wi-Fi network. */
public class Host {
	/**
	 * The app's endpoints are static fields, so every test points them at its own server's URL;
	 * the next test's call overwrites them.
	 */
	public static BackendServer startBackend() {
		BackendServer server = BackendServer.start();
		LauncherApplicationBase.CFG_REAL_SERVER = server.url() + "interface/";
		LauncherApplicationBase.ROOT_URL = server.url();
		LauncherApplicationBase.CFG_SITE_FINDER_URL = server.url() + "interface/getFieldInfo.php?search_text=";
		LauncherApplicationBase.CFG_GEO2_POSITION_SERVER = server.url() + "geo2/position";
		LauncherApplicationBase.CFG_MID_ISSUE_URL = "";
		return server;
	}

	public static void connectWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the per-type entry and the active network are set, so code asking either way sees a
		// connected Wi-Fi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** A member logs in as a login screen does: the backend's login.php answer goes to LoginInfo.saveLoginInfo. */
	public static Record login(String id, String pw, boolean autoLogin) {
		LauncherApplicationBase app = (LauncherApplicationBase) RuntimeEnvironment.getApplication();
		Record answer = app.requestLogin(app, id, pw);
		// The password and auto-login flag are added to the server's answer before saving, so the
		// stored login carries them.
		answer.put("USER_PW", pw);
		answer.put("AUTO_LOGIN", String.valueOf(autoLogin));
		LoginInfo.saveLoginInfo(app, answer);
		return answer;
	}

	/** Idles the main looper while a background thread works, up to 5 s. */
	static void until(Callable<Boolean> done) throws Exception {
		// 250 rounds of 20 ms give the 5 s bound. On timeout it returns without failing, so
		// callers assert afterwards.
		for (int i = 0; i < 250 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last idle runs whatever the background thread posted just before done turned true.
		ShadowLooper.idleMainLooper();
	}

	/** The n-th request to endpoint, waited for. */
	static Map<String, String> received(final BackendServer server, final String endpoint, final int n) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.received(endpoint).size() >= n;
			}
		});
		// until never fails by itself; this turns a timeout into a failure named by the endpoint.
		assertTrue(endpoint, server.received(endpoint).size() >= n);
		// n is 1-based: n = 1 is the first request.
		return server.received(endpoint).get(n - 1);
	}
}
