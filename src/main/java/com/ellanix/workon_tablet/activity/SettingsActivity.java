/*
 * Registers this device with the server and keeps its settings in preferences. onCreate derives a
 * device ID, restores the usage-type spinner position and, if a network check passes, fetches the
 * site list in the background. The reply fills two parallel lists of site codes and names that
 * back the site spinner. onResume refills the text fields from preferences once a previous
 * registration has set NOT_FIRST. The register button validates the fields and sends them as query
 * parameters. A reply whose code is not "1" saves every value and opens the attendance or
 * cafeteria screen chosen by TYPE_CD.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.util.PrefUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ActivityBase {
	private static String LOG_TAG = "LoginActivity";

    protected Spinner mSpinnerSite, mSpinnerType;
    protected EditText mEditSN, mEditPos, mEditAdminName, mEditPhoneNum;


    /**
     * Values shared between the form, the spinners, preferences and the register request.
     * checkValues fills the four text values from the fields, the spinner listeners set SITE_CD
     * and TYPE_CD, and getPref overwrites each with its stored value.
     */
    protected String NAME;
    protected String PHONE_NUM;
    protected String POS;
    protected String SITE_CD;
    protected String SN;
    protected String TYPE_CD;
    protected String UUID;

    /**
     * savePref sets this to true after a successful registration. From then on onResume refills
     * the form from preferences.
     */
    protected boolean NOT_FIRST = false;
    protected String siteListUrl = LauncherApplicationBase.CFG_REAL_SERVER + "getFieldInfo.php?search_text=";
    /**
     * Template whose braced placeholders sendData replaces one by one with URL-encoded values
     * before the request is made.
     */
    protected String registerUrl = LauncherApplicationBase.CFG_REAL_SERVER
            + "setConfigInfo.php?uuid_cd={uuid_cd}&serial_no={serial_no}&equipment_type={equipment_type}&equipment_usage_type={equipment_usage_type}&field_code={field_code}&equipment_location={equipment_location}&manager_name={manager_name}&manager_phone={manager_phone}&create_user={create_user}&update_user={update_user}";

    /**
     * Parallel lists: index i of siteCodeEntries holds the code of the site named at index i of
     * siteNameEntries. This is what lets a site spinner position be turned into SITE_CD.
     */
    protected ArrayList<String> siteCodeEntries = new ArrayList<String>();
    protected ArrayList<String> siteNameEntries = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here because onResume, which runs after onCreate, depends on it.
        NOT_FIRST = PrefUtil.get(this, "NOT_FIRST", false);

        // Computed on every launch; when NOT_FIRST is set, getPref replaces it with the stored ID
        // in onResume.
        UUID = getDevicesUUID(getBaseContext());

        Toast.makeText(this, "UUID : " + UUID, Toast.LENGTH_LONG).show();

        // Attendance is the default until the type spinner reports a selection.
        TYPE_CD =  getString(R.string.usage_attend_code);

        // 출입/식수 어느 것으로도 정의 되어 있지 않은 경우 출입 단말기로 설정.

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, or Android rejects the feature
        // request.
        setContentView(R.layout.activity_settings);

        mEditSN = (EditText)findViewById(R.id.edit_sn);
        mEditPos = (EditText)findViewById(R.id.edit_pos);
        mEditAdminName = (EditText)findViewById(R.id.edit_admin_name);
        mEditPhoneNum = (EditText)findViewById(R.id.edit_phone_num);

        mSpinnerSite = (Spinner) findViewById(R.id.spinner_settings_site);
        mSpinnerSite.setPrompt(getString(R.string.set_site_hint));

        mSpinnerType = (Spinner) findViewById(R.id.spinner_settings_type);
        mSpinnerType.setPrompt(getString(R.string.set_type_hint));

        // Restores the position stored by the listener below, so a returning device starts on its
        // earlier usage type.
        mSpinnerType.setSelection(LoginInfo.getTypePos(this));

        mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(LOG_TAG, "mSpinnerType - onItemSelected - position : " + position);

                LoginInfo.setTypePos(SettingsActivity.this, position);

                // Position 0 maps to the attendance code; any other position maps to the cafeteria
                // code.
                if(position==0) {
                    TYPE_CD =  getString(R.string.usage_attend_code);
                } else {
                    TYPE_CD = getString(R.string.usage_cafeteria_code);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(LOG_TAG, "mSpinnerType - onNothingSelected");
            }
        });

        // The site list can only come from the server, so without a connection the screen closes
        // instead of showing an empty site spinner.
        if (isNetworkConnect()) {
            getData(siteListUrl);
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only after a completed registration; on a first run the fields keep their layout
        // defaults. getPref also reloads UUID, SITE_CD and TYPE_CD, not just the four fields
        // shown.
        if(NOT_FIRST) {
            getPref();

            mEditSN.setText(SN);
            mEditPos.setText(POS);
            mEditAdminName.setText(NAME);
            mEditPhoneNum.setText(PHONE_NUM);

        }

    }

    // uuid
    private String getDevicesUUID(Context context){
        // Builds one UUID from three identifiers: the ANDROID_ID hash fills the high 64 bits, and
        // the low 64 bits combine the device ID hash (shifted up 32) with the SIM serial hash.
        // Concatenating with "" turns a null identifier into the text "null", so hashCode is
        // always callable.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The mask stops sign extension. If the serial hash is -1, widening alone gives
        // 0xFFFFFFFFFFFFFFFF and the OR would wipe out the device hash. Masked, it becomes
        // 0x00000000FFFFFFFF, so a device hash of 1 yields low bits 0x00000001FFFFFFFF.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));

        return deviceUuid.toString();
    }

    /**
     * Acts only on btn_settings_reg. A missing connection only warns at the outer check, while a
     * missing connection at the inner check also closes the screen.
     */
    public void onButtonClicked(View v) {
        int id = v.getId();

        if (isNetworkConnect()) {
            if (id == R.id.btn_settings_reg) {
                if (isNetworkConnect()) {
                    if(checkValues()) {
                        sendData(registerUrl);
                    }
                } else {
                    Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the four fields into the shared values before validating, so even a rejected attempt
     * updates them. It stops at the first missing value, showing its message, in the order serial,
     * site, position, name, phone.
     */
    protected boolean checkValues() {
        SN = mEditSN.getText().toString();
        POS = mEditPos.getText().toString();
        NAME = mEditAdminName.getText().toString();
        PHONE_NUM = mEditPhoneNum.getText().toString();

        if(SN == null || SN.length() < 1) {
            Toast.makeText(SettingsActivity.this, getString(R.string.set_sn_need), Toast.LENGTH_SHORT).show();
            return false;
        }

        // SITE_CD stays null until the site spinner reports a selection or getPref restores a
        // stored code.
        if(SITE_CD == null || SN.length() < 1) {
            Toast.makeText(SettingsActivity.this, getString(R.string.set_site_need), Toast.LENGTH_SHORT).show();
            return false;
        }

        if(POS == null || POS.length() < 1) {
            Toast.makeText(SettingsActivity.this, getString(R.string.set_pos_need), Toast.LENGTH_SHORT).show();
            return false;
        }

        if(NAME == null || NAME.length() < 1) {
            Toast.makeText(SettingsActivity.this, getString(R.string.set_admin_name_need), Toast.LENGTH_SHORT).show();
            return false;
        }

        if(PHONE_NUM == null || PHONE_NUM.length() < 1) {
            Toast.makeText(SettingsActivity.this, getString(R.string.set_phone_number_need), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Passes each current value as the fallback argument, so a key never saved leaves that value
     * as it is.
     */
    protected void getPref() {
        UUID = PrefUtil.get(this, "UUID", UUID);
        SN = PrefUtil.get(this, "SN", SN);
        SITE_CD = PrefUtil.get(this, "SITE_CD", SITE_CD);
        TYPE_CD = PrefUtil.get(this, "TYPE_CD", TYPE_CD);
        POS = PrefUtil.get(this, "POS", POS);
        NAME = PrefUtil.get(this, "NAME", NAME);
        PHONE_NUM = PrefUtil.get(this, "PHONE_NUM", PHONE_NUM);
    }

    /**
     * Writes the flag together with every registered value; the next launch then refills the form
     * in onResume.
     */
    protected void savePref() {
        PrefUtil.set(this, "NOT_FIRST", true);
        PrefUtil.set(this, "UUID", UUID);
        PrefUtil.set(this, "SN", SN);
        PrefUtil.set(this, "SITE_CD", SITE_CD);
        PrefUtil.set(this, "TYPE_CD", TYPE_CD);
        PrefUtil.set(this, "POS", POS);
        PrefUtil.set(this, "NAME", NAME);
        PrefUtil.set(this, "PHONE_NUM", PHONE_NUM);
    }

    /**
     * Any TYPE_CD other than the attendance code opens the cafeteria screen. finish removes this
     * screen so Back does not return to it.
     */
    protected void launchMainActivity(){
        if(TYPE_CD.equals(getString(R.string.usage_attend_code))) {
            startActivity(new Intent(this, AttendActivity.class));
        } else {
            startActivity(new Intent(this, CafeteriaActivity.class));
        }

        finish();

    }

    /**
     * Expects an object whose "data" array holds items with field_code and field_name, and appends
     * each pair to both lists. The catch sits outside the loop, so a malformed item stops parsing
     * there and keeps the pairs added before it.
     */
    protected void makeList(String data){
        String field_code = null;
        String field_name = null;

        try {
            JSONObject jsonObj = new JSONObject(data);

            // Getting JSON Array node
            JSONArray items = jsonObj.getJSONArray("data");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                field_code = item.getString("field_code");
                field_name = item.getString("field_name");

                siteCodeEntries.add(field_code);
                siteNameEntries.add(field_name);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
	
	/**
	 * Returns at once; the GET runs on a background thread, and the spinner is built on the main
	 * thread when the body arrives.
	 */
	protected void getData(String url) {
		class GetDataJSON extends AsyncTask<String, Void, String>{
	          
	        @Override
	        protected String doInBackground(String... uri) {

	        	String url = uri[0];
	        	
	        	try{
	        		URL u = new URL(url);
	        		
	        		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
	        		
	        		StringBuilder sb = new StringBuilder();
	                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                
	                String line;
	                // Reads the whole body line by line; the added newlines and outer whitespace
	                // are trimmed before returning.
	                while ((line = br.readLine()) != null) {
	                    sb.append(line+"\n");
	                }
	                
	                return sb.toString().trim();
	                
	        	}catch(Exception e){
	                return null;
	        	}
	        }
	        
	        
	        @Override
	        protected void onPostExecute(String result) {
	        	if (result != null) {
	        	
	        		// The lists must be filled before the adapter is built over siteNameEntries.
	        		makeList(result);
	        		
	        		Log.d(LOG_TAG, "getData - onPostExecute - result : " + result);
	        		
	        		// 어댑터 생성 및 설정
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, siteNameEntries);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinnerSite.setAdapter(adapter);
					
					// Restores the site position that the listener below stores on each selection.
					mSpinnerSite.setSelection(LoginInfo.getFieldPos(SettingsActivity.this));

					// Spinner 아이템 선택 리스너 설정
					mSpinnerSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						
							Log.d(LOG_TAG, "mSpinnerSite - onItemSelected - position : " + position);
							
							String item = adapter.getItem(position);
							Toast.makeText(SettingsActivity.this, item, Toast.LENGTH_SHORT).show();
							
							// The position maps straight into siteCodeEntries because makeList
							// fills both lists in the same order.
							SITE_CD = siteCodeEntries.get(position);
							
							LoginInfo.setFieldPos(SettingsActivity.this, position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
							Log.d(LOG_TAG, "mSpinnerSite - onNothingSelected");
						}
					});
					
				} else {
					Toast.makeText(SettingsActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
				}
	        	
	        }
	    }
	      
	    new GetDataJSON().execute(url);
	}
	
	/**
	 * Same background request pattern as getData, but the URL is completed from the shared values
	 * first, and the reply decides whether to save and move on.
	 */
	protected void sendData(String url){
		class SendDataJSON extends AsyncTask<String, Void, String>{
	          
	        @Override
	        protected String doInBackground(String... uri) {
	        
	            String url = uri[0];

                try {
                    // Encoding lets spaces, ampersands and non-ASCII names pass as query values.
                    // Java guarantees UTF-8 support, so the catch is not expected to run.
                    url = url.replace("{uuid_cd}", URLEncoder.encode(UUID, "UTF-8"));
                    url = url.replace("{serial_no}", URLEncoder.encode(SN, "UTF-8"));
                    // The equipment type is a fixed literal rather than a form value.
                    url = url.replace("{equipment_type}", URLEncoder.encode("SM", "UTF-8"));
                    url = url.replace("{equipment_usage_type}", URLEncoder.encode(TYPE_CD, "UTF-8"));
                    url = url.replace("{field_code}", URLEncoder.encode(SITE_CD, "UTF-8"));
                    url = url.replace("{equipment_location}", URLEncoder.encode(POS, "UTF-8"));
                    url = url.replace("{manager_name}", URLEncoder.encode(NAME, "UTF-8"));
                    url = url.replace("{manager_phone}", URLEncoder.encode(PHONE_NUM, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
	        	
	        	try{
	        		URL u = new URL(url);
	        		
	        		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
	        		
	        		StringBuilder sb = new StringBuilder();
	                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                
	                String line;
	                while ((line = br.readLine()) != null) {
	                    sb.append(line+"\n");
	                }
	                
	                return sb.toString().trim();
	                
	        	}catch(Exception e){
	                return null;
	        	}
	        }
	        
	        
	        @Override
	        protected void onPostExecute(String result) {
		
				// null means the request or read failed in doInBackground.
				if (result == null) {
					Alert(mContext.getString(R.string.login_failed_with_unknown_error));
				} else {
					try {
						JSONObject obj = new JSONObject(result);
						
						String re_code = obj.getString("code");
						String re_message = obj.getString("message");
						
						// Code "1" is treated as a rejection: the server message is shown and
						// nothing is saved, so the user can correct the form. Any other code is
						// taken as success.
						if (re_code.equals("1")) {
							Toast.makeText(SettingsActivity.this, re_message, Toast.LENGTH_LONG).show();
							
						} else {
							savePref();

							Toast.makeText(SettingsActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();

							launchMainActivity();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not the expected JSON is handled like a failed request.
						Alert(mContext.getString(R.string.login_failed_with_unknown_error));
					} 
				}
			}
		}
	      
		new SendDataJSON().execute(url);
	}
}
