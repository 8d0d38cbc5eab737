/*
 * Exercises LocationService the way another app would start it: an intent with ACTION set to this
 * package, carrying base points as numbered latitude, longitude and radius extras, plus a default
 * radius, free-form extras, an update period and an expiry in seconds. After each start, one GPS
 * fix at 37.57, 126.978 is fed through the shadow LocationManager. The tests then read the
 * broadcasts the service sends back and check the per-point DISTANCE and TRANSITION extras, that a
 * second start replaces the first, and that expiry ends in a STOPPED broadcast and a stopped
 * service. setUp grants both location permissions and enables GPS before any service is built.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ellanix.location.helper.LocationHelper;
import com.ellanix.location.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	/**
	 * The action the service is resolved by; the reply broadcasts use it as their prefix, as in
	 * ACTION + ".UPDATE_LOCATION".
	 */
	private static final String ACTION = "kr.co.duoit.locationservice";
	private BackendServer server;
	private Application app;
	private LocationManager lm;
	/**
	 * Set by start(Intent) and destroyed in tearDown, so every test must start the service first.
	 */
	private ServiceController<LocationService> service;

	@Before
	public void setUp() {
		server = Host.startBackend();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		service.destroy();
		server.stop();
	}

	// Another app's start: two base points (the first with its own radius, over the default), a short period.
	private void start(String expire) {
		// The expiry is passed as text, like the other extras; tests that wait for expiry use "1".
		start(request("2").putExtra("expire_second", expire));
	}

	// Base point 1 and point n (37.6, 127.1, radius 100).
	private Intent request(String n) {
		// Point 1, at 37.5665, 126.978 with radius 1000, contains the fix at 37.57, which is about
		// 0.0035 degrees of latitude, or roughly 390 m, away. Point n, at 37.6, 127.1 with radius
		// 100, lies kilometres from the fix.
		return new Intent(ACTION).setPackage(app.getPackageName()).putExtra("radius", "50").putExtra("extras", "job=14")
				.putExtra("latitude1", "37.5665").putExtra("longitude1", "126.978").putExtra("radius1", "1000")
				.putExtra("latitude" + n, "37.6").putExtra("longitude" + n, "127.1").putExtra("radius" + n, "100")
				.putExtra("update_period", "100");
	}

	private void start(Intent i) {
		// Checks that the manifest resolves this action and package to LocationService before the
		// service is built directly.
		assertEquals(LocationService.class.getName(), app.getPackageManager().resolveService(i, 0).serviceInfo.name);
		// Calls create and then startCommand with flags 0 and startId 1; fix() immediately feeds
		// the first location.
		service = Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1);
		fix();
	}

	private void fix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.57);
		fix.setLongitude(126.978);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	private Intent broadcast(String action) throws InterruptedException {
		// Polls up to 150 times at 20 ms, about 3 s, idling the main looper on each pass so posted
		// broadcasts get recorded. It returns the first recorded intent with the given action.
		for (int i = 0; i < 150; i++) {
			ShadowLooper.idleMainLooper();
			for (Intent b : shadowOf(app).getBroadcastIntents())
				if (b.getAction().equals(action))
					return b;
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void fixIsBroadcastWithDistancesAndTransitions() throws Exception {
		start("0");
		Intent b = broadcast(ACTION + ".UPDATE_LOCATION");
		assertEquals("37.57", b.getStringExtra("LATITUDE"));
		assertEquals("job=14", b.getStringExtra("EXTRAS"));
		float[] d = new float[1];
		// Computes the expected distance to point 1 with the platform formula; the broadcast's
		// text value must match it within 1 m.
		Location.distanceBetween(37.5665f, 126.978f, 37.57, 126.978, d);
		assertEquals(d[0], Float.parseFloat(b.getStringExtra("DISTANCE1")), 1);
		assertTrue(Float.parseFloat(b.getStringExtra("DISTANCE2")) > 100);
		// Radius 1000 reaches the fix about 390 m away, so point 1 is entered; radius 100 does
		// not, so point 2 is exited.
		assertEquals(LocationHelper.TRANSITION_ENTER, b.getIntExtra("TRANSITION1", 0));
		assertEquals(LocationHelper.TRANSITION_EXIT, b.getIntExtra("TRANSITION2", 0));
		assertEquals("위치 안에 진입하였습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBlankBasePointKeepsTheNumberingOfTheNextOne() throws Exception {
		// With point 2 blank and point 3 set, the broadcast carries DISTANCE1 and DISTANCE3 but no
		// DISTANCE2, so points after a blank keep their own numbers.
		start(request("3").putExtra("latitude2", "").putExtra("longitude2", "").putExtra("expire_second", "0"));
		Intent b = broadcast(ACTION + ".UPDATE_LOCATION");
		assertTrue(b.hasExtra("DISTANCE1"));
		assertEquals(null, b.getStringExtra("DISTANCE2"));
		assertTrue(Float.parseFloat(b.getStringExtra("DISTANCE3")) > 100);
		assertEquals(LocationHelper.TRANSITION_EXIT, b.getIntExtra("TRANSITION3", 0));
	}

	// Another start of the running service: its points, listeners and expiry replace the first's.
	@Test
	public void aSecondStartReplacesTheFirst() throws Exception {
		start("1");
		// Restarts the same controller with startId 2, point 3 and expiry 0, whereas the first
		// start had expiry 1 and point 2.
		service.withIntent(request("3").putExtra("expire_second", "0")).startCommand(0, 2);
		// Drops the first start's broadcasts, so the UPDATE_LOCATION found next comes from the new
		// fix.
		shadowOf(app).clearBroadcastIntents();
		fix();
		Intent b = broadcast(ACTION + ".UPDATE_LOCATION");
		assertEquals(null, b.getStringExtra("DISTANCE2"));
		assertTrue(b.hasExtra("DISTANCE3"));
		assertEquals(3, shadowOf(lm).getLocationUpdateListeners().size());
		// Waits past the first start's one-second expiry. Every broadcast must still be
		// UPDATE_LOCATION, meaning the replaced expiry sent no STOPPED.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			assertEquals(ACTION + ".UPDATE_LOCATION", sent.getAction());
	}

	@Test
	public void expiryStopsTheServiceAndBroadcastsStopped() throws Exception {
		start("1");
		broadcast(ACTION + ".UPDATE_LOCATION");
		// broadcast() scans every recorded intent, so STOPPED is found whether it was sent before
		// or during polling; it carries the last fix.
		Intent b = broadcast(ACTION + ".STOPPED");
		assertEquals("37.57", b.getStringExtra("LATITUDE"));
		assertEquals("126.978", b.getStringExtra("LONGITUDE"));
		// The service stopping itself is recorded as a stopped-service intent, which
		// resolveService maps back to LocationService.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(LocationService.class.getName(), app.getPackageManager().resolveService(stopped, 0).serviceInfo.name);
		// the Timer thread records the broadcast before the host posts its delivery to the main looper
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return "서비스가 중지되었습니다.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("서비스가 중지되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
