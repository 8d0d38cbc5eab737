/*
 * Receives push messages from Google Cloud Messaging, shows each one as a system notification that
 * opens PushDialogActivity with the push data, and then tells the application's push listener.
 * Registration and unregistration are only logged. An error is logged and also shown to the user
 * as a fixed message in a short toast. Subclasses pass the sender ID through the constructor and
 * can override setNotification or getContentIntentByType to change how a push is shown or what it
 * opens.
 */
package com.ellanix.workon_tablet.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.activity.PushDialogActivity;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.model.PushRecord;
import com.ellanix.workon_tablet.model.RecordParcelable;
import com.ellanix.workon_tablet.util.Utils;

import java.util.Random;

public class GCMIntentServiceBase extends GCMBaseIntentService {
	public void setOnPushUpdateListener(OnPushUpdateListener onPushUpdateListener) {
		mOnPushUpdateListener = onPushUpdateListener;
	}

	protected OnPushUpdateListener mOnPushUpdateListener;
	/**
	 * Extra key under which getContentIntentByType stores the push, wrapped in a RecordParcelable.
	 */
	public static final String PUSH_DATA = "push_data";
	private static final String TAG = "GCMIntentService";

	public GCMIntentServiceBase(String senderId) {
		super(senderId);
	}

	private static PowerManager.WakeLock sWakeLock;
	private static final Object LOCK = GCMIntentServiceBase.class;
	public static String registrationId = "";
	protected static final String LOG_TAG = "GCMSvc";

	@Override
	protected void onError(Context context, String errorId) {
		Log.w(LOG_TAG, "GCMError: " + errorId);
		onGCMError("이용에 불편을 드려 죄송합니다. 구글 서버와 통신이 원할하지 않습니다. 동일한 오류가 반복되면 스마트폰의 구글 계정을 확인해 주세요.");
	}

	private void onGCMError(String errMsg) {
		Toast.makeText(getApplicationContext(), "구글서버오류: " + errMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if (!regId.equals("") || regId != null) {
			Log.d(LOG_TAG, "GCM registered: " + regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

		Log.w(LOG_TAG, "GCM unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The cast needs the app's Application class to be LauncherApplicationBase or a subclass,
		// or it throws ClassCastException.
		LauncherApplicationBase application = (LauncherApplicationBase) getApplication();

		PushRecord pushRecord = new PushRecord(intent);

		Log.d(TAG, "푸쉬왔음  " + pushRecord.getMessage());

		// The notification is posted before the listener is told. The listener comes from the
		// application, not from the mOnPushUpdateListener field.
		setNotification(context, intent, pushRecord);

		if (application.getOnPushUpdateListener() != null)
			application.getOnPushUpdateListener().onPushUpdate(0);
	}

	protected void setNotification(Context context, Intent intent, PushRecord pushRecord) {
		Random generator = new Random();
		// IDs fall in 0 to 999. A repeated ID makes notify replace the notification already shown
		// with that ID.
		int notiId = generator.nextInt(1000);

		// The request code is the notification's ID, so each notification opens with its own push.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notiId, getContentIntentByType(intent, pushRecord),
				PendingIntent.FLAG_UPDATE_CURRENT);

		Resources res = getResources();
		String text = res.getString(R.string.push_new_message);

		Notification notification = new Notification();

		// With no bitmap, the standard title and text layout is used. Otherwise a custom
		// notification_push layout carries the title and message.
		if (pushRecord.getBitmap() == null) {
			notification = new NotificationCompat.Builder(this).setContentTitle(pushRecord.getTitle())
					.setContentText(pushRecord.getMessage()).setSmallIcon(Utils.getAppIcon(context)).setTicker(text)
					.setAutoCancel(true).setContentIntent(contentIntent).build();
		} else {
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_push);
			contentView.setTextViewText(R.id.title, pushRecord.get("title"));
			contentView.setTextViewText(R.id.message, pushRecord.getMessage());

			// The builder here sets only the small icon. The content view, the tap intent and
			// auto-cancel are written straight into the built Notification's fields.
			notification = new NotificationCompat.Builder(this).setSmallIcon(Utils.getAppIcon(context)).build();
			notification.contentIntent = contentIntent;
			notification.contentView = contentView;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// Set Sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the same notiId is used for both notify and the PendingIntent request code, each
		// pair stays matched.
		notificationManager.notify(notiId, notification);
	}

	protected Intent getContentIntentByType(Intent intent, PushRecord pushRecord) {
		// PushRecord is wrapped in a RecordParcelable so that it can travel as an intent extra to
		// the dialog activity.
		Intent result = new Intent(this, PushDialogActivity.class);

		RecordParcelable recordParcelable = new RecordParcelable();
		recordParcelable.setData(pushRecord);
		result.putExtra(PUSH_DATA, recordParcelable);

		return result;

	}

	/**
	 * Callback type accepted by setOnPushUpdateListener and kept in mOnPushUpdateListener for
	 * subclasses.
	 */
	public interface OnPushUpdateListener {
		public void onPushUpdate();
	}
}
