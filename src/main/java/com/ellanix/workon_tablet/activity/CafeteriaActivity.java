/*
 * Runs the cafeteria meal check-in screen of the tablet: a person either types an ID, which is
 * looked up on the server before the camera screen opens, or scans a phone QR code, whose contents
 * are posted straight to the check-in endpoint. onResume builds the layout, sets the meal type
 * from the current hour, starts a one-minute timer that keeps that type current, and loads the
 * notice text. The shared WORKON_* fields carry one check-in from button or scan handling to the
 * upload or to the intents for CamActivity. Results of the QR upload are shown by ResultActivity.
 */
package com.ellanix.workon_tablet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.util.PrefUtil;
import com.ellanix.workon_tablet.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Screen shown on the cafeteria tablet; the protected fields and tasks are open to subclasses.
 */
public class CafeteriaActivity extends ActivityBase {
    private final String LOG_TAG = "CafeteriaActivity";

    protected Button mBtnEat;                     // 식사 버튼
    protected Button mBtnSmartPhone;              // 스마트폰 QR 버튼
    protected TextView mTvVer;                    // 버전 텍스트 뷰
    protected TextView mTvNoti;                   // 식단 공지 뷰
    protected TextView mTvEatTime;                // 식사 타입 뷰
    protected EditText mEditCafeID;               // 아이디 EditText 뷰

    protected String WORKON_ID;                   // 아이디
    protected String WORKON_FIELD_CD;             // 센터 코드
    /**
     * Starts as "MO" but is overwritten by checkEatTime on every resume and every timer tick, so
     * it tracks the current hour.
     */
    protected String WORKON_TYPE = "MO";          // 식사 타입
    /**
     * Overwritten by the third line of a scanned QR code; the typed-ID path passes its own seq to
     * CamActivity instead.
     */
    protected String WORKON_SEQ = "0";            // 소속 workon_seq (기본값 0)
    protected String WORKON_DATE;                 // 인식 일자
    protected String WORKON_TIME;                 // 인식 시간
    protected String WORKON_SN;                   // workon_sn

    /**
     * Typed IDs of 4 to 6 characters are accepted; the two fixed 7-character entries are tested
     * before this range, so they are never rejected as too long.
     */
    protected final int MIN_ID_LENGTH = 4;              // 입력해야 할 아이디 최소 길이
    protected final int MAX_ID_LENGTH = 6;              // 입력해야 할 아이디 최대 길이

    /**
     * Matched in onActivityResult to pick out the result of the scanner started here.
     */
    private int REQUEST_QRCODE = 1000;            // QR 코드 인식용 리퀘스트 코드
    /**
     * The three brace placeholders are replaced with URL-encoded values by CheckDuplicateNameTask
     * before the request is opened.
     */
    protected String loginInfoUrl =
            LauncherApplicationBase.CFG_REAL_SERVER +
                    "getLoginInfo.php?" +
                    "workon_id={workon_id}" +                         // 아이디
                    "&workon_field_code={workon_field_code}" +        // 시설 코드
                    "&workon_ym={workon_ym}";                         // 년월
    /**
     * Only notice_type is filled in, with the stored site code; paging is fixed so the server
     * returns at most one row.
     */
    protected String noticeURL =
            LauncherApplicationBase.CFG_REAL_SERVER +
                    "getNoticeList.php?" +
                    "notice_type={notice_type}" +
                    "&notice_line_page=1" +
                    "&notice_last_no=10" +
                    "&start_page=0" +
                    "&max_row=1";

    /**
     * Copy of the typed ID, read later by the background lookup and by the intents that open
     * CamActivity.
     */
    protected String ID;                          // 화면에 입력한 ID값 데이터 전송하기 위함
    /**
     * Holds workon_seq values in the same order as the names in makeList's adapter, so a dialog
     * row index picks the matching seq.
     */
    protected ArrayList<String> seqList = new ArrayList<>();

