// Stand-in for Play services' GoogleCloudMessaging (not served): registers without a network,
// the registration id is "<app package>:<sender ids joined by ','>".
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging
{
	private final Context mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		// A new object on each call; Play services returns one shared instance.
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0]))
			throw new IOException("INVALID_SENDER");
		return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
	}
}
