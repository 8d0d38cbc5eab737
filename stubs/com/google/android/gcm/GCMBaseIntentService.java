// Stand-in for the GCM client library's GCMBaseIntentService (not served): hands the C2DM
// REGISTRATION and RECEIVE intents to the subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService
{
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (regId != null)
				onRegistered(this, regId);
			else if (unregistered != null)
				onUnregistered(this, unregistered);
			else if (error != null)
				onError(this, error);
		} else if (ACTION_RECEIVE.equals(action)) {
			// Every RECEIVE intent goes to onMessage here, whereas the GCM library sends a message
			// of type deleted_messages to onDeletedMessages instead.
			onMessage(this, intent);
		}
	}
}
