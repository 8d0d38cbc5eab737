// Stand-in for the carrier's USIM service app on the device (com.kt.ollehusimmanager, another package; not served):
// the service side of IOtaService and CardApi over a simulated USIM, and the Messenger answering OTA requests.
package com.kt.ollehusimmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.kt.ollehusimmanager.aidl.CardApiStub;
import com.kt.ollehusimmanager.aidl.IVerifyConnection;
import com.kt.ollehusimmanager.aidl.OtaServiceStub;
import com.kt.ollehusimmanager.rcvdata.OTAResultData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simulates the carrier's USIM service in memory. onBind hands out the OTA service, and its
 * registerClient passes the card API and the Messenger to the client's callback. The card API
 * tracks open logical channels per handle and the security domains that OTA message 258 creates or
 * deletes; message 513 answers with the fixed card identity. Each OTA request gets a 2000 reply
 * first, then either 5000 carrying the result followed by 1000, or 4000 with the error code as its
 * key.
 */
public class KTClientService extends Service {
	private static final String TAG = "KTClientService";

	// Result codes of the card calls; an OTA failure (4000) carries one as its "key".
	public static final long OK = 0;
	public static final long ERR_CHANNEL = 1; // no channel open for the handle, already open, or none free
	public static final long ERR_PARAM = 2;
	public static final long ERR_NOT_FOUND = 3;
	public static final long ERR_EXISTS = 4;

	// The simulated card.
	public static final String ICCID = "8982300000000000017";
	public static final String PHONE_NUMBER = "01012345678";
	public static final String CIN = "1000000001";
	public static final String CSN = "4B54000000000001";
	public static final String ISD_AID = "A000000151000000";
	private static final int MAX_CHANNELS = 3; // logical channels 1..3

	// Security domains created by OTA: AID (hex) -> its key.
	private final Map<String, String> sds = new HashMap<String, String>();
	// Open logical channels: handle (hex) -> channel number.
	private final Map<String, Integer> channels = new HashMap<String, Integer>();
	private final Set<IBinder> clients = new HashSet<IBinder>();

