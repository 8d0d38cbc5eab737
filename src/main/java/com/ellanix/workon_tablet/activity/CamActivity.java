/*
 * Takes a photo and sends it as a check-in record, then shows the outcome. onCreate stores the
 * three intent extras in the WORKON_* fields and starts the camera at once. onActivityResult takes
 * the returned thumbnail and passes it to uploadData. uploadData posts it as a multipart request
 * together with those fields and the SITE_CD and SN preferences. The asynchronous callback funnels
 * both success and failure into showResult, which hands over to ResultActivity and closes this
 * screen.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.util.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 사진 인식: 카메라로 찍은 사진과 함께 출근/식사 인식 데이터를 서버(setWorkonCheck.php)로 전송하고
 * 결과 화면(ResultActivity)으로 이동한다.
 */
public class CamActivity extends ActivityBase {
	/**
	 * Request code that marks the camera result; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int REQUEST_PHOTO = 2000;

	/**
	 * Set from the intent in onCreate and read later by uploadData, so they must be filled before
	 * the upload starts.
	 */
	protected String WORKON_ID;
	protected String WORKON_SEQ;
	protected String WORKON_TYPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam);

		WORKON_ID = getIntent().getStringExtra("workon_id");
		WORKON_SEQ = getIntent().getStringExtra("workon_seq");
		WORKON_TYPE = getIntent().getStringExtra("workon_type");

		// No EXTRA_OUTPUT is given, so the camera app returns only a small thumbnail Bitmap in the
		// "data" extra instead of a file.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PHOTO)
			return;

		// A cancelled capture, a missing intent and a missing thumbnail all give null here and
		// take the same exit.
		Bitmap photo = (resultCode == RESULT_OK && data != null) ? (Bitmap) data.getParcelableExtra("data") : null;
		if (photo == null) {
			// 촬영 취소: 전송 없이 인식 화면으로
			finish();
			return;
		}

		((ImageView) findViewById(R.id.iv_cam_photo)).setImageBitmap(photo);
		uploadData(photo);
	}

	protected void uploadData(Bitmap photo) {
		showProgress();

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 90, written to memory and sent as the "file" part named photo.jpg.
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		MultipartBody.Part file = MultipartBody.Part.createFormData("file", "photo.jpg",
				RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()));

		// A single Date feeds both the yyyyMMdd and HHmmss fields, so the date and the time come
		// from the same instant and cannot straddle midnight.
		Date now = new Date();
		// Reuses the CheckService interface declared in CafeteriaActivity, built against ROOT_URL
		// with no converter, so the answer stays a raw ResponseBody.
		CafeteriaActivity.CheckService service = new Retrofit.Builder()
				.baseUrl(LauncherApplicationBase.ROOT_URL)
				.build()
				.create(CafeteriaActivity.CheckService.class);

		// The arguments are positional and must keep postMultiPart's parameter order; the three
		// trailing "0", "1", "0" parts are sent as fixed text.
		Call<ResponseBody> req = service.postMultiPart(text(WORKON_ID), text(WORKON_SEQ),
				text(PrefUtil.get(this, "SITE_CD", "")),
				text(new SimpleDateFormat("yyyyMMdd").format(now)),
				text(new SimpleDateFormat("HHmmss").format(now)),
				text(PrefUtil.get(this, "SN", "")), text(WORKON_TYPE),
				text("0"), text("1"), text("0"), file);

		// 콜백은 메인 스레드가 아닐 수 있으므로 showResult에서 UI 스레드로 넘긴다.
		req.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Only the HTTP status decides the outcome; any 2xx counts as "ok" and the
				// response body is never read.
				showResult(response.isSuccessful() ? "ok" : "fail");
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				t.printStackTrace();
				showResult("fail");
			}
		});
	}

	/**
	 * Hides the progress view, opens ResultActivity with "ok" or "fail", and finishes this
	 * activity so Back does not return to it.
	 */
	private void showResult(final String result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
				Intent i = new Intent(CamActivity.this, ResultActivity.class);
				i.putExtra("result", result);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Wraps a value as a text/plain multipart part.
	 */
	private static RequestBody text(String value) {
		return RequestBody.create(MediaType.parse("text/plain"), value);
	}
}
