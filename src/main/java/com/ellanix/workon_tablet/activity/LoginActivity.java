/*
 * Decides at start-up whether the tablet runs a service screen or lets an operator reach settings.
 * With no network it closes at once. When the device values saved in preferences are present, it
 * forwards to AttendActivity or CafeteriaActivity according to the stored usage code and then
 * finishes. Otherwise it shows a password field, and a matching password opens SettingsActivity.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.util.PrefUtil;

public class LoginActivity extends ActivityBase {
    protected EditText mEditPW;
    protected Button mBtnConfirm;

    protected String UUID;
    protected String SN;
    protected String SITE_CD;
    protected String TYPE_CD;
    protected String POS;
    protected String NAME;
    protected String PHONE_NUM;

    /**
     * TYPE is set only when checkValues succeeds.
     */
    protected String TYPE = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!isNetworkConnect()){ // 네트워크 연결 안되어있을 때 팅김
            finish();
            return;
        }

        // 값이 정해져 있으면 서비스 시작으로, 없으면 로그인으로
        if(checkValues()) {
            // 출퇴근 모드인지, 메뉴 전경 모드인지
            TYPE = PrefUtil.get(this, "TYPE_CD", ""); // 용도 코드 저장
            // Any TYPE_CD other than the attend code, including the empty default, leads to the
            // cafeteria screen.
            if(TYPE.equals(getString(R.string.usage_attend_code))){
                startActivity(new Intent(this, AttendActivity.class));
                finish();

            } else{
                startActivity(new Intent(this, CafeteriaActivity.class));
                finish();
            }

        } else{
            // requestWindowFeature must run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_login);

            mEditPW = (EditText) findViewById(R.id.edit_login_pw);
            mBtnConfirm = (Button) findViewById(R.id.btn_login_confirm);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Loads each preference into its field, using the field's current value as the default. It
     * returns true only if SN, SITE_CD, POS, NAME and PHONE_NUM are all non-empty. UUID and
     * TYPE_CD are loaded but not required.
     */
    protected boolean checkValues() {
        UUID = PrefUtil.get(this, "UUID", UUID);
        SN = PrefUtil.get(this, "SN", SN);
        SITE_CD = PrefUtil.get(this, "SITE_CD", SITE_CD);
        TYPE_CD = PrefUtil.get(this, "TYPE_CD", TYPE_CD);
        POS = PrefUtil.get(this, "POS", POS);
        NAME = PrefUtil.get(this, "NAME", NAME);
        PHONE_NUM = PrefUtil.get(this, "PHONE_NUM", PHONE_NUM);

        if((SN==null || SN.length()<1) || (SITE_CD==null || SITE_CD.length()<1)
			|| (POS==null || POS.length()<1)
			|| (NAME==null || NAME.length()<1)
			|| (PHONE_NUM==null || PHONE_NUM.length()<1))
            return false;

        return true;
    }


    public void onButtonClicked(View v) {
        int id = v.getId();

        // The network check runs on every click, so the password is never compared while offline.
        if(!isNetworkConnect()){ // 네트워크 연결 안되어있을 때
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();

        } else {
            if(id == R.id.btn_login_confirm) { // 확인 버튼 눌렀을때 -> 설정화면으로
                // The entry is compared with a fixed literal. Only a match opens settings and
                // closes the login screen.
                if(mEditPW.getText().toString().equals("1478963")){
                    startActivity(new Intent(this, SettingsActivity.class));
                    finish();
                } else{
                    Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
