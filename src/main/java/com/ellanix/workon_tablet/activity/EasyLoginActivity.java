/*
 * Launches another app, named by package in the starting intent, once the user is logged in.
 * Without auto login it hands off to LoginActivity with request code 1000 and waits for the
 * result. With auto login it shows the service's icon, its name and the stored user id, plus a
 * button. Pressing the button repeats the login in the background with the stored credentials.
 * Success on either path starts the target package and closes this screen.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.model.ServiceItem;
import com.ellanix.workon_tablet.util.SecurityUtil;
import com.ellanix.workon_tablet.util.Utils;

public class EasyLoginActivity extends ActivityBase implements View.OnClickListener {
	private String mAppPackageName;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_easylogin);
		
		Bundle bundle = getIntent().getExtras();
		mAppPackageName = bundle.getString("app.package");
		// With no package extra, the method returns after setting the layout, so the button gets
		// no listener and nothing can be launched.
		if(mAppPackageName==null || mAppPackageName.isEmpty()) 
			return;
		
		if(!LoginInfo.isAutoLogin(this)) {
			startActivityForResult(new Intent(this, LoginActivity.class), 1000);
		}
		else {
			Button btn = (Button)findViewById(R.id.btn);
			btn.setOnClickListener(this);
			
			// If no service matches the package, the button is disabled and the icon and texts
			// keep their layout defaults.
			ServiceItem item = LoginInfo.Service.findItemByPackageName(this, mAppPackageName);
			ImageView appIcon = (ImageView)findViewById(R.id.appIcon);
			TextView svcName = (TextView)findViewById(R.id.svcName);
			TextView content = (TextView)findViewById(R.id.content);
			if(item!=null) {
				UrlImageViewHelper.setUrlDrawable(appIcon, item.iconUrl2(), 0);
				svcName.setText(item.serviceName(this));
				content.setText(mContext.getString(R.string.msg_service_start, item.serviceName(this)));
			}
			else {
				btn.setEnabled(false);
			}
			
			TextView idInfo = (TextView)findViewById(R.id.idInfo);
			idInfo.setText(LoginInfo.getUserId(this));
		}
	}

	@Override
	public void onClick(View v) {
		showProgress();
		new CheckLoginTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other outcome, such as a cancelled login, closes this screen without launching
		// anything.
		if(requestCode==1000 && resultCode==RESULT_OK) {
			Utils.startPackageIntent(mContext, getLauncherApplication(), mAppPackageName);
			finish();
		}
		else {
			finish();
		}
	}

	private class CheckLoginTask extends AsyncTask<Void, Void, Record> {
		@Override
		protected Record doInBackground(Void... arg) {
			String userId = LoginInfo.getUserId(mContext);
			String userPw = LoginInfo.getUserPw(mContext);
			// The password is stored encrypted and is decrypted only here, on the background
			// thread, just before the request.
			userPw = SecurityUtil.decrypt(userPw);
			return getLauncherApplication().requestLogin(mContext, userId, userPw);
		}
		
		@Override
		protected void onPostExecute(Record response) {
			// A null response means the request itself failed. An incomplete one shows the
			// server's "message" field. The progress shown in onClick is hidden in every case.
			if(response==null) {
				Alert(mContext.getString(R.string.login_failed_with_unknown_error));
			}
			else {
				if(response.isComplete()) {
					Utils.startPackageIntent(mContext, getLauncherApplication(), mAppPackageName);
					finish();
				}
				else {
					Alert(response.get("message"));
				}
			}
			hideProgress();
		}
	}
}
