package com.ellanix.workon_tablet.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.util.StringUtil;
import com.ellanix.workon_tablet.util.Utils;

import java.io.IOException;

public class GCMHelper
{
	private static final String LOG_TAG = "GCMHelper";

	/**
	 * setContext must run before any other method, since all of them read these fields.
	 */
	private static Context mCtx;
	private static LauncherApplicationBase mLauncherApplication;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static void setContext(Context context, LauncherApplicationBase launcherApplication)
	{
		mCtx = context;
		mLauncherApplication = launcherApplication;
	}
	
	public static boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
		
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				try
				{
					// The cast requires mCtx to be an Activity; otherwise it throws and the catch
					// below only logs.
					GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)mCtx, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} 
				catch (NoClassDefFoundError e)
				{
					Log.i(LOG_TAG, "NoClassDefFoundError");
				} 
				catch (Exception e)
				{
					Log.i(LOG_TAG, "PLAY_SERVICES_RESOLUTION_REQUEST");
				}
			} 
			else
			{
				Log.i(LOG_TAG, "This device is not supported.");
			}
            // Recoverable and unsupported cases both return false, so callers cannot tell them
            // apart.
            return false;
        }
        return true;
	}
	
	/**
	 * Gets the current registration id for application on GCM service.
	 * <p>
	 * If result is empty, the registration id is not found.
	 */
	public static String getRegistrationId()
	{
		// An empty return means callers should treat the app as unregistered and register again.
		String registrationId = LoginInfo.getGCMRegId(mCtx);
		
		if (StringUtil.isEmptyOrNull(registrationId))
		{
			Log.i(LOG_TAG, "Registration not found.");
			return "";
		}
		
	    // Check if app was updated; if so, it must clear the registration id because the registration id is not guaranteed working with the new app version.
	    String savedAppVersion = LoginInfo.getAppVersion(mCtx);
	    String currentAppVersion = Utils.getAppVersion(mCtx);

		if (!savedAppVersion.equals(currentAppVersion))
		{
			Log.i(LOG_TAG, "App version changed.");
			return "";
    	}
		
		return registrationId;
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration id and the app versionCode in the application's
	 * shared preferences.
	 */
	public static void registerInBackground()
	{
		new GCMRegisterTask().execute();
	}
	
    private static class GCMRegisterTask extends AsyncTask<Void, Void, String>
    {
        String regId;
        GoogleCloudMessaging gcm;

        @Override
        protected String doInBackground(Void... params)
        {
            String msg = "";
            
            try
            {
                if (gcm == null)
                    gcm = GoogleCloudMessaging.getInstance(mCtx);

                // register performs a blocking network call, which is why it runs in
                // doInBackground.
                regId = gcm.register(mLauncherApplication.getGcmProjectId());
                msg = "Device registered, registration ID=" + regId;
                
                // Persist the regID - no need to register again.
                mLauncherApplication.saveGCMRegId(mCtx, regId);
                LoginInfo.setGCMRegId(mCtx, regId);
                // Saving the current version next to the id lets getRegistrationId return that id
                // until the app version changes.
                LoginInfo.setAppVersion(mCtx, Utils.getAppVersion(mCtx));
            }
            catch (IOException ex)
            {
                msg = "Error :" + ex.getMessage();
                ex.printStackTrace();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg)
        {
        	// The outcome is only logged; no caller is notified.
        	Log.d(LOG_TAG, msg);
        }
    }    
}
