/*
 * Shows a mobile ID card screen: when a usable ID record is stored, it fills in the member's
 * photo, department, number and name and draws a QR code that a Timer redraws every 15 seconds;
 * otherwise it hides the card and loads the issue page in an embedded WebView. The page can send a
 * "go_mid" command back, which starts MobileIDTask to fetch the record, persist it and restart the
 * timer, or fall back to the issue page again. With an NFC view present, it also asks the
 * communications provider whether the USIM can hold the ID and, if so, creates a security domain
 * there through UsimLib. The fields mMidRecord and mUSIMRecord are shared by lifecycle methods,
 * background tasks and the timer, and all view changes run on the UI thread.
 */
package com.ellanix.workon_tablet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.kt.ollehusimmanager.otaclient.UFinConnection;
import com.kt.ollehusimmanager.otaclient.UsimLib;
import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.activity.NdefIDActivity;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.helper.MobileIDHelper;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.util.PrefUtil;
import com.ellanix.workon_tablet.util.Utils;
import com.ellanix.workon_tablet.widget.webview.WebChromeClientBase;
import com.ellanix.workon_tablet.widget.webview.WebCommand;

import java.util.Timer;
import java.util.TimerTask;

public class SmartIDFragment extends FragmentBase implements View.OnLongClickListener,
        WebChromeClientBase.WebCommandListener {
    protected static final String LOG_TAG = "SmartID";

    /**
     * Seconds between QR code redraws; multiplied by 1000 to give the Timer period in
     * milliseconds.
     */
    protected final int SMARTID_UPDATE_INTERVAL = 15;
    /**
     * Record of the ID held on the USIM, either read from LoginInfo or built in NFCAuthTask and
     * saved with the card's ICCID once the security domain exists.
     */
    protected Record mUSIMRecord;

    protected LinearLayout mMidInfoContainer;
    protected LinearLayout mMidErrContainer;

    protected ImageView studentProfileImageView;
    protected TextView departmentTextView;
    protected TextView studentNumberTextView;
    protected TextView studentNameTextView;

    protected ImageView mImageBarcode;
    protected ImageView mImageNfc;

    protected WebView mWebView;
    protected WebChromeClientBase mWebChromeClient;

    /**
     * Current mobile ID record; its "sno" key gates drawing, and "uCode", "libid", "regno",
     * "timeType" and "codeType" feed the code.
     */
    protected Record mMidRecord;

    /**
     * At most one timer is kept: every start cancels the previous one, and onDestroy cancels and
     * clears it.
     */
    protected Timer mTimer;
    /**
     * Set only by displayUserInfo, so onResume redraws the code only after a record has been
     * shown.
     */
    protected boolean mMidEnable;

    /**
     * Written into each new USIM record and compared on startup; a stored record with another
     * version triggers a fresh provider check.
     */
    protected String USIM_ID_VERSION = "1";
    // The USIM handle and the AID of the ID's security domain on the USIM.
    protected final byte[] USIM_HANDLE = {0x01};
    protected final byte[] USIM_AID = {(byte) 0xD4, 0x10, 0x00, 0x00, 0x01, 0x4D, 0x49, 0x44, 0x01};

    private boolean mCurrentTheme = false;
    private String mCurrentBG = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The horizontal-mode preference picks the layout; in that layout a BG_TYPE of "trans"
        // also applies the bg drawable as background.
        mCurrentTheme = PrefUtil.get(getContext(), "IS_HORIZION_MODE", false);
        View rootView;
        if (mCurrentTheme) {
            rootView = inflater.inflate(R.layout.fragment_smartid_horizon,
                    container, false);
            mCurrentBG = PrefUtil.get(getContext(), "BG_TYPE", "");
            if (mCurrentBG.equals("trans")) {
                Drawable bg = getResources().getDrawable(R.drawable.bg);
                // setBackground exists from API 16 on; older devices keep the layout's own
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootView.setBackground(bg);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_smartid,
                    container, false);
        }
        mMidInfoContainer = (LinearLayout) rootView.findViewById(R.id.container_mid);
        mMidErrContainer = (LinearLayout) rootView.findViewById(R.id.container_error);
        mWebView = (WebView) rootView.findViewById(R.id.webview_publish);
        mWebView.setVerticalScrollBarEnabled(true);

        WebSettings ws = mWebView.getSettings();
        // JavaScript lets the issue page run its scripts and send commands through the chrome
        // client; euc-kr is only the default for pages that name no charset.
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDefaultTextEncodingName("euc-kr");

        mWebChromeClient = new WebChromeClientBase(mContext);
        // Registers this fragment so that commands sent by the page reach actWebCommand.
        mWebChromeClient.addWebCommandHandler(this);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new InnerWebViewClient());
        
        studentProfileImageView = (ImageView) rootView.findViewById(R.id.iv_studentprofile);
        departmentTextView = (TextView) rootView.findViewById(R.id.tv_department);
        studentNumberTextView = (TextView) rootView.findViewById(R.id.tv_studentnumber);
        studentNameTextView = (TextView) rootView.findViewById(R.id.tv_studentname);

        // Both views are found by tag, so a layout may lack either one; every later use checks for
        // null or returns early.
        mImageNfc = (ImageView) rootView.findViewWithTag("NFC_USIM");
        mImageBarcode = (ImageView) rootView.findViewWithTag("BARCODE");
        if (mImageNfc != null) {
            mImageNfc.setOnLongClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity c = getActivity();
        if (c != null) {
            // Optional refresh rate in minutes; an empty option leaves MobileIDHelper's own rate
            // unchanged.
            String mid_time_get_interval = getLauncherApplication().getOption("mid_timecode_refresh_rate");

            if (!TextUtils.isEmpty(mid_time_get_interval)) {
                int minutes = Integer.parseInt(mid_time_get_interval);
                MobileIDHelper.setTimecodeRefreshRate(minutes);
            }

            mMidRecord = LoginInfo.getMidInfo(c);

            // A missing, empty or "invalid" record shows the error container and the issue page
            // instead of the card.
            if (mMidRecord == null || mMidRecord.isEmpty() || mMidRecord.safeGet("status").equals("invalid")) {
                mMidInfoContainer.setVisibility(View.GONE);
                mMidErrContainer.setVisibility(View.VISIBLE);
                String midIssueUrl = mLauncherApplication.getMidIssueUrl(mContext);

                mWebView.loadUrl(midIssueUrl);
            } else {
                mMidInfoContainer.setVisibility(View.VISIBLE);
                mMidErrContainer.setVisibility(View.GONE);
                displayUserInfo();
                // Without a barcode view the method stops here, which also skips the timer, the
                // NFC check and the long-click setup below.
                if(mImageBarcode == null)
                    return;
                updateCode();
                if (mTimer != null)
                    mTimer.cancel();
                mTimer = new Timer();
                // First tick after 50 ms, then every 15000 ms.
                mTimer.schedule(new UpdateCodeTimerTask(), 50, 1000 * SMARTID_UPDATE_INTERVAL);
                if (mImageNfc != null) {
                    mUSIMRecord = LoginInfo.getUSIMInfo(c);
                    // A stored USIM record counts only if its "id" matches the logged-in user and
                    // its version is current; then a non-empty ICCID lights the NFC icon,
                    // otherwise the provider is asked again.
                    if (mUSIMRecord != null && LoginInfo.getUserId(c).equals(mUSIMRecord.safeGet("id")) && mUSIMRecord.safeGet("version").equals(USIM_ID_VERSION)) {
                        String iccid = mUSIMRecord.get("ICCID");
                        if (!iccid.equals("")) {
                            mImageNfc.setImageResource(R.drawable.ico_nfc_on);
                        }

                    } else {
                        new NFCAuthTask().execute(LoginInfo.getPhoneNum(c));
                    }
                }
            }
            // Long-pressing the barcode is enabled only when the launcher option is exactly
            // "true".
            if (getLauncherOption("smartid_use_ndef_id").equals("true") && mImageBarcode != null) {
                mImageBarcode.setOnLongClickListener(this);
            }
        }
    }

    @Override
    public void actWebCommand(String commandId, WebCommand command) {
        String action = command.getAction();
        // Only the "go_mid" action is handled; any other command is ignored.
        if(action.equals("go_mid")) {
            new MobileIDTask().execute("");
        }
    }



    /**
     * Falls back to the activity as context when mContext is unset, and does nothing while the
     * fragment is detached.
     */
    public void refreshMIDInfo() {
        if (mContext == null) {
            mContext = getActivity();
            if (mContext == null) {
                return;
            }
        }
        new MobileIDTask().execute();
    }

    protected void updateCode() {
        if (mMidRecord == null || !mMidRecord.containsKey("sno") || mImageBarcode == null)
            return;

        // The view's laid-out size is used, so the result depends on the view having been
        // measured.
        int bw = mImageBarcode.getWidth();
        int bh = mImageBarcode.getHeight();

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mImageBarcode.getLayoutParams();
        int lp = param.leftMargin;
        int rp = param.rightMargin;
        int tp = param.topMargin;
        int bp = param.bottomMargin;

        // Only negative margins shrink the usable size; positive margins add nothing. With width
        // 300, left margin -10 and right margin 0 the result is 290.
        bw = bw
                + (lp >= 0 ? 0 : lp)
                + (rp >= 0 ? 0 : rp);

        bh = bh
                + (tp >= 0 ? 0 : tp)
                + (bp >= 0 ? 0 : bp);

        // "Q" uses the adjusted height as the side of a square code, any other type the adjusted
        // width; with width 300 and height 200 and no margins, "Q" draws 200×200 and otherwise
        // 300×300.
        if (mMidRecord.get("codeType").equals("Q")) {
            updateBarcode(
                    mMidRecord.get("uCode"),
                    mMidRecord.get("libid"),
                    mMidRecord.get("regno"),
                    mMidRecord.get("timeType"),
                    bh, "Q");
        } else {
            updateBarcode(
                    mMidRecord.get("uCode"),
                    mMidRecord.get("libid"),
                    mMidRecord.get("regno"),
                    mMidRecord.get("timeType"),
                    bw, "I");
        }
    }

    /**
     * Builds the code string from the four record fields and renders it as a square QR bitmap of
     * size by size pixels; when the generator returns null the image is left unchanged.
     */
    protected void updateBarcode(String ucode, String libid, String regno, String time_type, int size, String codeType) {
        Bitmap b = null;
        try {
            String codeString = MobileIDHelper.getCodeString(ucode, libid, regno, time_type);
            b = MobileIDHelper.generateQRCode(codeString, BarcodeFormat.QR_CODE, size, size );
            if (b == null)
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mImageBarcode.setImageBitmap(b);
    }

    @Override
    public void onResume() {
        // Redraws on resume so the shown code does not wait for the next timer tick.
        if (mMidEnable) {
            updateCode();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            // cancel stops future ticks, purge drops cancelled tasks, and clearing the field lets
            // a later start create a new timer.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press on the code view opens NdefIDActivity with the same code string that the QR
        // code shows; returning false does not consume the event.
        if (v.getId() == R.id.iv_code) {
            String codeString = MobileIDHelper.getCodeString(
                    mMidRecord.get("uCode"),
                    mMidRecord.get("libid"),
                    mMidRecord.get("regno"),
                    mMidRecord.get("timeType"));
            Intent intent = new Intent(mContext, NdefIDActivity.class);
            intent.putExtra("com.ellanix.workon_tablet.mobileID", codeString);
            startActivity(intent);
        }
        return false;
    }

    protected void displayUserInfo() {
        mMidEnable = true;
        // Text and photo come from LoginInfo, not from mMidRecord; the photo is fetched by URL,
        // with img_mid_noimage shown in its place until then.
        UrlImageViewHelper.setUrlDrawable(studentProfileImageView, LoginInfo.getPhotoUrl(mContext), R.drawable.img_mid_noimage);
        departmentTextView.setText(LoginInfo.getDepartmentName(mContext));
        studentNumberTextView.setText(LoginInfo.getMemberId(mContext));
        studentNameTextView.setText(LoginInfo.getUserName(mContext));
    }
    
    /**
     * Save mobile ID issue log to server
     *
     */

    public class SaveUSIMLogTask extends AsyncTask<Record, Void, Record> {
        @Override
        protected Record doInBackground(Record... params) {
            // Posts the record passed to execute; the returned result is not used.
            return getLauncherApplication().saveUSIMIssueLog(mContext, params[0]);
        }

        @Override
        protected void onPostExecute(Record record) {

        }
    }

    /**
     * Asks the communications provider, in the background, whether this phone's USIM can hold the
     * ID.
     */
    public class NFCAuthTask extends AsyncTask<String, Void, Record> {
        @Override
        protected Record doInBackground(String... params) {
            return mLauncherApplication.verifyNFCAuthFromCommProvider(mContext, Utils.getPhoneNumber(mContext));
        }

        @Override
        protected void onPostExecute(Record record) {
            // Only a complete record with a "response" key is examined; a failed request (null)
            // changes nothing.
            if (record != null && record.isComplete()) {
                if (record.containsKey("response")) {
                    // The response is ';'-separated and needs at least four fields with "Y" in the
                    // third; "a;b;Y;d" passes, while "a;b;N;d" or "a;Y" does not.
                    String[] fields = record.get("response").split(";");
                    if (fields.length >= 4 && fields[2].equals("Y")) {
                        // The new USIM record copies fields from mMidRecord, so nothing is issued
                        // without it.
                        if (mMidRecord == null)
                            return;
                        mUSIMRecord = new Record();
                        mUSIMRecord.put("version", USIM_ID_VERSION);
                        mUSIMRecord.put("division", LoginInfo.getUserType(mContext));
                        mUSIMRecord.put("libid", mMidRecord.get("libid"));
                        // "regno" is stored as "mcnt" and "sno" as "id"; that "id" is what
                        // onActivityCreated compares with the user id.
                        mUSIMRecord.put("mcnt", mMidRecord.get("regno"));
                        mUSIMRecord.put("id", mMidRecord.get("sno"));

                        // The decrypted key is the key of the ID's security domain, created on the
                        // USIM through the carrier's service; mUSIMRecord is saved once that succeeds.
                        String key = record.get("UFINKey");
                        issueUSIMID(getLauncherApplication().aesDecrypt(key));
                    } else {
                        Log.d(LOG_TAG, "Not a valid KT NFC USIM phone");
                    }
                }
            }
        }
    }

    /**
     * Creates the ID's security domain on the USIM, then stores mUSIMRecord with the card's ICCID,
     * shows the NFC image and logs the issue. Nothing is stored when the service fails.
     */
    protected void issueUSIMID(final String key) {
        // The session steps run in order: Initialize connects asynchronously, onServiceConnected
        // creates the domain, and the result arrives as a message on the handler.
        final UsimLib usim = new UsimLib();
        // The handler binds to the calling thread's looper; issueUSIMID is called from
        // onPostExecute, so handleMessage runs on the UI thread and may touch views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UsimLib.CLIENT_SUCCESS) {
                    // A 32-byte buffer receives the ICCID, and len[0] gives how many of those
                    // bytes form the string.
                    byte[] iccid = new byte[32];
                    int[] len = new int[1];
                    usim.UFIN_GetICCID(USIM_HANDLE, iccid, len);
                    mUSIMRecord.put("ICCID", new String(iccid, 0, len[0]));
                    LoginInfo.setUSIMInfo(mContext, mUSIMRecord);
                    mImageNfc.setImageResource(R.drawable.ico_nfc_on);
                    new SaveUSIMLogTask().execute(mUSIMRecord);
                }
                // The session is finalized after success or failure; any other message code leaves
                // it open.
                if (msg.what == UsimLib.CLIENT_SUCCESS || msg.what == UsimLib.CLIENT_FAIL)
                    usim.UFIN_Finalize();
            }
        };
        usim.UFIN_Initialize(mContext, mContext.getPackageName(), false, new UFinConnection() {
            public void onServiceConnected() {
                usim.UFIN_SD_Create(USIM_HANDLE, USIM_AID, key, mUSIMRecord.get("id"), mUSIMRecord.get("libid"), handler);
            }

            // On a failed connection no domain is created and nothing is stored.
            public void onServiceConnectFail(String errorCode) {
                Log.d(LOG_TAG, "USIM service not connected: " + errorCode);
            }
        });
    }

    /**
     * Fetches the mobile ID record from the issuer in the background; the result is handled on the
     * UI thread.
     */
    public class MobileIDTask extends AsyncTask<String, Void, Record> {
        @Override
        protected Record doInBackground(String... params) {
            return mLauncherApplication.getMidInfoFromIssuer(mContext);
        }

        @Override
        protected void onPostExecute(Record record) {
            // On success the new record replaces the old one and is persisted before the code is
            // drawn from it. On failure, a failed request (null) too, the record is cleared and the
            // issue page is shown again.
            if (record != null && record.isComplete()) {
                mMidInfoContainer.setVisibility(View.VISIBLE);
                mMidErrContainer.setVisibility(View.GONE);

                // Safe before the assignment below, since displayUserInfo reads LoginInfo rather
                // than mMidRecord.
                displayUserInfo();
                mMidRecord = record;
                LoginInfo.setMidInfo(mContext, mMidRecord);
                updateCode();

                // An earlier timer is cancelled before the new one starts, so one timer ticks.
                if (mTimer != null)
                    mTimer.cancel();
                mTimer = new Timer();
                mTimer.schedule(new UpdateCodeTimerTask(), 50, 1000 * SMARTID_UPDATE_INTERVAL);
            } else {
                mMidRecord = null;
                mMidInfoContainer.setVisibility(View.GONE);
                mMidErrContainer.setVisibility(View.VISIBLE);
                String midIssueUrl = mLauncherApplication.getMidIssueUrl(mContext);

                mWebView.loadUrl(midIssueUrl);
            }
        }
    }

    /**
     * Runs on the Timer's thread and posts updateCode to the UI thread, because views may only
     * change there; a tick after detaching does nothing.
     */
    class UpdateCodeTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                Activity a = getActivity();
                if (a == null) {
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        updateCode();
                    }
                });

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows the fragment's progress indicator from page start until page finish for every page the
     * WebView loads.
     */
    public class InnerWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
        }
    }
}
