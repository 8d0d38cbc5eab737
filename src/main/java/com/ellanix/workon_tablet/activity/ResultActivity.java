/*
 * Shows "ok" or "fail" from the launching intent and finishes itself after a fixed delay.
 */
package com.ellanix.workon_tablet.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;

/**
 * 인식 결과 화면: extra "result"("ok"/"fail")를 보여주고 잠시 후 스스로 닫힌다.
 */
public class ResultActivity extends ActivityBase {
	/**
	 * Delay in milliseconds, so the screen closes after 3 seconds.
	 */
	protected final int CLOSE_DELAY = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		TextView tvResult = (TextView) findViewById(R.id.tv_result);
		// Only the exact string "ok" shows success; a missing or different extra shows the failure
		// text.
		tvResult.setText("ok".equals(getIntent().getStringExtra("result")) ? R.string.result_ok : R.string.result_fail);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, CLOSE_DELAY);
	}
}
