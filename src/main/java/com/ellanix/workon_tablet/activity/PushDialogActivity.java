/*
 * Shows a push notification's title, message and optional image, taken from the RecordParcelable
 * that the GCM service puts in the intent, and closes when the button is pressed.
 */
package com.ellanix.workon_tablet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.model.PushRecord;
import com.ellanix.workon_tablet.model.RecordParcelable;
import com.ellanix.workon_tablet.service.GCMIntentServiceBase;
import com.ellanix.workon_tablet.util.StringUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * 푸시 메시지(제목, 내용, 이미지)를 보여주고 버튼으로 닫는다.
 */
public class PushDialogActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_dialog);

		// The extra is required; if it is missing, data is null and the next line throws.
		RecordParcelable data = (RecordParcelable) getIntent().getParcelableExtra(GCMIntentServiceBase.PUSH_DATA);
		PushRecord push = new PushRecord(data.getData());

		((TextView) findViewById(R.id.tv_push_title)).setText(push.getTitle());
		((TextView) findViewById(R.id.tv_push_message)).setText(push.getMessage());

		ImageView image = (ImageView) findViewById(R.id.iv_push_image);
		String imageUrl = push.safeGet("image");
		// A missing or empty image URL sets the view to GONE, so it takes no space and the text
		// fills the dialog.
		if (StringUtil.isEmptyOrNull(imageUrl)) {
			image.setVisibility(View.GONE);
		} else {
			UrlImageViewHelper.setUrlDrawable(image, imageUrl, 0);
		}

		// The close button is the only control; it just finishes the activity.
		findViewById(R.id.btn_push_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
