/*
 * Attendance kiosk screen that shows the date, a QR code built from the stored site code and
 * serial, the app version and a notice title, and takes a numeric ID. onResume builds the layout,
 * starts a Timer that refreshes the QR code and the attendance type every 60 seconds, and loads
 * the newest notice; onPause cancels the timer. A button press sends the ID, site code and current
 * year-month to the login-info endpoint. The reply either yields one workon_seq directly or a list
 * of names to pick from, and either way CamActivity starts with the ID, the seq and WORKON_TYPE.
 */
package com.ellanix.workon_tablet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.helper.MobileIDHelper;
import com.ellanix.workon_tablet.util.PrefUtil;
import com.ellanix.workon_tablet.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendActivity extends ActivityBase {

    private static String LOG_TAG = "AttendActivity";

    /* UI Element */
    protected Button mBtnAttend;
    protected TextView mTvNoti;
    protected TextView mTvVer;
    protected ImageView mImageQR;

    /* variable */
    protected String ID;
    /**
     * Attendance type passed to CamActivity. It starts as "10" and is reset from the hour by
     * checkTime on each timer tick.
     */
    protected String WORKON_TYPE = "10";

	protected final int QR_WIDTH = 300;
	/**
	 * Seconds between QR refreshes. It is multiplied by 1000 because Timer works in milliseconds.
	 */
	protected final int QR_UPDATE_INTERVAL = 60;
    protected final int MIN_ID_LENGTH = 4;

    /**
     * The placeholders in braces are replaced with URL-encoded values in CheckDuplicateNameTask.
     */
    protected String NAME_CHECK_URL = LauncherApplicationBase.CFG_REAL_SERVER + "getLoginInfo.php" + "?workon_id={workon_id}&workon_field_code={workon_field_code}&workon_ym={workon_ym}";
    /**
     * Only notice_type is filled in, with the site code. max_row=1 asks for a single notice.
     */
    protected String NOTICE_URL = LauncherApplicationBase.CFG_REAL_SERVER + "getNoticeList.php" + "?notice_type={notice_type}&notice_line_page=1&notice_last_no=10&start_page=0&max_row=1";

    protected EditText mEditNum;

    protected Timer mTimer;
    /**
     * Runs parallel to the names in the chooser dialog: index i holds the workon_seq of the i-th
     * name.
     */
    protected ArrayList<String> seqList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

		// requestWindowFeature must come before setContentView, which this class calls only later,
		// in onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

    	// The layout is set again on every resume, so every view reference below is looked up
    	// afresh each time.
    	setContentView(R.layout.activity_attend);

         /* UI Setting Start */
        mTvNoti = (TextView)findViewById(R.id.tv_attend_noti);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        // The date is shown once, at resume time. The timer does not update it.
        dateText.setText(new SimpleDateFormat(dateFormat, Locale.KOREA).format(new Date()));

        // Init QR Code
        mImageQR = (ImageView)findViewById(R.id.qr_code);
        genQRCode();

        mTvVer = (TextView)findViewById(R.id.tv_attand_ver);
        mTvVer.setText("ver. " + Utils.getAppVersion(this));

        mBtnAttend = (Button)findViewById(R.id.btn_attend);
	    // A cancelled Timer cannot be scheduled again, so a new one is made on each resume. The
	    // first tick runs after 50 ms and then every 60 seconds.
	    mTimer = new Timer();
		mTimer.schedule(new UpdateCodeTimerTask(), 50, QR_UPDATE_INTERVAL * 1000);

        mEditNum = (EditText)findViewById(R.id.edit_attand_num);
        mEditNum.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        mEditNum.requestFocus();

        new NoticeLoadTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the QR refresh while the screen is not in front.
        mTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

	public void onButtonClicked(View v) {

        // Without a Wi-Fi connection the click is ignored and nothing is shown.
        if (isNetworkConnect()){
	        switch (v.getId()) {
		        case R.id.btn_attend: {
			        ID = mEditNum.getText().toString();
			        // Two fixed entry values skip the lookup: the first opens SettingsActivity and
			        // closes this screen, and the second only closes it. Any other value shorter
			        // than four characters shows a hint instead, so "123" is rejected and "1234"
			        // is sent.
			        if (ID.equals("1478963")){
				        Intent intent = new Intent(this, SettingsActivity.class);
				        startActivity(intent);
				        finish();
			        }else if(ID.equals("3698741")){
				        finish();
			        }else if (ID.length() < MIN_ID_LENGTH) {
				        Toast.makeText(this, R.string.req_num, Toast.LENGTH_LONG).show();
			        } else {
				        new CheckDuplicateNameTask().execute();
			        }
	        	}
	        }
        }
    }

    private void genQRCode(){
        // The payload has three lines: the site code, the serial, and the current hour as
        // yyyyMMddHH. Its content therefore changes at most once an hour, even though it is
        // regenerated every minute. A missing preference gives an empty line.
        StringBuffer qrValue = new StringBuffer();
        qrValue.append(PrefUtil.get(this, "SITE_CD", ""));
        qrValue.append("\n");
        qrValue.append(PrefUtil.get(this, "SN", ""));
        qrValue.append("\n");
        qrValue.append(new SimpleDateFormat("yyyyMMddHH").format(System.currentTimeMillis()));

        Bitmap bm = null;
        try {
            bm = MobileIDHelper.generateQRCode(qrValue.toString(), BarcodeFormat.QR_CODE, QR_WIDTH, QR_WIDTH);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // On a WriterException bm stays null and the image view is cleared.
        mImageQR.setImageBitmap(bm);
    }

    protected void checkTime(){
        // Maps the 24-hour clock: 0–11 gives "10", 12–19 gives "11" and 20–23 gives "12". For
        // example, at 14:xx the hour 14 is above 11 but not above 19, so the type is "11".
        String hours = new SimpleDateFormat("HH").format(System.currentTimeMillis());
        int hour = Integer.parseInt(hours);

        if (hour > 19){
	        WORKON_TYPE = "12";
        } else if (hour > 11){
	        WORKON_TYPE = "11";
        } else {
	        WORKON_TYPE = "10";
        }
    }

  protected class CheckDuplicateNameTask extends AsyncTask<String, Void, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
	    // Disabling the button keeps a second lookup from starting while one is running.
	    mBtnAttend.setEnabled(false);
	    showProgress();
   }

    @Override
    protected String doInBackground(String... params) {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufReader = null;
        try {
            // The ID, the site code and the year-month (yyyyMM) are URL-encoded before
            // substitution.
            String fullURL = NAME_CHECK_URL.replace("{workon_id}", URLEncoder.encode(ID, "UTF-8"))
                                            .replace("{workon_field_code}", URLEncoder.encode(PrefUtil.get(AttendActivity.this, "SITE_CD", ""), "UTF-8")).replace("{workon_ym}", URLEncoder.encode(new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis()), "UTF-8"));
            URL url = new URL(fullURL);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            bufReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;

            while( (line = bufReader.readLine()) != null ){
                builder.append( line + "\n" );
            }
            return builder.toString().trim();

        } catch (Exception e){
            // Any failure, including an HTTP error status that makes getInputStream throw, returns
            // null. onPostExecute reports null as a network error.
            return null;
        }
    }

    protected void onPostExecute(String result) {
     // The progress dialog is hidden and the button re-enabled before the reply is handled,
     // whatever the result.
     hideProgress();
			mBtnAttend.setEnabled(true);
			if (result != null){
        // When is_unique is "1", the person picks a name from a list. Otherwise the workon_seq of
        // the last data entry is used directly, and it stays "0" if data is empty.
        if (checkUnique(result)){
	        makeList(result);
        } else {
	        String seq = "0";

	        try {
		        JSONObject object = new JSONObject(result);
		        JSONArray array = object.getJSONArray("data");

		        for (int i = 0; i < array.length(); i++) {
			        JSONObject temp = array.getJSONObject(i);

			        seq = temp.getString("workon_seq");
		        }

		        Intent intent = new Intent(AttendActivity.this, CamActivity.class);
		        intent.putExtra("workon_id", ID);
		        intent.putExtra("workon_seq", seq);
		        intent.putExtra("workon_type", WORKON_TYPE);
		        AttendActivity.this.startActivity(intent);
	        } catch (JSONException e) {
		        // A reply without a data array lands here and shows the unknown-error toast; no
		        // activity starts.
		        e.printStackTrace();
		        Toast.makeText(AttendActivity.this, R.string.login_failed_with_unknown_error, Toast.LENGTH_LONG).show();
	        }
        }
	        Log.d(LOG_TAG, "getData - onPostExecute - result : " + result);
        }else {
            Toast.makeText(AttendActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }
  }

    /**
     * Returns true only when is_unique is "1". An unparsable reply or a missing key returns false.
     */
    protected boolean checkUnique(String result){
        try {
            JSONObject object = new JSONObject(result);
            String code = object.getString("is_unique");
            Log.d(LOG_TAG, "checkUnique - is_unique : " + code);

            if (code.equals("1")){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void makeList(String result){
        final ArrayAdapter<String> arrayAdapter;
        arrayAdapter = new ArrayAdapter<String>(AttendActivity.this, android.R.layout.select_dialog_singlechoice);
        // Keep seqList in step with the adapter entries of this dialog
        seqList.clear();

        // If parsing fails partway, the names and seqs added so far stay paired and the dialog
        // still shows them.
        try {
            JSONObject object = new JSONObject(result);
            JSONArray array = object.getJSONArray("data");
            String seq;
            String name;

            for (int i = 0; i < array.length(); i++){
                JSONObject temp = array.getJSONObject(i);

                seq = temp.getString("workon_seq");
                name = temp.getString("sawon_name");
                seqList.add(seq);

                arrayAdapter.add(name);
                Log.d(LOG_TAG, "makeList - sawon_name : " + name);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("본인의 이름을 선택하세요.");
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row, and it matches the same index in seqList.
                String seq = seqList.get(which);
                Intent intent = new Intent(AttendActivity.this, CamActivity.class);
                intent.putExtra("workon_id", ID);
                intent.putExtra("workon_seq", seq);
                intent.putExtra("workon_type", WORKON_TYPE);
                startActivity(intent);
            }
        });

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        builderSingle.show();
    }

    protected class NoticeLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares the button and the progress dialog with the name lookup.
            mBtnAttend.setEnabled(false);
	        showProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();
            BufferedReader bufReader = null;
            try {
                String fullURL = NOTICE_URL.replace("{notice_type}", URLEncoder.encode(PrefUtil.get(AttendActivity.this, "SITE_CD", ""), "UTF-8"));
                URL url = new URL(fullURL);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                bufReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;

                while( (line = bufReader.readLine()) != null ){
                    builder.append( line + "\n" );
                }
                return builder.toString().trim();
            } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
            } catch (MalformedURLException e) {
	            e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            hideProgress();
	        mBtnAttend.setEnabled(true);

            if (result != null){
                try {
                    JSONObject object = new JSONObject(result);
                    String code = object.getString("code");

                    // Only code "0" updates the notice. Other codes and JSON errors leave the
                    // previous text in place.
                    if (code.equals("0")){
                        JSONArray array = object.getJSONArray("data");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject temp = array.getJSONObject(i);

                            String notice_title = temp.getString("notice_title");
	                        Log.d(LOG_TAG, "NoticeLoadTask - onPostExecute : " + notice_title);

                            // Shows the first notice title and leaves the loop at once.
                            if (temp != null){
                                mTvNoti.setText(notice_title);
                                mTvNoti.invalidate();
                                onContentChanged();
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                Toast.makeText(AttendActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * TimerTask runs on the Timer's own thread, so all view work is posted to the UI thread.
	 */
	class UpdateCodeTimerTask extends TimerTask {
    // Refreshes the QR code and the attendance type on the UI thread
    public void run() {
      try {
          AttendActivity.this.runOnUiThread(new Runnable() {
              public void run() {
	              genQRCode();
	              mImageQR.invalidate();
                  checkTime();
	              // Each tick also dismisses the shared progress dialog.
	              hideProgress();
              }
          });
      } catch (NullPointerException ie) {
          ie.printStackTrace();
      }
    }
  }

}
