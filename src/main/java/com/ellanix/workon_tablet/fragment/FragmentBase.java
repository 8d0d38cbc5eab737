/*
 * Base fragment that gives menu screens shared helpers for toasts, a progress dialog, alert and
 * confirm dialogs, and handling of a tapped service menu. onActivityCreated caches the application
 * and the activity as context, and the helpers use that cached context, so they only work after
 * that callback has run. onMenuClick opens the item as an installed app, a WebView or an external
 * browser, and then logs the tap on a background task.
 */
package com.ellanix.workon_tablet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.adapter.MenuAdapter;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.util.Utils;
import com.ellanix.workon_tablet.widget.CustomDialog;
import com.ellanix.workon_tablet.widget.SimpleProgressDialog;

public class FragmentBase extends Fragment implements MenuAdapter.OnMenuClickListener {

	protected SimpleProgressDialog mProgressDlg;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		if(activity != null) {
			// The cast assumes the hosting application is a LauncherApplicationBase.
			// getLauncherApplication returns null until this field is set.
			mLauncherApplication = (LauncherApplicationBase)activity.getApplication();
			mContext = activity;
		}
	}

	public LauncherApplicationBase getLauncherApplication() {
		return mLauncherApplication;
	}
	
	public String getLauncherOption(String key) {
		return mLauncherApplication.getOption(key);
	}

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int stringId) {
		showToast(getString(stringId));
	}

	public void showProgress() {
		// The dialog is created on the first call and reused afterwards. hideProgress only
		// dismisses it, so it can be shown again.
		if(mProgressDlg==null) {
			mProgressDlg = SimpleProgressDialog.show(mContext);
		} else {
			mProgressDlg.show();
		}
	}

	public void hideProgress() {
		if(mProgressDlg!=null)
			mProgressDlg.dismiss();
	}

	public int Alert(int resId) {
		return Alert(getResources().getString(resId));
	}

	public int Alert(String message) {

		CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
		dialog.setTitle(R.string.app_name)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {           
				dialog.cancel();
			}
		});
		dialog.create().show();

		// Alert and Confirm both return 1 on every call, and the value carries no result from the
		// dialog.
		return 1;
	}

	public int Confirm(int resId, DialogInterface.OnClickListener eventOk) {
		return Confirm(resId, eventOk, null);
	}

	public int Confirm(int resId, DialogInterface.OnClickListener eventOk, DialogInterface.OnClickListener eventCancel) {
		return Confirm(getResources().getString(resId), eventOk, eventCancel);
	}

	public int Confirm(String message, DialogInterface.OnClickListener eventOk, DialogInterface.OnClickListener eventCancel) {

		CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
		dialog.setTitle(R.string.app_name)
		.setMessage(message)
		.setPositiveButton(R.string.ok, eventOk);
		// When no cancel listener is given, the negative button still closes the dialog by
		// cancelling it.
		if(eventCancel != null) {
			dialog.setNegativeButton(R.string.cancel, eventCancel);
		} else {
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {           
					dialog.cancel();
				}
			});
		}

		dialog.create().show();

		return 1;
	}


	@Override
	public void onMenuClick(final ServiceItem item) {
		String menuType = item.contentType();
		if(menuType.equals(ServiceItem.CONTENT_TYPE_APP)) {	//APP: FW 설치형 
			// An app item is launched by its package when isAvailableApp reports it present.
			// Otherwise the user must confirm before installPackage receives the content url and
			// the store url.
			if(item.isAvailableApp(mContext)) {
				Utils.startPackageIntent( mContext, getLauncherApplication(), item.contentUrl());
			} else {
				final String message = mContext.getString( R.string.msg_app_download, item.serviceName(mContext) ); 
				Confirm( message, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Utils.installPackage( mContext, item.contentUrl(), item.appStoreUrl() );
					}
				}, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			}
		} else if(menuType.equals(ServiceItem.CONTENT_TYPE_WEBVIEW)) {	//APP: WebView 
			Utils.startWebView( mContext, getLauncherApplication(), item.contentUrl() );
		} else if(menuType.equals(ServiceItem.CONTENT_TYPE_EXTWEB)) {	//APP: 웹브라우져
			Utils.startWebBrowser( mContext, item.contentUrl() );
		}

		// The usage log is built and sent after every branch. A tap is therefore logged even when
		// the user declines the install or the content type matches none of the three.
		Record itemInfo = new Record();
		itemInfo.put("user_id", 		LoginInfo.getUserId(mContext) ); 
		itemInfo.put("user_type", 		LoginInfo.getUserType(mContext) ); 
		itemInfo.put("service_code", 	item.serviceCode());
		itemInfo.put("device",			LauncherApplicationBase.DEVICE_TYPE_ANDROID);
		itemInfo.put("dev_info",		Build.VERSION.RELEASE);
		itemInfo.put("dev_model",		Build.MODEL);
		itemInfo.put("phone_no",		Utils.getPhoneNumber(mContext));

		new SaveMenuLogTask().execute(itemInfo);
	}

	protected LauncherApplicationBase mLauncherApplication;
	protected Context mContext;

	private class SaveMenuLogTask extends AsyncTask<Record, Void, Record> {
		@Override
		protected Record doInBackground(Record... params) {
			// Runs off the main thread, and the returned record is ignored because onPostExecute
			// is empty.
			return getLauncherApplication().saveMenuLog( mContext, params[0]);
		}
		@Override
		protected void onPostExecute(Record result) {
		}
	}
}
