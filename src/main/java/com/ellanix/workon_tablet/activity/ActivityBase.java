/*
 * Base activity for the app's screens. It keeps the application object and a context, and offers
 * shared helpers: one reusable progress dialog, OK/Cancel dialogs built with CustomDialog, toasts,
 * screen brightness, a Wi-Fi check and login/logout navigation. Subclasses must call
 * super.onCreate first so that mLauncherApplication is set before any helper that forwards to it
 * runs. Logout clears login state through LoginInfo before goLogin restarts the task at the login
 * screen.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.IntentCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.widget.CustomDialog;
import com.ellanix.workon_tablet.widget.SimpleProgressDialog;

public class ActivityBase extends FragmentActivity {
	protected LauncherApplicationBase mLauncherApplication;
	protected Context mContext;
	/**
	 * Created by the first showProgress call and reused after that. The setters below use it
	 * directly, so showProgress must run before any of them.
	 */
	protected SimpleProgressDialog mProgressDlg;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLauncherApplication = (LauncherApplicationBase) getApplication();
		mContext = this;
	}
	
	public LauncherApplicationBase getLauncherApplication() {
		return mLauncherApplication;
	}

	public String getLauncherOption(String key) {
		return mLauncherApplication.getOption(key);
	}

	public String aesEncrypt(String str) {
		return mLauncherApplication.aesEncrypt(str);
	}

	public String aesDecrypt(String str) {
		return mLauncherApplication.aesDecrypt(str);
	}

	public void showProgress(){
		showProgress(null);
	}

	/**
	 * The message only takes effect when the dialog is first created. Later calls reshow the
	 * existing dialog without passing the new message.
	 */
	public void showProgress(String message){
		if(mProgressDlg == null)
			mProgressDlg = SimpleProgressDialog.show(this, message);
		else
			mProgressDlg.show();
	}

	public void hideProgress(){
		if(mProgressDlg != null)
			mProgressDlg.dismiss();
	}

	public void setProgressMax(int max){
        mProgressDlg.setMax(max);
	}

	public  void setProgressPos(int pos){
		mProgressDlg.setProgress(pos);
	}

    public  void setProgressMessage(String msg){
        mProgressDlg.setMessage(msg);
    }

	public void goLogin() {
		// makeRestartActivityTask builds an intent that clears the current task and makes the
		// login activity its root, so back navigation cannot return here. finish closes this
		// screen as well.
		startActivity(IntentCompat.makeRestartActivityTask(mLauncherApplication.getLoginActivityIntent(getApplicationContext()).getComponent()));
		finish();
	}
	
	public void goLogout() {
		// Login state is cleared before navigating, so the login screen starts logged out.
		LoginInfo.doLogout(mContext);

		goLogin();
	}
	
	public void askLogin() {
		// OK goes to the login screen. Cancel closes the dialog and finishes this activity.
		Confirm(R.string.msg_login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goLogin();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
	}
	
	public void askLogout() {
		Confirm(R.string.msg_logout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goLogout();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Every Alert and Confirm variant returns the constant 1 whichever button is pressed later.
	 * The dialog is shown without blocking the caller.
	 */
	public int Alert(int resId) {
		return Alert(getResources().getString(resId));
	}
	
	public int Alert(String msg) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.app_name )
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
				});
		CustomDialog diag = builder.create();
		diag.show();
		return 1;
	}

	public int Alert(String msg, final String code) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.app_name )
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// For code "96", OK finishes this activity and then logs out through
						// goLogout. Any other code only closes the dialog. code must be non-null,
						// or equals throws when the button is pressed.
						if(code.equals("96")){
							finish();
							goLogout();
						}
						dialog.cancel();
					}
				});
		CustomDialog diag = builder.create();
		diag.show();
		return 1;
	}

	public int Confirm(String msg, DialogInterface.OnClickListener okListener) {
		return Confirm(msg, okListener, null);
	}

	public int Confirm(int resId, DialogInterface.OnClickListener okListener) {
		return Confirm(getResources().getString(resId), okListener, null);
	}

	public int Confirm(int resId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return Confirm(getResources().getString(resId), okListener, cancelListener);
	}

	public int Confirm(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, okListener);
		// When no cancel listener is given, Cancel only closes the dialog.
		if(cancelListener != null)
			builder.setNegativeButton(R.string.cancel, cancelListener);
		else
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
					dialog.cancel();
				}
			});

		CustomDialog diag = builder.create();
		diag.show();
		return  1;
	}

	public void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId){
		showToast(getString(resId));
	}

	/**
	 * Applies only to this window. WindowManager takes 0 to 1, or a negative value to follow the
	 * system setting.
	 */
	public void setScreenBright(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}

	public boolean isNetworkConnect(){
		// Only Wi-Fi is checked, so a mobile data connection alone gives false. The network must
		// be both available and connected or connecting.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean wifiAvailable = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
		boolean wifiConnected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

		return wifiAvailable && wifiConnected;
	}

}
