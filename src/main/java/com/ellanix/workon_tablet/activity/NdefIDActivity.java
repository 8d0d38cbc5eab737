/*
 * Shows the mobile ID passed in the intent and, when the device has NFC, offers the same text to a
 * reader as a single NDEF text record pushed from this activity.
 */
package com.ellanix.workon_tablet.activity;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;

/**
 * 모바일 ID 코드를 보여주고, NFC가 있는 기기에서는 NDEF 텍스트 레코드로 리더기에 제공한다.
 */
public class NdefIDActivity extends ActivityBase {
	private static final String EXTRA_MOBILE_ID = "com.ellanix.workon_tablet.mobileID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ndefid);

		String code = getIntent().getStringExtra(EXTRA_MOBILE_ID);
		((TextView) findViewById(R.id.tv_ndef_code)).setText(code);

		// getDefaultAdapter returns null on devices without NFC; those devices only display the
		// code, and the guide text is not changed.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			// A null language makes createTextRecord use the device locale's language code.
			NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createTextRecord(null, code) });
			nfcAdapter.setNdefPushMessage(message, this);
			((TextView) findViewById(R.id.tv_ndef_guide)).setText(R.string.ndef_guide);
		}
	}
}
