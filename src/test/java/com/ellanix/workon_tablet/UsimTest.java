/*
 * Exercises UsimLib against the client service, run in the same process. setUp creates
 * KTClientService, registers the binder from its onBind for its component name and lists it among
 * running services, so bindService and a running-service lookup both find it. Call connect before
 * any card call; it idles the main looper so the connection callback lands in told. Asynchronous
 * results arrive as Messages on the main looper and are recorded in handled. The last test skips
 * UsimLib and wraps the service binder so that every call goes through the AIDL proxies and Parcel
 * marshalling.
 */
package com.ellanix.workon_tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.kt.ollehusimmanager.KTClientService;
import com.kt.ollehusimmanager.aidl.CardApi;
import com.kt.ollehusimmanager.aidl.CardApiStub;
import com.kt.ollehusimmanager.aidl.OtaServiceStub;
import com.kt.ollehusimmanager.aidl.VerifyConnectionStub;
import com.kt.ollehusimmanager.otaclient.UFinConnection;
import com.kt.ollehusimmanager.otaclient.UsimLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UsimTest {
	/**
	 * Passed as the card handle and as the id to open and select; of ISD, only its first byte 0xA0
	 * is checked, at fci[4].
	 */
	private static final byte[] HANDLE = {0x01};
	private static final byte[] ISD = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00};
	private BackendServer server;
	private Application app;
	private IBinder serviceBinder;
	private final List<String> told = new ArrayList<String>();
	private final List<Object> handled = new ArrayList<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Records what, then obj when it is not null. A GetUsimInfo reply of PROGRESS, DATA
			// with its string, then SUCCESS therefore makes four entries.
			handled.add(msg.what);
			if (msg.obj != null) handled.add(msg.obj);
		}
	};
	private final UFinConnection connection = new UFinConnection() {
		public void onServiceConnected() {
			told.add("connected");
		}

		public void onServiceConnectFail(String errorCode) {
			told.add("fail " + errorCode);
		}
	};

	@Before
	public void setUp() {
		server = Host.startBackend();
		app = RuntimeEnvironment.getApplication();
		ComponentName kt = new ComponentName("com.kt.ollehusimmanager", "com.kt.ollehusimmanager.KTClientService");
		// onBind gets an intent carrying the service's component, and the binder it returns is
		// what bindService to that component will deliver.
		serviceBinder = Robolectric.buildService(KTClientService.class).create().get().onBind(new Intent().setComponent(kt));
		shadowOf(app).setComponentNameAndServiceForBindService(kt, serviceBinder);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = kt;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private UsimLib connect() {
		UsimLib lib = new UsimLib();
		lib.UFIN_Initialize(app, "workon", false, connection);
		// The bind callback is posted to the main looper; without this idle, told would still be
		// empty.
		ShadowLooper.idleMainLooper();
		return lib;
	}

	@Test
	public void initializeConnectsThenCardAndUsimInfoAnswer() {
		UsimLib lib = connect();
		assertEquals("[connected]", told.toString());

		byte[] data = new byte[32];
		int[] len = new int[1];
		// Returns 0, fills data and writes the byte count into len[0], so the ICCID is read back
		// from exactly that many bytes.
		assertEquals(0, lib.UFIN_GetICCID(HANDLE, data, len));
		assertEquals(KTClientService.ICCID, new String(data, 0, len[0]));

		lib.UFIN_GetUsimInfo(HANDLE, handler);
		ShadowLooper.idleMainLooper();
		assertEquals(4, handled.size());
		assertEquals(UsimLib.CLIENT_PROGRESS_MESSAGE, handled.get(0));
		assertEquals(UsimLib.CLIENT_DATA, handled.get(1));
		assertTrue(((String) handled.get(2)).contains("ICCID=" + KTClientService.ICCID));
		assertEquals(UsimLib.CLIENT_SUCCESS, handled.get(3));
	}

	// Two requests pending at once: each Handler gets the results of its own.
	@Test
	public void eachRequestAnswersItsOwnHandler() {
		UsimLib lib = connect();
		final List<Object> first = new ArrayList<Object>();
		lib.UFIN_GetUsimInfo(HANDLE, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				first.add(msg.what);
			}
		});
		lib.UFIN_GetUsimInfo(HANDLE, handler);
		ShadowLooper.idleMainLooper();
		// first records only what, so it has three entries, while handled still has its own four.
		// Eight entries in either list would mean replies went to the wrong handler.
		assertEquals("[" + UsimLib.CLIENT_PROGRESS_MESSAGE + ", " + UsimLib.CLIENT_DATA + ", " + UsimLib.CLIENT_SUCCESS + "]", first.toString());
		assertEquals(4, handled.size());
	}

	@Test
	public void selectApduIsRefusedBeforeTheCard() {
		UsimLib lib = connect();
		assertEquals(0, lib.UFIN_Open(HANDLE, ISD, new int[1]));
		byte[] data = new byte[4];
		int[] len = new int[1];
		// The first command gets 2 and no data even though the channel opened; the second, sent
		// afterwards, gets 0 and the bytes 90 00 in data.
		assertEquals(2, lib.UFIN_Transmit(HANDLE, new byte[] {0x00, (byte) 0xA4, 0x04, 0x00}, 0, data, len));
		assertEquals(0, len[0]);
		assertEquals(0, lib.UFIN_Transmit(HANDLE, new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}, 0, data, len));
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, new byte[] {data[0], data[1]});
	}

	@Test
	public void callsBeforeConnectingGive7007() {
		UsimLib lib = new UsimLib();
		// Without UFIN_Initialize the synchronous calls return 7007, and the asynchronous one
		// posts CLIENT_FAIL with 7007 as obj, which makes two entries.
		assertEquals(7007, lib.UFIN_GetICCID(HANDLE, new byte[32], new int[1]));
		assertEquals(7007, lib.UFIN_Transmit(HANDLE, new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}, 0, new byte[4], new int[1]));
		lib.UFIN_GetUsimInfo(HANDLE, handler);
		ShadowLooper.idleMainLooper();
		assertEquals("[" + UsimLib.CLIENT_FAIL + ", 7007]", handled.toString());
	}

	// A binder of another process: no local interface, calls only through transact.
	private static IBinder remote(final IBinder target) {
		// No interface is attached, so queryLocalInterface gives null and each asInterface below
		// returns a proxy that marshals calls into Parcels.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void cardCallThroughProxyCopiesOutArraysBack() throws RemoteException {
		final IBinder[] api = new IBinder[1];
		// onConnected has to run inside registerClient, since api[0] is read on the next line with
		// no looper idle in between.
		OtaServiceStub.asInterface(remote(serviceBinder)).registerClient(app.getPackageName(), "workon", false, new VerifyConnectionStub() {
			public void onConnected(IBinder a, IBinder sid) {
				api[0] = a;
			}

			public void onConnectFailed(IBinder a, IBinder sid, String errorcode) {
			}

			public void onConnectError(String errorcode) {
			}
		});
		CardApi card = CardApiStub.asInterface(remote(api[0]));
		// A distinct proxy object, not the service's own binder, proves the card calls go through
		// transact.
		assertNotSame(api[0], card);
		int[] channel = new int[1];
		// open with a null id still gives channel 1 through the int[] out parameter, which reaches
		// the caller only if the proxy reads it back from the reply.
		assertEquals(0, card.open(HANDLE, null, channel));
		assertEquals(1, channel[0]);
		int[] flag = new int[1];
		// fci is ISD.length + 4 = 12 bytes. The service writes 0x6F at index 0 and ISD's first
		// byte at index 4, so both checks prove the byte array came back through the parcel.
		byte[] fci = new byte[ISD.length + 4];
		assertEquals(0, card.select(HANDLE, new byte[] {0x04}, "", ISD, flag, fci));
		assertEquals(1, flag[0]);
		assertEquals(0x6F, fci[0]);
		assertEquals((byte) 0xA0, fci[4]);
	}
}
