/*
 * Handles an NFC tag intent: after the GPS and Wi-Fi option checks and a 200 ms delay, it reads
 * the tag UID and three text records from the first NDEF message. Once the user is logged in with
 * a valid MID, the trimmed text is passed to doProcess. Any exception while parsing is printed and
 * closes the activity.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LoginInfo;

public class NFCReadActivity extends TagReadActivityBase {

	private static final String LOG_TAG = "NFCTagRead";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tag type is set before the base onCreate runs and set again in resolveIntent.
		TAG_TYPE = "N";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_simple_progress);
		LoginInfo.setLauncherApplication(getLauncherApplication());

		// The Wi-Fi check runs only when the GPS check passes; if either one fails, the activity
		// closes at once.
		if (checkGpsOption() && checkWiFiOption()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						resolveIntent(getIntent());
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				}
			}, 200);
		} else {
			finish();
		}
	}

	@Override
	protected boolean hasGpsCheckOption() {
		return getLauncherOption("main_use_gpson_nfc").equals("true");
	}

	@Override
	protected boolean hasWifiCheckOption() {
		return getLauncherOption("main_use_wifion_nfc").equals("true");
	}

	protected void resolveIntent(Intent intent) throws Exception {
		TAG_TYPE = "N";

		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// A missing tag, fewer than three records or a payload with no 's' all throw here or
		// below, and the catch in onCreate then closes the activity.
		mTagUid = bytesToHexString(tag.getId());
		if (rawMsgs != null) {
			NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				msgs[i] = ((NdefMessage) rawMsgs[i]);
			}

			NdefMessage msg = msgs[0];
			NdefRecord domainRecord = msg.getRecords()[0];
			String domain = new String(domainRecord.getPayload(), "utf-8");
			NdefRecord typeRecord = msg.getRecords()[1];
			String type = new String(typeRecord.getPayload(), "utf-8");
			NdefRecord dataRecord = msg.getRecords()[2];// index가 2인건 데이터가 들어있기 때문에 2로 되어
														// 있다.
			String tagText = new String(dataRecord.getPayload(), "utf-8");

			// Keeps the text from its first 's' onward. Example: "xxs123456789 " becomes
			// "s123456789" after trimming, whose length 10 passes the check below.
			tagText = tagText.substring(tagText.indexOf('s'));

			tagText = tagText.trim();

			if (!LoginInfo.isLogin(this)) {
				askLogin();
				showToast(String.format(getString(R.string.tag_login_required), getString(R.string.app_name)));
			} else {
				if (!LoginInfo.isValidMID(getApplicationContext())) {
					showToast(R.string.msg_mid_required_for_tag);
					finish();
					return;
				}

				// Payloads of 9 characters or fewer are ignored without any message, and the
				// activity closes.
				if (tagText != null & tagText.length() > 9) {
					doProcess(tagText);
				} else {
					finish();
				}
			}

		} else {

			showToast(getString(R.string.tag_empty_nfc));
			finish();

		}
	}

}
