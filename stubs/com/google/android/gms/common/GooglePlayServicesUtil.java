// Stand-in for Play services' GooglePlayServicesUtil (not served): Play services are there on this host.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Always SUCCESS; Play services checks what is installed on the device.
		return ConnectionResult.SUCCESS;
	}

	// Any other code asks the user to install or update Play services.
	public static boolean isUserRecoverableError(int errorCode)
	{
		return errorCode != ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play 서비스를 설치하거나 업데이트해 주세요. (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
