/*
 * Starts the backend and Wi-Fi through Host, then asks the package manager for the launch intent,
 * so the activity built is whatever the manifest declares as launcher. setup() runs it through
 * create, start and resume, and idling the main looper runs the work it posted before the window
 * is read. print then walks the decor view depth-first and prints each visible text view, and the
 * server is stopped at the end.
 */
package com.ellanix.workon_tablet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

/** Starts the app as Android does (the manifest's Application and launcher activity) and prints its first screen. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		BackendServer server = Host.startBackend();
		Host.connectWifi();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== backend stand-in: " + server.url());
		System.out.println("== first screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View v) {
		// A view that is not VISIBLE also hides its subtree, so returning here skips its children
		// too. An empty TextView prints its hint in brackets: a field with hint Name prints
		// [Name], and a null hint prints [null].
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("   " + v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