    protected final int TIME_UPDATE_INTERVAL = 60;    // 식사 시간 갱신 간격(초)
    /**
     * Created in onResume and cancelled in onPause; a cancelled Timer cannot take new tasks, so
     * each resume needs a new one.
     */
    protected Timer mTimer;                           // 식사 시간 갱신용 타이머


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // 디스플레이 항상 켜놓기
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 상단 상태 바 투명하게
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Requests the title-less window here because the content view is only set later, in
        // onResume, and window features must be requested before that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // OkHttp 준비
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs the full request and response bodies of every call made through this
        // client.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        // Retrofit을 사용해 QR 인식 데이터를 서버로 전송
        // 클라이언트 세팅
        Retrofit postRetrofit = new Retrofit.Builder()
                .baseUrl(LauncherApplicationBase.ROOT_URL)
                .client(client)
                .build();
        // The one Retrofit service used by uploadData; it is built once per activity instance.
        service = postRetrofit.create(CheckService.class);
    }

    /**
     * 식사 인식 데이터 서버 전송용
     *
     * Retrofit 사용
     * */
    interface CheckService {
        /**
         * Multipart form post of one check-in; each text field is sent as a separate part, plus an
         * optional file part.
         */
        @Multipart
        @POST("interface/setWorkonCheck.php")
        Call<ResponseBody> postMultiPart(
                @Part("workon_id") RequestBody workon_id,             // 아이디
                @Part("workon_seq") RequestBody workon_seq,           // 인식이 일어난 찍은 시퀀스
                @Part("workon_field_code") RequestBody workon_field,  // 센터 코드
                @Part("workon_date") RequestBody workon_date,         // 인식 일자
                @Part("workon_time") RequestBody workon_time,         // 인식 시간
                @Part("workon_sn") RequestBody workon_sn,             // 인식 보낸 기기 시리얼 번호
                @Part("workon_type") RequestBody workon_type,         // 식사 타입
                @Part("is_realtime") RequestBody is_realtime,         // 실시간 QR 인식으로 확인 대상 기기인가
                @Part("is_photo") RequestBody is_photo,               // 사진 찍었나
                @Part("is_phone") RequestBody is_phone,               // 폰으로 전송했나
                @Part MultipartBody.Part file                         // 이미지 파일
        );
    }

    CheckService service;

    @Override
    protected void onResume() {
        // Everything below runs on each return to the screen, so the layout is inflated again and
        // every view field is bound anew.
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // 메인 UI 세팅
        setContentView(R.layout.activity_cafeteria);

        // 식단 공지
        mTvNoti = (TextView) findViewById(R.id.tv_cafe_noti);
        mTvNoti.setHorizontalScrollBarEnabled(true);
        mTvNoti.setMovementMethod(new ScrollingMovementMethod());

        // 앱 버전
        mTvVer = (TextView) findViewById(R.id.tv_cafe_ver);
        // Shows the app version taken from Utils next to a "ver. " prefix.
        mTvVer.setText("ver. " + Utils.getAppVersion(this));

        // 오늘 날짜
        TextView dateText = (TextView) findViewById(R.id.cafe_date_text);
        String datePartFormat = "yyyy년 MM월 dd일";
        // Korean locale keeps the year, month and day labels of the pattern in the date line.
        SimpleDateFormat datePartFormatter = new SimpleDateFormat(datePartFormat, Locale.KOREA);
        Date today = new Date();
        String formattedDayText = datePartFormatter.format(today);
        dateText.setText(formattedDayText);

        mEditCafeID = (EditText) findViewById(R.id.edit_cafe_id);
        mTvEatTime = (TextView) findViewById(R.id.tv_eat_time);

        mBtnEat = (Button) findViewById(R.id.btn_eat);
        // Views must be bound before checkEatTime, which writes to mTvEatTime.
        mBtnSmartPhone = (Button) findViewById(R.id.btn_smartphone);

        // 식사 시간 구분
        checkEatTime();

        // 타이머를 켠다.
        mTimer = new Timer();

        // 60초(1분) 간격으로 시간을 체크해서 아침/점심/저녁/야식 구분
        mTimer.schedule(new UpdateTimeTimerTask(), 50, TIME_UPDATE_INTERVAL * 1000);

        // 식단 공지
        new NoticeLoadTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the meal-type refresh while the screen is not visible.
        mTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 식사 버튼
     * 직접 아이디 입력 버튼 또는 QR 인식 버튼
     *
     * 1,478,963 = 셋팅화면 이동
     *
     * @param view btn_eat -> 아이디 입력 확인, btn_smartphone -> QR 인식
     */
    public void onButtonClicked(View view) {

        // Both buttons are checked for a connection first; without one only the network error
        // toast is shown.
        if (isNetworkConnect()) {
            if (view.getId() == R.id.btn_eat) {
                // The text is read from the edit field once and kept in both WORKON_ID and ID.
                WORKON_ID = mEditCafeID.getText().toString();
                ID = WORKON_ID;

                // Two fixed 7-digit entries act as commands, one opening SettingsActivity and the
                // other closing the screen; both end this activity with finish().
                if (ID.equals("1478963")) {
                    // 셋팅화면 이동
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    finish();
                } else if (WORKON_ID.equals("3698741")) {
                    // 종료
                    finish();
                } else {
                    // Length check on the raw text, for example "123" has 3 characters and shows
                    // req_num, while "1234567" has 7 and shows max_num.
                    if (WORKON_ID.length() < MIN_ID_LENGTH) {
                        // 최소길이 4자리
                        Toast.makeText(this, R.string.req_num, Toast.LENGTH_LONG).show();
                    } else if (WORKON_ID.length() > MAX_ID_LENGTH) {
                        // 최대길이 6자리
                        Toast.makeText(this, R.string.max_num, Toast.LENGTH_LONG).show();
                    } else if (WORKON_TYPE == null) {
                        // 식사 시간 검출 에러
                        Toast.makeText(this, R.string.eat_time_error, Toast.LENGTH_LONG).show();
                    } else {
                        // ID 체크 후 넘겨주기 시작
                        new CheckDuplicateNameTask().execute();
                    }
                }
            } else if (view.getId() == R.id.btn_smartphone) {
                // Barcode 찍는 in-app interface 생성
                if (WORKON_TYPE == null) {
                    // 식사 시간 검출 에러
                    Toast.makeText(this, R.string.eat_time_error, Toast.LENGTH_LONG).show();
                } else {
                    // Opens the in-app scanner in QR mode; the decoded text arrives in
                    // onActivityResult under REQUEST_QRCODE.
                    Intent i = new Intent(this, CaptureActivity.class);
                    i.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(i, REQUEST_QRCODE);
                }
            }
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a scanner result with RESULT_OK is handled; a cancelled scan does nothing.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(LOG_TAG, "onActivityResult - requestCode : " + requestCode + " / resultCode : " + resultCode + " / data : " + data);

        // QR 코드 인식 결과 체크
        if (requestCode == REQUEST_QRCODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The scanned text is expected to hold four lines in order: site code, ID,
                    // workon_seq and the issue hour as yyyyMMddHH.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    // Reading from a StringReader lets the lines be taken one by one with
                    // readLine.
                    BufferedReader rdr = new BufferedReader(new StringReader(contents));

                    String line;
                    String qrTime = null;

                    // Each pass reads exactly one line; if the code has fewer than four lines,
                    // readLine returns null and the remaining fields are set to null.
                    for (int i = 0; i < 4; i++) {
                        if (i == 0) {
                            try {
                                line = rdr.readLine();
                                // The site code in the first line is only logged; the stored
                                // SITE_CD preference is what gets sent.
                                Log.d(LOG_TAG, "onActivityResult - site_cd : " + line);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (i == 1) {
                            try {
                                line = rdr.readLine();
                                WORKON_ID = line;
                                Log.d(LOG_TAG, "onActivityResult - id_num : " + WORKON_ID);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (i == 2) {
                            try {
                                line = rdr.readLine();
                                WORKON_SEQ = line;
                                Log.d(LOG_TAG, "onActivityResult - WORKON_SEQ : " + WORKON_SEQ);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (i == 3) {
                            try {
                                line = rdr.readLine();
                                qrTime = line;
                                Log.d(LOG_TAG, "onActivityResult - chk_time : " + qrTime);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // 현재시간 가져와서 QR 코드 발행시간과 비교해서 유효성 체크
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH");

                    long currentTime = System.currentTimeMillis();
                    // Uses the device's default time zone, so the QR issuer and the tablet must
                    // agree on local time for the strings to match.
                    String formattedTime = simpleDateFormat.format(currentTime);

                    Log.d(LOG_TAG, "onActivityResult - curTime : " + formattedTime);

                    // 체크 시간과 현재시간 비교
                    if (formattedTime.equals(qrTime)) {
                        // 현재 시간과 같은 시간대일 때 데이터 처리 서버 전송
                        uploadData();
                    } else {
                        // 같은 시간대의 코드가 아니면 에러 처리
                        Toast.makeText(CafeteriaActivity.this, R.string.qr_expired, Toast.LENGTH_LONG).show();
                    }

                    // Closes the reader after the check; an IOException from the reader is only
                    // printed.
                    rdr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 시간대 체크해서 WORKON_TYPE 설정
     *
     * 조식(~09) MO, 중식(10~16) LU, 석식(17~19) DI, 야식(20~) MS
     **/
    private void checkEatTime() {
        // Turns the current hour into WORKON_TYPE and the matching label, testing from the latest
        // range down.
        final String timeFormat = "HH";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);

        long currentTime = System.currentTimeMillis();
        String formattedTime = simpleDateFormat.format(currentTime);

        // The hour string "00" to "23" parses to 0 to 23; for example 19 gives DI, 20 gives MS, 16
        // gives LU and 9 gives MO.
        int iTime = Integer.parseInt(formattedTime);
        if (iTime > 19) {
            WORKON_TYPE = "MS";
            mTvEatTime.setText(R.string.supper);

        } else if (iTime > 16) {
            WORKON_TYPE = "DI";
            mTvEatTime.setText(R.string.dinner);

        } else if (iTime > 9) {
            WORKON_TYPE = "LU";
            mTvEatTime.setText(R.string.launch);

        } else {
            WORKON_TYPE = "MO";
            mTvEatTime.setText(R.string.breakfast);
        }
    }

    /**
     * QR 코드 인식 후 서버로 데이터 전송
     * 전송 결과에 따라 결과 화면(ResultActivity) 이동
     */
    protected void uploadData() {
        // getInfo must run first, because it fills the site code, date, time and serial fields
        // used in the parts below.
        getInfo();

        // Every field is sent as a text/plain part; WORKON_ID and WORKON_SEQ come from the scanned
        // QR code.
        RequestBody id_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_ID);
        RequestBody seq_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_SEQ);
        RequestBody site_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_FIELD_CD);
        RequestBody date_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_DATE);
        RequestBody time_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_TIME);
        RequestBody sn_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_SN);
        RequestBody type_body = RequestBody.create(MediaType.parse("text/plain"), WORKON_TYPE);
        // A phone scan is sent with is_realtime "0", is_photo "1" and is_phone "1".
        RequestBody is_realtime_body = RequestBody.create(MediaType.parse("text/plain"), "0");
        RequestBody is_photo_body = RequestBody.create(MediaType.parse("text/plain"), "1");
        RequestBody is_phone_body = RequestBody.create(MediaType.parse("text/plain"), "1");

        // Passes null for the file part, so no image is attached on this path.
        Call<ResponseBody> req = service.postMultiPart(id_body, seq_body, site_body, date_body, time_body, sn_body, type_body, is_realtime_body, is_photo_body, is_phone_body, null);
        // 업로드
        req.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // 수신 결과 액티비티 이동 (HTTP 오류 상태는 실패)
                Intent i = new Intent(CafeteriaActivity.this, ResultActivity.class);
                // Any HTTP response arrives here, so a non-2xx status is turned into "fail"
                // through isSuccessful().
                i.putExtra("result", response.isSuccessful() ? "ok" : "fail");
                startActivity(i);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // 수신 실패 결과 액티비티 이동
                Intent i = new Intent(CafeteriaActivity.this, ResultActivity.class);
                // Failures with no HTTP response at all, such as a lost connection, also lead to
                // "fail".
                i.putExtra("result", "fail");
                startActivity(i);
                t.printStackTrace();
            }
        });
    }

    /**
     * 전송할 센터 코드, 일자, 시간, 시리얼 번호 세팅
     */
    protected void getInfo() {
        // Reads the site code and serial from preferences with an empty string as the default when
        // they were never saved.
        WORKON_FIELD_CD = PrefUtil.get(this, "SITE_CD", "");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // Date and time are taken from two separate clock reads, one per pattern.
        WORKON_DATE = dateFormat.format(System.currentTimeMillis());

        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        WORKON_TIME = timeFormat.format(System.currentTimeMillis());

        WORKON_SN = PrefUtil.get(this, "SN", "");
    }

    /**
     * DB에서 받은 데이터의 is_unique 값을 체크
     * is_unique 값이 "1"이면 TRUE 반환, 그 외에는 FALSE 반환
     * @param rcvStr - 데이터를 가져올 때 넘어온 json 형식의 문자열을 인자로 받음
     */
    protected boolean checkUnique(String rcvStr) {
        // Returns true only when the JSON parses and has is_unique equal to "1"; a missing key or
        // malformed text logs the exception and returns false.
        String is_unique;

        try {
            // JSON Object 생성 및 JSON 파싱
            JSONObject jsonObject = new JSONObject(rcvStr);

            is_unique = jsonObject.getString("is_unique");
            Log.d(LOG_TAG, "checkUnique - is_unique : " + is_unique);

            // A true result makes the caller show makeList's choice dialog rather than opening the
            // camera screen directly.
            if (is_unique.equals("1")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 중복 처리를 해야하는 ID인 경우 JSONArray를 이용하여 json 문자열을 파싱하고 리스트 만들기
     * @param rcvStr - 데이터를 가져올 때 넘어온 json 형식의 문자열을 인자로 받음
     */
    protected void makeList(String rcvStr) {
        String workon_seq;
        String sawon_name;

        // Single-choice row layout for the dialog; names go into the adapter and seqs into seqList
        // in the same loop so their indices match.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        // Cleared so the indices of an earlier lookup do not shift the new list.
        seqList.clear();

        try {
            // JSON Object 생성 및 JSON 파싱
            JSONObject jsonObject = new JSONObject(rcvStr);

            // JSONObject에서 JSONArray를 가져오고 다시 해당되는 키값으로 JSONObject 가져오기
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            // 데이터 파싱 시작
            for (int i = 0; i < jsonArray.length(); i++) {
                // An entry without workon_seq or sawon_name throws and stops the loop, keeping the
                // rows already added; the dialog is still shown.
                JSONObject json = jsonArray.getJSONObject(i);

                workon_seq = json.getString("workon_seq");
                sawon_name = json.getString("sawon_name");

                seqList.add(workon_seq);
                adapter.add(sawon_name);
                Log.d(LOG_TAG, "makeList - sawon_name : " + sawon_name);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown after parsing even if the list is empty, in which case only the cancel button is
        // usable.
        AlertDialog.Builder builder = new AlertDialog.Builder(CafeteriaActivity.this);
        builder.setTitle("본인의 이름을 선택하세요.");

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, the same position as in seqList.
                String seq = seqList.get(which);

                // Opens the camera screen with the typed ID, the chosen seq and the meal type
                // current at the time of the tap.
                Intent i = new Intent(CafeteriaActivity.this, CamActivity.class);
                i.putExtra("workon_id", ID);                          // ID를 CamActivity에 넘겨주기 위해
                i.putExtra("workon_seq", seq);                        // workon_seq 넘기기
                i.putExtra("workon_type", WORKON_TYPE);               // 식사 타입
                startActivity(i);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * DB에서 데이터 가져오기
     */
    protected class CheckDuplicateNameTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both buttons are disabled until onPostExecute, so no second lookup starts while one
            // is pending.
            showProgress();

            mBtnEat.setEnabled(false);
            mBtnSmartPhone.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String uri = loginInfoUrl;

            try {
                // JAVA 문자열에서 서버단으로 넘길 변수값들을 query로써 대체하여 uri 구성 시작
                uri = uri.replace("{workon_id}", URLEncoder.encode(ID, "UTF-8"));
                uri = uri.replace("{workon_field_code}", URLEncoder.encode(PrefUtil.get(CafeteriaActivity.this, "SITE_CD", ""), "UTF-8"));

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");

                long currentTime = System.currentTimeMillis();
                String formattedTime = simpleDateFormat.format(currentTime);

                uri = uri.replace("{workon_ym}", URLEncoder.encode(formattedTime, "UTF-8"));

                Log.d(LOG_TAG, "doInBackground - uri : " + uri);

                HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                StringBuilder jsonHtml = new StringBuilder();

                // 읽어온 데이터를 String에 저장 시작
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    jsonHtml.append(line + "\n");
                }
                // Lines are joined with newlines and trimmed; any exception during the request
                // returns null instead.
                return jsonHtml.toString().trim();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so progress and buttons are restored before the result is
            // acted on.
            hideProgress();
            mBtnEat.setEnabled(true);
            mBtnSmartPhone.setEnabled(true);

            if (result != null) {
                // Kept as "0" when the data array is empty.
                String workon_seq = "0";

                if (checkUnique(result)) {
                    makeList(result);
                } else {
                    try {
                        // JSON Object 생성 및 JSON 파싱
                        JSONObject jsonObject = new JSONObject(result);

                        // JSONObject에서 JSONArray를 가져오고 다시 해당되는 키값으로 JSONObject 가져오기
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        // 데이터 파싱 시작
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            workon_seq = json.getString("workon_seq");
                        }

                        Intent i = new Intent(CafeteriaActivity.this, CamActivity.class);
                        i.putExtra("workon_id", ID);                 // ID를 CamActivity에 넘겨주기 위해
                        i.putExtra("workon_seq", workon_seq);        // workon_seq 넘기기
                        i.putExtra("workon_type", WORKON_TYPE);      // 식사 타입
                        startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(LOG_TAG, "getData - onPostExecute - result : " + result);
            } else {
                // A null result, from any failure in doInBackground, is shown as a network error.
                Toast.makeText(CafeteriaActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * DB에서 구내식당 공지 가져오기
     */
    protected class NoticeLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Like the ID lookup, blocks both buttons while the request is pending.
            showProgress();

            mBtnEat.setEnabled(false);
            mBtnSmartPhone.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String uri = noticeURL;

                // The site code from preferences doubles as the notice type.
                uri = uri.replace("{notice_type}", URLEncoder.encode(PrefUtil.get(CafeteriaActivity.this, "SITE_CD", ""), "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();

                StringBuilder jsonHtml = new StringBuilder();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));
                String line;

                while ((line = reader.readLine()) != null) {
                    jsonHtml.append(line + "\n");
                }

                return jsonHtml.toString().trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after one of the caught exceptions, which onPostExecute reports as a
            // network error.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            hideProgress();
            mBtnEat.setEnabled(true);
            mBtnSmartPhone.setEnabled(true);

            if (result != null) {
                try {
                    // JSON Object 생성 및 JSON 파싱
                    JSONObject jsonObject = new JSONObject(result);

                    String code = jsonObject.getString("code");
                    // Only code "0" is treated as success; any other code shows the network error
                    // toast.
                    if (code.equals("0")) {
                        // JSONObject에서 JSONArray를 가져오고 다시 해당되는 키값으로 JSONObject 가져오기
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        // 데이터 파싱 시작
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            String notice_title = json.getString("notice_title");
                            Log.d(LOG_TAG, "NoticeLoadTask - onPostExecute : " + notice_title);

                            // The first parsed entry sets the text and ends the method, so only
                            // one title is shown.
                            if (json != null) {
                                mTvNoti.setText(notice_title);
                                mTvNoti.invalidate();
                                return;
                            }
                        }

                    } else {
                        Toast.makeText(CafeteriaActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(CafeteriaActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 시간 체크시 구내식당 시간별 화면 전환
     */
    class UpdateTimeTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Updates WORKON_TYPE and the label, so a check-in made after an hour
                        // boundary uses the new meal type.
                        checkEatTime();
                        mTvEatTime.invalidate();
                        // Also hides the progress indicator on every tick, including one shown by
                        // a running task.
                        hideProgress();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