	private static String hex(final byte[] b) {
		if (b == null) return null;
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	private boolean onCard(final String aid) {
		return ISD_AID.equals(aid) || sds.containsKey(aid);
	}

	private static long fill(final String value, final byte[] responseData, final int[] responseDataLen) {
		final byte[] v = value.getBytes();
		if (responseData == null || responseData.length < v.length || responseDataLen == null
				|| responseDataLen.length < 1) return ERR_PARAM;
		System.arraycopy(v, 0, responseData, 0, v.length);
		responseDataLen[0] = v.length;
		return OK;
	}

	private final CardApiStub card = new CardApiStub() {
		@Override
		public long open(final byte[] handle, final byte[] dfName, final int[] channel) {
			if (handle == null || channel == null || channel.length < 1) return ERR_PARAM;
			if (channels.containsKey(hex(handle))) return ERR_CHANNEL;
			int n = 1;
			while (channels.containsValue(n)) n++;
			if (n > MAX_CHANNELS) return ERR_CHANNEL;
			if (dfName != null && dfName.length > 0 && !onCard(hex(dfName))) return ERR_NOT_FOUND;
			channels.put(hex(handle), n);
			channel[0] = n;
			return OK;
		}

		@Override
		public long close(final byte[] handle, final byte closeMode) {
			return channels.remove(hex(handle)) == null ? ERR_CHANNEL : OK;
		}

		@Override
		public long getHandle(final byte[] handle, final int[] channelUsed) {
			final Integer n = channels.get(hex(handle));
			if (n == null) return ERR_CHANNEL;
			if (channelUsed == null || channelUsed.length < 1) return ERR_PARAM;
			channelUsed[0] = n;
			return OK;
		}

		@Override
		public long select(final byte[] handle, final byte[] selMode, final String fileId, final byte[] selPtr,
				final int[] FCIDelflag, final byte[] FCIout) {
			if (!channels.containsKey(hex(handle))) return ERR_CHANNEL;
			// Selection by DF name (AID) only.
			if (selMode == null || selMode.length < 1 || selMode[0] != 0x04 || selPtr == null) return ERR_PARAM;
			if (!onCard(hex(selPtr))) return ERR_NOT_FOUND;
			// FCI template: 6F { 84 <AID> }
			final byte[] fci = new byte[selPtr.length + 4];
			fci[0] = 0x6F;
			fci[1] = (byte) (selPtr.length + 2);
			fci[2] = (byte) 0x84;
			fci[3] = (byte) selPtr.length;
			System.arraycopy(selPtr, 0, fci, 4, selPtr.length);
			if (FCIout == null || FCIout.length < fci.length || FCIDelflag == null || FCIDelflag.length < 1) return ERR_PARAM;
			System.arraycopy(fci, 0, FCIout, 0, fci.length);
			FCIDelflag[0] = 1;
			return OK;
		}

		@Override
		public long getCin(final byte[] handle, final byte[] responseData, final int[] responseDataLen) {
			return fill(CIN, responseData, responseDataLen);
		}

		@Override
		public long getCsn(final byte[] handle, final byte[] responseData, final int[] responseDataLen) {
			return fill(CSN, responseData, responseDataLen);
		}

		@Override
		public long getIccid(final byte[] handle, final byte[] responseData, final int[] responseDataLen) {
			return fill(ICCID, responseData, responseDataLen);
		}

		@Override
		public long getPhoneNumber(final byte[] handle, final byte[] responseData, final int[] responseDataLen) {
			return fill(PHONE_NUMBER, responseData, responseDataLen);
		}

		@Override
		public long transmit(final byte[] handle, final byte[] apdu, final int option, final byte[] responseData,
				final int[] responseDataLen) {
			// Unlike a real card, this stub never executes the APDU: any command of at least four
			// bytes on an open channel gets status word 9000 and no data.
			if (!channels.containsKey(hex(handle))) return ERR_CHANNEL;
			if (apdu == null || apdu.length < 4 || responseData == null || responseData.length < 2
					|| responseDataLen == null || responseDataLen.length < 1) return ERR_PARAM;
			// Status word 9000
			responseData[0] = (byte) 0x90;
			responseData[1] = 0x00;
			responseDataLen[0] = 2;
			return OK;
		}
	};

	// Every reply echoes the command in what and the request id in arg2; arg1 is the result kind.
	private static void reply(final Message req, final int kind, final Bundle b) {
		try {
			req.replyTo.send(Message.obtain(null, req.what, kind, req.arg2, b));
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
	}

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			final Bundle req = (Bundle) msg.obj;
			String result = null;
			long code = ERR_PARAM;
			if (req != null && msg.what == 513) {
				// USIM info
				result = "ICCID=" + ICCID + "&MSISDN=" + PHONE_NUMBER + "&CIN=" + CIN + "&CSN=" + CSN;
			} else if (req != null && msg.what == 258) {
				// SD create ("I") or delete ("D")
				final String aid = hex(req.getByteArray("aid"));
				final String key = req.getString("aidKey");
				final String type = req.getString("otaType");
				if (aid == null || aid.length() == 0 || key == null || key.length() == 0) {
					code = ERR_PARAM;
				} else if ("I".equals(type)) {
					if (onCard(aid)) code = ERR_EXISTS;
					else {
						sds.put(aid, key);
						result = aid;
					}
				} else if ("D".equals(type)) {
					if (!sds.containsKey(aid)) code = ERR_NOT_FOUND;
					else if (!key.equals(sds.get(aid))) code = ERR_PARAM;
					else {
						sds.remove(aid);
						result = aid;
					}
				}
			}
			reply(msg, 2000, null);
			final Bundle b = new Bundle();
			if (result != null) {
				b.putParcelable("data", new OTAResultData(result));
				reply(msg, 5000, b);
				reply(msg, 1000, null);
			} else {
				b.putString("key", String.valueOf(code));
				reply(msg, 4000, b);
			}
		}
	});

	private final OtaServiceStub service = new OtaServiceStub() {
		@Override
		public void registerClient(final String packageName, final String clientId, final boolean debug,
				final IVerifyConnection callback) throws RemoteException {
			clients.add(callback.asBinder());
			if (debug) Log.d(TAG, "client " + clientId + " of " + packageName);
			callback.onConnected(card, messenger.getBinder());
		}

		@Override
		public void unregisterClient(final IVerifyConnection callback) {
			clients.remove(callback.asBinder());
			// The last client leaving releases the open channels.
			if (clients.isEmpty()) channels.clear();
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		return service;
	}
}
