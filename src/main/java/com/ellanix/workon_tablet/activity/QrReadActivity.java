/*
 * Runs a QR tag read. onCreate applies the optional GPS and Wi-Fi checks and then opens the
 * scanner in QR mode. The scanned text reaches doProcess only when the user is logged in. A
 * cancelled scan, a failed check and a bad tag all end the activity.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.client.android.CaptureActivity;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LoginInfo;

/**
 * QR 태그 실행: 스캐너로 읽은 태그 텍스트(sid=..:tid=..)를 doProcess로 넘긴다.
 */
public class QrReadActivity extends TagReadActivityBase {

	private static final int REQUEST_QRCODE = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class
		// initializes.
		TAG_TYPE = "Q";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_simple_progress);
		LoginInfo.setLauncherApplication(getLauncherApplication());

		// If either check fails, the activity ends without scanning.
		if (checkGpsOption() && checkWiFiOption()) {
			Intent i = new Intent(this, CaptureActivity.class);
			i.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(i, REQUEST_QRCODE);
		} else {
			finish();
		}
	}

	@Override
	protected boolean hasGpsCheckOption() {
		// The check applies only when the launcher option is exactly "true"; any other value turns
		// it off.
		return getLauncherOption("main_use_gpson_qr").equals("true");
	}

	@Override
	protected boolean hasWifiCheckOption() {
		return getLauncherOption("main_use_wifion_qr").equals("true");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_QRCODE)
			return;

		if (resultCode == RESULT_OK && data != null) {
			// When the user is not logged in, the activity asks for a login and shows a toast, but
			// it does not finish.
			if (!LoginInfo.isLogin(this)) {
				askLogin();
				showToast(String.format(getString(R.string.tag_login_required), getString(R.string.app_name)));
				return;
			}
			try {
				// Any exception thrown while processing the scanned text is treated as an invalid
				// tag.
				doProcess(data.getStringExtra("SCAN_RESULT"));
			} catch (Exception e) {
				// 올바르지 않은 태그 텍스트
				e.printStackTrace();
				finish();
			}
		} else {
			// 스캔 취소
			finish();
		}
	}
}
