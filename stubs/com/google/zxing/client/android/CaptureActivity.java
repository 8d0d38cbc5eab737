// Stand-in for ZXing's barcode scanner CaptureActivity (a camera device, not here): returns the
// code given in the start intent's extra "SCAN_RESULT" as result extra "SCAN_RESULT" (RESULT_OK);
// without that extra the scan is cancelled (RESULT_CANCELED).
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity
{
	private static final String SCAN_RESULT = "SCAN_RESULT";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String code = getIntent().getStringExtra(SCAN_RESULT);
		if (code != null)
			setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, code));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
