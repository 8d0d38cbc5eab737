/*
 * Shows the stored user id and wires a logout button to askLogout from the base activity.
 */
package com.ellanix.workon_tablet.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LoginInfo;

public class LoginInfoActivity extends ActivityBase {
	private TextView idTextview;
	private Button logoutButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it to install the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_logininfo);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_logininfo);
		
		
		idTextview = (TextView)findViewById(R.id.textview_id);
		idTextview.setText(LoginInfo.getUserId(this));
		
		logoutButton = (Button)findViewById(R.id.button_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askLogout();
			}
		});
	}
}
