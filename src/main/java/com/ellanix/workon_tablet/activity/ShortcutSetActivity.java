/*
 * Lets the user choose a service, a background colour or removal for one launcher shortcut, and
 * returns the choice to the calling screen. onCreate reads the shortcut from the "shortcut" extra,
 * checks its stored service in the list, and preselects its stored colour through the radio button
 * tagged with it. The three radio groups act as one: checking a button clears the other two and
 * records that button's tag as the colour. Apply returns RESULT_OK with the shortcut and colour,
 * plus the service code for shortcuts other than NOTICE and MESSAGE. Delete returns
 * RESULT_CANCELED with only the shortcut.
 */
package com.ellanix.workon_tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.adapter.ShortcutAdapter;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.fragment.LauncherFragment;
import com.ellanix.workon_tablet.model.ServiceItem;

import java.util.ArrayList;

public class ShortcutSetActivity extends ActivityBase
		implements AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	private String LOG_TAG = "ShortcutSetActivity";

	private ListView mListView;
	private ShortcutAdapter mShortcutAdapter;
	private RadioGroup mRadioGroup1;
	private RadioGroup mRadioGroup2;
	private RadioGroup mRadioGroup3;
	
	/**
	 * Index of the checked list item, or negative when the shortcut has no service; onItemClick
	 * keeps at most one item checked.
	 */
	private int mSelectedPosition;
	
	private String mSelectedColor; 
	private LauncherFragment.Shortcut mSelectedShortcut;
	
	private Button deleteButton;
	private RadioButton radioResetButton;
	
	public static boolean isResetColor = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shortcut);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_shortcut);
		
		Intent intent = getIntent();
		mSelectedShortcut = LauncherFragment.Shortcut.parse(intent.getStringExtra("shortcut"));
		mSelectedPosition = LoginInfo.ShortcutConfig.getServiceIndex(this, mSelectedShortcut);
		mSelectedColor = LoginInfo.ShortcutConfig.getColorAt(this, mSelectedShortcut);
		
		ArrayList<ServiceItem> serviceItems = LoginInfo.Service.getItems(this, true);
		mListView = (ListView) findViewById(R.id.list_shortcut);
		mListView.setOnItemClickListener(this);

		mShortcutAdapter = new ShortcutAdapter(this, R.layout.list_items, serviceItems);
		
		// A negative index from getServiceIndex means no service is assigned, so nothing starts
		// checked.
		if (mSelectedPosition >= 0) {
			mShortcutAdapter.getItem(mSelectedPosition).isChecked = true;
		}
		
		mListView.setAdapter(mShortcutAdapter);
		
		setView();
	}

	private void setView() {

		LinearLayout container1 = (LinearLayout) findViewById(R.id.container1);
		LinearLayout container2 = (LinearLayout) findViewById(R.id.container2);
		LinearLayout container3 = (LinearLayout) findViewById(R.id.container3);
		
		deleteButton = (Button) findViewById(R.id.button_delete);
		deleteButton.setOnClickListener(this);
		
		radioResetButton = (RadioButton) findViewById(R.id.radio_reset);
		radioResetButton.setOnClickListener(this);
		
		// For NOTICE and MESSAGE only container2 stays visible. For other shortcuts container2 is
		// hidden until a service is assigned.
		if (mSelectedShortcut == LauncherFragment.Shortcut.NOTICE || mSelectedShortcut == LauncherFragment.Shortcut.MESSAGE) {
			container1.setVisibility(View.GONE);
			container3.setVisibility(View.GONE);
		} else {
			if (mSelectedPosition < 0) {
				container2.setVisibility(View.GONE);
			}
		}

		Button button;

		button = (Button) findViewById(R.id.button_cancel);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.button_apply);
		button.setOnClickListener(this);

		mRadioGroup1 = (RadioGroup) findViewById(R.id.radiogroup1);
		mRadioGroup2 = (RadioGroup) findViewById(R.id.radiogroup2);
		mRadioGroup3 = (RadioGroup) findViewById(R.id.radiogroup3);
		mRadioGroup1.setOnCheckedChangeListener(this);
		mRadioGroup2.setOnCheckedChangeListener(this);
		mRadioGroup3.setOnCheckedChangeListener(this);

		RadioButton rb;
		// Colours are matched by view tag. The listeners are attached above, so checking this
		// button also runs onCheckedChanged, which clears the other groups.
		rb = (RadioButton) findViewById(android.R.id.content).findViewWithTag(mSelectedColor);
		if (rb != null) {
			rb.setChecked(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Unchecks the previous item first, so exactly one item stays checked after the list
		// refreshes.
		if (mSelectedPosition >= 0) {
			mShortcutAdapter.getItem(mSelectedPosition).isChecked = false;
		}
		mSelectedPosition = position;
		mShortcutAdapter.getItem(position).isChecked = true;
		mShortcutAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		
		//종료
		if (id == R.id.button_cancel) {			
			// Finishes without setting a result, so the caller gets RESULT_CANCELED with no data.
			// Delete is told apart from this by the shortcut extra it returns.
			finish();
		}//완료
		else if (id == R.id.button_apply) {	
			
			try{
				//노티일때
				if (mSelectedShortcut == LauncherFragment.Shortcut.NOTICE || mSelectedShortcut == LauncherFragment.Shortcut.MESSAGE) {

					intent.putExtra("shortcut", mSelectedShortcut.toString());
					intent.putExtra("bgColor", mSelectedColor);

				} else {
					intent.putExtra("shortcut", mSelectedShortcut.toString());
					intent.putExtra("bgColor", mSelectedColor);
					// With no service chosen, mSelectedPosition is negative and getItem throws
					// IndexOutOfBoundsException. The catch below then prompts for a choice and
					// keeps the screen open.
					intent.putExtra("serviceCode", mShortcutAdapter.getItem(mSelectedPosition).serviceCode());
				}
				
			}catch(IndexOutOfBoundsException e){
				Toast.makeText(this, R.string.msg_select_shortcut, Toast.LENGTH_SHORT).show();
				return;
			}
			
			setResult(RESULT_OK, intent);
			finish();
		 } //선택 삭제
		else if(id == R.id.button_delete) {
				intent.putExtra("shortcut", mSelectedShortcut.toString());
				setResult(RESULT_CANCELED, intent);
				finish();
			
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		//RADIO가 체크되었을때 
		if (checkedId != -1) {
			RadioButton rb = (RadioButton) findViewById(checkedId);
			
			//RADIO가 체크 되었을때
			if (rb.isChecked()) {

				switch (group.getId()) {
				case R.id.radiogroup1:
					mRadioGroup2.clearCheck();
					mRadioGroup3.clearCheck();
					break;
				case R.id.radiogroup2:
					mRadioGroup1.clearCheck();
					mRadioGroup3.clearCheck();
					break;
				case R.id.radiogroup3:
					mRadioGroup1.clearCheck();
					mRadioGroup2.clearCheck();
					break;
				}
				//선택된 RADIO 색상저장
				mSelectedColor = group.findViewById(checkedId).getTag().toString();
			}
		}
	}
}
