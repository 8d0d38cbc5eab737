/*
 * Keeps a push registration id in a private preferences file and asks the C2DM registration
 * service for a new one. getId and setId use one name for both the file and the key. requestNewId
 * only sends the request and stores no id itself.
 */
package com.ellanix.workon_tablet.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellanix.workon_tablet.application.LauncherApplicationBase;

public class PushRegistrationIdManager {
	
	private static String REGISTRATION_ID_NAME = "RegistrationID";
	
	public static String getId(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(REGISTRATION_ID_NAME, Context.MODE_PRIVATE);
		return pref.getString(REGISTRATION_ID_NAME, "");
	}
	
	public static void setId(Context context, String id)
	{
		SharedPreferences pref = context.getSharedPreferences(REGISTRATION_ID_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(REGISTRATION_ID_NAME, id);
		editor.commit();
	}
	
	public static boolean isExists(Context context)
	{
		String id = getId(context);
		// An empty string is also getId's default, so an id that was never set and an id stored as
		// "" both count as absent.
		if(!id.equals("")) return true;
		else return false;
	}
	
	public static void requestNewId(Context context)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Setting the package limits this service intent to the Google services framework.
		intent.setPackage("com.google.android.gsf");
		// The "app" extra carries a PendingIntent that identifies the calling package to the
		// registration service.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		Log.d("test","requestNewId senderID = " + LauncherApplicationBase.GCM_PROJECT_ID);
		intent.putExtra("sender", LauncherApplicationBase.GCM_PROJECT_ID);
		context.startService(intent);
	}

}
